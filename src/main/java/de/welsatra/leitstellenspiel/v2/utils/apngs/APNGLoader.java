package de.welsatra.leitstellenspiel.v2.utils.apngs;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads APNGs through a RequestQueue, checks an L1 cache first and merges concurrent requests for
 * the same key into one network request.
 */
public class APNGLoader {
    /** RequestQueue for dispatching APNGRequests onto. */
    private final RequestQueue mRequestQueue;

    /** The cache implementation to be used as an L1 cache before calling into volley. */
    private final APNGCache mCache;

    /**
     * HashMap of Cache keys -> StatusListener used to track in-flight requests so
     * that we can coalesce multiple requests to the same URL into a single network request.
     */
    private final Map<String, StatusListener> mInFlightRequest =
            new ConcurrentHashMap<>();


    /**
     * The ResponseListener class handles both the success and failure cases for apng loading.
     */
    public interface ResponseListener extends Response.ErrorListener {
        /**
         * Fired when an apng has been loaded.
         * @param response APNG containing the downloaded bytes.
         * @param fromCache Indicates whether the APNG was loaded from Local Cache(<code>true</code>)
         * or from Remote Cache(<code>false</code>)
         */
        void onResponse(APNG response, boolean fromCache);
    }


    /**
     * Interface for smaller cache implementations to implement only put and get.
     */
    public interface APNGCache {
        APNG getAPNG(String url);
        void putAPNG(String url, APNG apng);
    }


    /**
     * Constructs a new APNGLoader.
     * @param queue The RequestQueue to use for making apng requests.
     * @param imageCache The cache to use as an L1 cache.
     */
    public APNGLoader(RequestQueue queue, APNGCache imageCache) {
        mRequestQueue = queue;
        mCache = imageCache;
    }


    /**
     * Whether or not the apng is already present in the cache.
     */
    public boolean isCached(String requestUrl) {
        throwIfNotOnMainThread();

        String cacheKey = getCacheKey(requestUrl);
        APNG cachedAPNG = mCache.getAPNG(cacheKey);

        return cachedAPNG != null;
    }


    /**
     * Issues an apng request with the given URL if that apng has not
     * been loaded yet.
     * @param requestUrl The url of the remote apng.
     * @param imageListener The listener to call when the remote apng is loaded.
     * @return The cached APNG, or null if it has to be fetched first.
     */
    public APNG get(String requestUrl, ResponseListener imageListener) {
        // only fulfill requests that were initiated from the main thread.
        throwIfNotOnMainThread();

        final String cacheKey = getCacheKey(requestUrl);

        // try to get APNG from memory cache
        APNG cachedAPNG = mCache.getAPNG(cacheKey);
        if (cachedAPNG != null) {
            // Return the cached apng.
            // On a hit the listener is called synchronously, before get returns the same APNG.
            imageListener.onResponse(cachedAPNG, true);
            return cachedAPNG;
        }

        // Notify listener with an empty response while the apng is loading.
        imageListener.onResponse(null, true);

        // The apng did not exist in the cache, fetch it!
        // Check to see if a request is already in-flight.
        synchronized (mInFlightRequest) {
            // Checking and registering under one lock makes sure only one request per key is ever
            // queued.
            StatusListener request = mInFlightRequest.get(cacheKey);
            if (request != null) {
                // Add the listener to the request already  in flight so that
                // it gets responses.
                request.addListener(imageListener);
                return null;
            }

            // The request is not already in flight. Send the new request to the network and
            // track it.
            Request<APNG> newRequest =
                    makeRawRequest(requestUrl, imageListener, cacheKey);
            mRequestQueue.add(newRequest);

            return null;
        }
    }

    protected Request<APNG> makeRawRequest(final String requestUrl, ResponseListener imageListener, final String cacheKey) {
        StatusListener request = new StatusListener(imageListener, cacheKey);
        // The StatusListener is registered before the request is queued, while the caller in get
        // still holds the map lock. Overrides must keep this put, or later calls for the same key
        // start duplicate requests.
        mInFlightRequest.put(cacheKey, request);
        return new APNGRequest(
                requestUrl, request, request);
    }

    /**
     * Collects all listeners waiting for the same in-flight apng and delivers
     * the result or error to each of them.
     */
    private class StatusListener implements Response.ErrorListener,
            Response.Listener<APNG> {
        /**
         * Iteration works on a snapshot, so adding a listener during delivery cannot throw, but
         * that listener is not called.
         */
        final List<ResponseListener> mResponseListeners = new CopyOnWriteArrayList<>();
        final String mCacheKey;

        StatusListener(ResponseListener listener, String cacheKey) {
            mResponseListeners.add(listener);
            mCacheKey = cacheKey;
        }


        /**
         * Adds a ResponseListener to the list of listeners.
         */
        public void addListener(ResponseListener l) {
            mResponseListeners.add(l);
        }


        @Override
        public void onErrorResponse(VolleyError error) {
            // Remove from in-flight requests.
            mInFlightRequest.remove(mCacheKey);

            // Iterate through all the listeners and tell them the load failed
            for (ResponseListener listener : mResponseListeners) {
                listener.onErrorResponse(error);
            }
        }


        @Override
        public void onResponse(APNG apng) {
            // Remove from in-flight requests.
            mInFlightRequest.remove(mCacheKey);

            // Put the apng into cache.
            mCache.putAPNG(mCacheKey, apng);

            // Iterate through all the listeners and tell them the apng was loaded
            for (ResponseListener listener : mResponseListeners) {
                listener.onResponse(apng, false);
            }
        }

    }

    private void throwIfNotOnMainThread() {
        // A thread without a Looper also fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    private static String getCacheKey(String url) {
        // This copies the URL, so the key equals the URL's text and map and cache lookups match by
        // content. A null URL throws here.
        return (new StringBuilder(url.length())).append(url).toString();
    }
}
