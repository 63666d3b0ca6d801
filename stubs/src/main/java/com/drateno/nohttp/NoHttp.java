package com.drateno.nohttp;

import com.drateno.nohttp.rest.Request;

/**
 * Stand-in for the maker's HTTP module: makes the requests that Yodo1HttpManage sends.
 */
public class NoHttp {
    private NoHttp() {
    }

    public static Request<String> createStringRequest(String url) {
        return new Request<>(url);
    }
}
