package com.drateno.nohttp.rest;

/**
 * Stand-in for the maker's HTTP module: the answer to a request, whose body is null when the
 * request failed.
 */
public class Response<T> {
    private final T body;

    public Response(T body) {
        this.body = body;
    }

    public T get() {
        return body;
    }
}
