/*
 * Adapts Android's LruCache to the loader's cache interface, keyed by URL. Every entry counts as
 * one, so past maxEntries the least recently used APNG is evicted.
 */
package de.welsatra.leitstellenspiel.v2.utils.apngs;

import android.util.LruCache;

/**
 * An {@link APNGLoader.APNGCache} that keeps the most recently used APNGs in memory.
 */
public class LruAPNGCache extends LruCache<String, APNG> implements APNGLoader.APNGCache {
    /**
     * @param maxEntries How many APNGs are kept.
     */
    public LruAPNGCache(int maxEntries) {
        super(maxEntries);
    }

    @Override
    public APNG getAPNG(String url) {
        return get(url);
    }

    @Override
    public void putAPNG(String url, APNG apng) {
        put(url, apng);
    }
}
