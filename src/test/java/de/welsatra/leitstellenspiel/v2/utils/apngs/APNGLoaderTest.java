/*
 * Drives the app's APNGLoader end to end against a local HTTP server under Robolectric. The server
 * counts requests per path and serves a real PNG, a 404 or a non-PNG body, so the tests can check
 * network hits. They pin down that concurrent loads share one request, that failures reach every
 * listener and are not cached, and that calls off the main thread throw.
 */
package de.welsatra.leitstellenspiel.v2.utils.apngs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;

import de.welsatra.leitstellenspiel.v2.MainApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APNGLoaderTest {
    /** Records the calls that the loader makes on it. */
    private static class Recorder implements APNGLoader.ResponseListener {
        final List<APNG> mResponses = new ArrayList<>();
        final List<Boolean> mFromCache = new ArrayList<>();
        VolleyError mError;

        @Override
        public void onResponse(APNG response, boolean fromCache) {
            mResponses.add(response);
            mFromCache.add(fromCache);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mError = error;
        }
    }

    /**
     * A concurrent map, because the server handler runs on server threads while the test thread
     * reads the counts.
     */
    private final Map<String, Integer> mHits = new ConcurrentHashMap<>();
    private HttpServer mServer;
    private byte[] mPng;
    private final APNGLoader mLoader = MainApplication.getAPNGLoader();

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encoding a blank 2x2 image with ImageIO gives real PNG bytes, so the default body passes
        // the signature check.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        mPng = png.toByteArray();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            mHits.merge(path, 1, Integer::sum);
            // /text answers 200 with a body that fails the PNG check, /missing answers 404, and
            // every other path gets the PNG.
            byte[] body = path.equals("/text") ? "not a png".getBytes() : mPng;
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about five seconds, idling the main looper
        // each round so main-thread deliveries run; the final assert fails if the condition never
        // held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void loadsOnceForConcurrentCallsThenAnswersFromCache() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        // On a miss the loader returns null and, before the download ends, calls the listener with
        // a null APNG marked fromCache, as checked below.
        assertNull(mLoader.get(url("/a.png"), first));
        mLoader.get(url("/a.png"), second);
        await(() -> first.mResponses.size() == 2 && second.mResponses.size() == 2);
        APNG apng = first.mResponses.get(1);
        assertEquals(List.of(true, false), first.mFromCache);
        assertNull(first.mResponses.get(0));
        assertArrayEquals(mPng, apng.getBytes());
        assertSame(apng, second.mResponses.get(1));
        assertTrue(mLoader.isCached(url("/a.png")));

        Recorder cached = new Recorder();
        assertSame(apng, mLoader.get(url("/a.png"), cached));
        assertEquals(List.of(apng), cached.mResponses);
        assertEquals(List.of(true), cached.mFromCache);
        // A single server hit shows the second concurrent get shared the first request and the
        // third was answered from memory.
        assertEquals(1, (int) mHits.get("/a.png"));
    }

    @Test
    public void failuresReachEveryListenerAndAreNotCached() throws Exception {
        for (String path : new String[] {"/missing", "/text"}) {
            Recorder first = new Recorder();
            Recorder second = new Recorder();
            mLoader.get(url(path), first);
            mLoader.get(url(path), second);
            await(() -> first.mError != null && second.mError != null);
            assertFalse(mLoader.isCached(url(path)));

            Recorder later = new Recorder();
            mLoader.get(url(path), later);
            await(() -> later.mError != null);
            // Two hits per path: the two concurrent gets shared one request, and the later get
            // fetched again because nothing was cached.
            assertEquals(2, (int) mHits.get(path));
        }
    }

    @Test
    public void callsOffTheMainThreadThrow() {
        ExecutorService other = Executors.newSingleThreadExecutor();
        for (Callable<?> call : List.<Callable<?>>of(
                () -> mLoader.get(url("/c.png"), new Recorder()),
                () -> mLoader.isCached(url("/c.png")))) {
            // Future.get wraps what the call threw in an ExecutionException, so the cause is what
            // the loader raised on the worker thread.
            Throwable thrown = assertThrows(ExecutionException.class,
                    () -> other.submit(call).get()).getCause();
            assertTrue(thrown instanceof IllegalStateException);
        }
        other.shutdown();
    }
}
