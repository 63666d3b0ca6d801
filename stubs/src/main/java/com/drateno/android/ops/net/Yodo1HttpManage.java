package com.drateno.android.ops.net;

import android.os.Handler;
import android.os.Looper;

import com.drateno.nohttp.rest.Request;
import com.drateno.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's network module: real HTTP with HttpURLConnection on a background
 * thread. Each callback runs on the Looper of the thread that made the call.
 */
public class Yodo1HttpManage {
    /**
     * The code post gives a request that failed to connect, was not answered with status 2xx, or
     * got no JSON.
     */
    private static final int ERROR_NO_ANSWER = -1;
    private static final int TIMEOUT_MS = 15000;

    private static volatile Yodo1HttpManage instance;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private Yodo1HttpManage() {
    }

    public static Yodo1HttpManage getInstance() {
        if (instance == null) {
            synchronized (Yodo1HttpManage.class) {
                if (instance == null) {
                    instance = new Yodo1HttpManage();
                }
            }
        }
        return instance;
    }

    /**
     * Posts the body as JSON. An answer whose error_code is 0 goes to onSuccess whole; any other
     * code goes to onFailure with the answer's error_message.
     */
    public void post(String url, JSONObject body, HttpStringListener listener) {
        Handler handler = new Handler(listener.looper != null ? listener.looper : Looper.myLooper());
        executor.execute(() -> {
            JSONObject answer;
            try {
                answer = new JSONObject(send(url, body.toString()));
            } catch (IOException | JSONException e) {
                handler.post(() -> listener.onFailure(ERROR_NO_ANSWER, String.valueOf(e.getMessage())));
                return;
            }
            int code = answer.optInt("error_code", ERROR_NO_ANSWER);
            String message = answer.optString("error_message");
            handler.post(() -> {
                if (code == 0) {
                    listener.onSuccess(code, message, answer);
                } else {
                    listener.onFailure(code, message);
                }
            });
        });
    }

    /**
     * GETs the request's url: a 2xx answer goes to onSucceed with its body, anything else to
     * onFailed with no body. This stand-in does not use the last argument.
     */
    public void connect(int what, Request<String> request, HttpListener<String> listener, boolean option) {
        Handler handler = new Handler(Looper.myLooper());
        executor.execute(() -> {
            String body;
            try {
                body = send(request.url(), null);
            } catch (IOException e) {
                body = null;
            }
            Response<String> response = new Response<>(body);
            handler.post(() -> {
                if (response.get() != null) {
                    listener.onSucceed(what, response);
                } else {
                    listener.onFailed(what, response);
                }
            });
        });
    }

    public Yodo1SDKResponse getResponseObject(int what, Response<String> response) {
        return new Yodo1SDKResponse(response == null ? null : response.get());
    }

    /**
     * POSTs the body when there is one, else GETs. Gives the answer's text, or throws when the
     * status is not 2xx.
     */
    private static String send(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
                return new String(text.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
