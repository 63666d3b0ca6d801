package com.drateno.android.ops.net;

/**
 * Stand-in for the maker's network module: a request's answer, with no text for a failed one.
 */
public class Yodo1SDKResponse {
    private final String responseString;

    public Yodo1SDKResponse(String responseString) {
        this.responseString = responseString;
    }

    public String getResponseString() {
        return responseString;
    }
}
