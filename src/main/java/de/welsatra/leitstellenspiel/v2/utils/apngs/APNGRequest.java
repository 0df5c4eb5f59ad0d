/*
 * Fetches a URL with Volley and accepts the body as an APNG only when it starts with the PNG
 * signature; anything else becomes a ParseError for the error listener. A success carries the
 * cache entry parsed from the HTTP headers and is handed to the listener given at construction.
 */
package de.welsatra.leitstellenspiel.v2.utils.apngs;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Arrays;

/**
 * A GET request whose response body is an APNG.
 */
public class APNGRequest extends Request<APNG> {
    /** The eight bytes that every PNG file begins with. */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private final Response.Listener<APNG> mListener;

    public APNGRequest(String url, Response.Listener<APNG> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<APNG> parseNetworkResponse(NetworkResponse response) {
        byte[] data = response.data;
        int n = PNG_SIGNATURE.length;
        // The length check comes first, so a body shorter than eight bytes is rejected instead of
        // making the range compare throw.
        if (data.length < n || !Arrays.equals(data, 0, n, PNG_SIGNATURE, 0, n)) {
            return Response.error(new ParseError(response));
        }
        return Response.success(new APNG(data), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(APNG response) {
        mListener.onResponse(response);
    }
}
