package com.drateno.android.ops.net;

/**
 * Stand-in for the maker's network module: a callback that gets a request's answer.
 */
public interface Yodo1RequestListener {
    void onYodo1RequestComplete(Yodo1SDKResponse sdkResponse);
}
