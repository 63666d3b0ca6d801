package com.drateno.android.ops.net;

import com.drateno.nohttp.rest.Response;

/**
 * Stand-in for the maker's network module: the callback of {@link Yodo1HttpManage#connect}.
 */
public interface HttpListener<T> {
    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);
}
