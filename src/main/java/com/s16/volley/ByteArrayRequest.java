/*
 * A Volley request whose result is the response body as bytes, untouched. The queue calls
 * getParams to build the body, then parseNetworkResponse on a worker, then deliverResponse, which
 * hands the bytes to the listener.
 */
package com.s16.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * Delivers the raw bytes of the response body. params, when not null, are the form fields of a POST.
 */
public class ByteArrayRequest extends Request<byte[]> {

    private final Map<String, String> mParams;
    private final Response.Listener<byte[]> mListener;

    public ByteArrayRequest(int method, String url, Map<String, String> params,
            Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mParams = params;
        mListener = listener;
    }

    /**
     * Volley builds a form body from this map for POST or PUT. A null map means the request sends
     * no body.
     */
    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Cache headers come from the response, so the queue's cache can store and reuse the
        // bytes.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }
}
