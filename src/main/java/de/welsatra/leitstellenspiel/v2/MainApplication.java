/*
 * Sets up app-wide state when the process starts: onCreate keeps the Application in a static field
 * and builds the one APNGLoader over a Volley request queue and a 32-entry LRU memory cache. Both
 * static getters only hand back what onCreate set.
 */
package de.welsatra.leitstellenspiel.v2;

import android.app.Application;
import android.content.Context;

import com.android.volley.toolbox.Volley;

import de.welsatra.leitstellenspiel.v2.utils.apngs.APNGLoader;
import de.welsatra.leitstellenspiel.v2.utils.apngs.LruAPNGCache;

/**
 * The app's Application: keeps itself for {@link #getAppContext()} and creates the APNG loader.
 */
public class MainApplication extends Application {
    /** How many APNGs the loader's L1 cache keeps. */
    private static final int APNG_CACHE_ENTRIES = 32;

    private static MainApplication sInstance;

    private static APNGLoader sAPNGLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sAPNGLoader = new APNGLoader(Volley.newRequestQueue(this),
                new LruAPNGCache(APNG_CACHE_ENTRIES));
    }

    /**
     * @return The application context.
     */
    public static Context getAppContext() {
        // Before onCreate has run, sInstance is null and this throws NullPointerException.
        return sInstance.getApplicationContext();
    }

    /**
     * @return The app's one APNGLoader.
     */
    public static APNGLoader getAPNGLoader() {
        return sAPNGLoader;
    }
}
