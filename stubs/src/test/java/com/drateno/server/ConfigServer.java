package com.drateno.server;

import com.drateno.sdk.kit.encode.YEncodeUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's config server and CDN, for tests only: an HttpServer on 127.0.0.1 on a
 * free port that answers from what the test, as operator, has published.
 * <ul>
 * <li>POST /config/getDataV2/: checks the sign and app key, answers error_code 10 when the
 * request's data_identifer is the published one, else error_code 0 with the published fields and
 * the device's test parameters.</li>
 * <li>GET /configfiles/&lt;MD5 of the app key&gt;.json: the published fields, as the CDN's copy.</li>
 * </ul>
 */
public class ConfigServer {
    private static final int ERROR_UNKNOWN_APP = 1;
    private static final int ERROR_WRONG_SIGN = 2;
    private static final int UNCHANGED = 10;
    private static final String CONFIG_PATH = "/config/getDataV2/";
    private static final String CDN_PATH = "/configfiles/";
    private static final String SIGN_SALT = "YOUR_SIGN_SALT";

    private final HttpServer server;
    private final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> testDevices = new ConcurrentHashMap<>();
    private volatile JSONObject lastRequest;

    public ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(CONFIG_PATH, this::answerConfig);
        server.createContext(CDN_PATH, this::answerCdn);
        server.start();
    }

    /**
     * @return the server's root, such as http://127.0.0.1:PORT
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * @param config      the fields the server answers with
     * @param testDevices each test device's id, with its test parameters
     */
    public void publish(String appKey, JSONObject config, JSONObject testDevices) {
        configs.put(appKey, config);
        this.testDevices.put(appKey, testDevices);
    }

    /**
     * @return the body of the last config request received, or null
     */
    public JSONObject lastRequest() {
        return lastRequest;
    }

    public void stop() {
        server.stop(0);
    }

    private void answerConfig(HttpExchange exchange) throws IOException {
        JSONObject request;
        try {
            request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, "not JSON");
            return;
        }
        lastRequest = request;
        String appKey = request.optString("game_appkey");
        JSONObject config = configs.get(appKey);
        String sign = YEncodeUtil.MD5Encode(appKey + request.optString("version") + request.optString("channel")
                + request.optString("timestamp") + SIGN_SALT);
        try {
            JSONObject answer;
            if (config == null) {
                answer = error(ERROR_UNKNOWN_APP, "unknown app key");
            } else if (!sign.equals(request.optString("sign"))) {
                answer = error(ERROR_WRONG_SIGN, "wrong sign");
            } else if (config.optString("data_identifer").equals(request.optString("data_identifer"))) {
                answer = error(UNCHANGED, "unchanged");
            } else {
                answer = new JSONObject(config.toString()).put("error_code", 0).put("error_message", "ok");
                JSONObject testList = testDevices.get(appKey).optJSONObject(request.optString("device_id"));
                answer.put("is_test_model", testList != null).putOpt("test_list", testList);
            }
            send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            send(exchange, 500, e.getMessage());
        }
    }

    private void answerCdn(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (Map.Entry<String, JSONObject> config : configs.entrySet()) {
            if (path.equals(CDN_PATH + YEncodeUtil.MD5Encode(config.getKey()) + ".json")) {
                send(exchange, 200, config.getValue().toString());
                return;
            }
        }
        send(exchange, 404, "no such file");
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error_code", code).put("error_message", message);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
