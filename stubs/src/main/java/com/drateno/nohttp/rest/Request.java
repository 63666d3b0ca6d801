package com.drateno.nohttp.rest;

/**
 * Stand-in for the maker's HTTP module: a GET request of a url, answered with a body of type T.
 */
public class Request<T> {
    private final String url;

    public Request(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }
}
