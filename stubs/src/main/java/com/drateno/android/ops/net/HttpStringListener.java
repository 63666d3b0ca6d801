package com.drateno.android.ops.net;

import android.os.Looper;

import org.json.JSONObject;

/**
 * Stand-in for the maker's network module: the callback of {@link Yodo1HttpManage#post}.
 */
public abstract class HttpStringListener {
    final Looper looper;

    /**
     * @param looper the Looper the callbacks run on; null for the Looper of the thread that posts
     */
    public HttpStringListener(Looper looper) {
        this.looper = looper;
    }

    /**
     * The answer's error_code was 0; jsonObj is the whole answer.
     */
    public abstract void onSuccess(int error_code, String error_message, JSONObject jsonObj);

    public abstract void onFailure(int error_code, String error_message);
}
