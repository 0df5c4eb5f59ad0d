/*
 * Wraps the raw bytes of a downloaded APNG, storing and returning the same array without copying.
 */
package de.welsatra.leitstellenspiel.v2.utils.apngs;

/**
 * A loaded animated PNG.
 */
public class APNG {
    /** The downloaded image bytes. */
    private final byte[] mBytes;

    public APNG(byte[] bytes) {
        mBytes = bytes;
    }

    public byte[] getBytes() {
        return mBytes;
    }
}
