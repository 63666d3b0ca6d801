/*
 * Fetches remote key/value configuration for a game app, caches it in files and shared
 * preferences, and serves values from those caches. init records the app key and context and
 * clears the stored data identifier when the app key, package or version changed. getOnlineConfig
 * then posts a signed request at most once per 20 minutes from a worker thread that runs a Looper.
 * On success it stores the full response, its "data" section, identifiers, test-device info and
 * report fields; on failures other than code 10 it falls back to a static CDN file. The getter
 * methods lazily parse the cached text into in-memory fields.
 */
package com.drateno.onlineconfig;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.TextUtils;

import com.drateno.android.ops.net.HttpListener;
import com.drateno.android.ops.net.HttpStringListener;
import com.drateno.android.ops.net.Yodo1HttpManage;
import com.drateno.android.ops.net.Yodo1RequestListener;
import com.drateno.android.ops.net.Yodo1SDKResponse;
import com.drateno.nohttp.NoHttp;
import com.drateno.nohttp.rest.Request;
import com.drateno.nohttp.rest.Response;
import com.drateno.sdk.kit.YLog;
import com.drateno.sdk.kit.app.YAppUtils;
import com.drateno.sdk.kit.device.YDeviceUtils;
import com.drateno.sdk.kit.encode.YEncodeUtil;
import com.drateno.sdk.kit.other.YPermissonUtils;
import com.drateno.sdk.kit.sdk.YSdkUtils;
import com.drateno.sdk.kit.store.YSharedPreferences;

import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton whose fields are written by the request worker thread and read by callers
 * on any thread.
 */
public class Yodo1OnlineConfig {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile Yodo1OnlineConfig instance = null;
    /**
     * Static context set by init or initConfig; every preference and file access in the class goes
     * through it.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext = null;
    /**
     * Set by init and cleared by onDestroy; getOnlineConfig returns without calling its listener
     * while this is false.
     */
    private volatile boolean mHasInit = false;
    /**
     * Epoch millis of the last request start; 0 lets the next getOnlineConfig go through at once,
     * and a non-10 failure resets it to 0.
     */
    private static long lastRequestTime = 0;

    /**
     * Sent as game_appkey, hashed into the request signature, and MD5-encoded to name the CDN
     * file.
     */
    private String appKey;
    /**
     * POST endpoint, replaceable through setBuildEnvironment before a request is made.
     */
    private String baseUrl = "https://olc.config-service.example/config/getDataV2/";
    /**
     * Prefix for the CDN fallback file; fetchCdnConfig appends the MD5 of appKey and ".json" with
     * no separator.
     */
    private String cdnBaseUrl = "https://ocd.config-service.example/configfiles/";
    /**
     * The "data" section of the last accepted response, set on success or on a newer CDN file,
     * otherwise parsed lazily from the "onlineconfig" file.
     */
    private JSONObject onlineConfigJson = null;
    /**
     * Parsed lazily from the OnlineConfigParams_TestInfo preference by getJsonTestData.
     */
    private JSONObject testConfigJson = null;
    /**
     * The whole last successful response, parsed once from the "onlineConfigAll" cache by
     * getCachedAllConfig and reused after that.
     */
    private JSONObject allConfigJson;

    /**
     * Version of the cached data sent to the server; "0" means no usable local data, so the server
     * is expected to send everything.
     */
    private String dataIdentifier;
    /**
     * Sent with each request; empty when none is stored or its TTL has run out.
     */
    private String locationIdentifier;

    // 经纬度，保留两位小数。
    private String longitude = "";
    /**
     * Empty until updateLocation finds a last known fix.
     */
    private String latitude = "";

    /**
     * Private so the only instance comes from getInstance.
     */
    private Yodo1OnlineConfig() {
    }

    /**
     * 版本号
     */
    public static String getOnlineConfigVersion() {
        // Fixed version of this config module, independent of the app and SDK versions sent with
        // requests.
        return "1.0.3";
    }

    /**
     * The unsynchronized first check skips locking once the instance exists; the second check
     * inside the lock stops two threads from each creating one.
     */
    public static Yodo1OnlineConfig getInstance() {
        if (instance == null) {
            synchronized (Yodo1OnlineConfig.class) {
                if (instance == null) {
                    instance = new Yodo1OnlineConfig();
                }
            }
        }
        return instance;
    }

    /**
     * After this, init must run again before getOnlineConfig does anything; appContext and
     * allConfigJson are left as they are, so getConfigData still answers from the last loaded full
     * config.
     */
    public void onDestroy() {
        lastRequestTime = 0;
        mHasInit = false;
        onlineConfigJson = null;
        testConfigJson = null;
        longitude = "";
        latitude = "";
    }

    /**
     * Read through getBaseUrl when the worker posts, so a change applies to the next request.
     */
    public void setBuildEnvironment(String url) {
        baseUrl = url;
    }

    /**
     * The given value needs the trailing slash the default has, because the file name is appended
     * to it directly.
     */
    public void setCdnEnvironment(String url) {
        cdnBaseUrl = url;
    }

    private String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Runs on the worker thread after loadLocalIdentifiers, whose identifier values it copies,
     * together with the coordinates from updateLocation and the app and SDK details.
     */
    private JSONObject buildRequestParams() {
        // The same timestamp string goes into the body and the signature, so the server can
        // rebuild the signature from the body fields.
        String timestamp = System.currentTimeMillis() + "";

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("game_appkey", appKey);
            jsonObj.put("device_id", YDeviceUtils.getDeviceId(appContext));
            jsonObj.put("version", YAppUtils.getVersionName(appContext));
            jsonObj.put("channel", YSdkUtils.getPublishCode(appContext));
            jsonObj.put("sdk_type", YSdkUtils.getSdkType(appContext));
            jsonObj.put("sdk_version", YSdkUtils.getSdkVersion(appContext));
            jsonObj.put("data_identifer", dataIdentifier);
            jsonObj.put("location_identifer", locationIdentifier);
            jsonObj.put("location_lng", longitude);
            jsonObj.put("location_lat", latitude);
            jsonObj.put("timestamp", timestamp);
            // The signature covers the app key, version name, publish code and timestamp in that
            // fixed order; any change in one of them changes the digest.
            String sign = buildSign(appKey, YAppUtils.getVersionName(appContext), YSdkUtils.getPublishCode(appContext), timestamp);
            jsonObj.put("sign", sign);
        } catch (Exception e) {
            YLog.d("[Yodo1OnlineConfig] ", e);
        }
        return jsonObj;
    }

    /**
     * Concatenates the four values and a constant suffix, then MD5-encodes the result; the order
     * of the parts has to match the server's.
     */
    private String buildSign(String gameKey, String gameVersion, String publishCode, String timestamp) {
        String originText = gameKey + gameVersion + publishCode + timestamp + "YOUR_SIGN_SALT";
        return YEncodeUtil.MD5Encode(originText);
    }

    /**
     * Uses the stored appContext; it returns the in-memory copy first, otherwise parses the
     * "onlineconfig" file, and returns null when both are missing; malformed file text throws
     * JSONException.
     */
    @Deprecated
    public JSONObject getJsonData() throws JSONException {
        if (appContext == null) {
            return null;
        }
        if (onlineConfigJson != null) {
            return onlineConfigJson;
        }
        String result = ConfigFileStore.read(appContext, "onlineconfig");
        if (!TextUtils.isEmpty(result)) {
            onlineConfigJson = new JSONObject(result);
        }
        return onlineConfigJson;
    }

    /**
     * Checks only the file on disk, never the in-memory copy.
     */
    @Deprecated
    public boolean hasData() {
        if (appContext == null) {
            return false;
        }
        String json = ConfigFileStore.read(appContext, "onlineconfig");
        return !TextUtils.isEmpty(json);
    }

    /**
     * Same lookup as the deprecated overload, but with the caller's context, so it works before
     * init has stored one.
     */
    public JSONObject getJsonData(Context context) throws JSONException {
        if (context == null) {
            return null;
        }
        if (onlineConfigJson != null) {
            return onlineConfigJson;
        }
        String result = ConfigFileStore.read(context, "onlineconfig");
        if (!TextUtils.isEmpty(result)) {
            onlineConfigJson = new JSONObject(result);
        }
        return onlineConfigJson;
    }

    /**
     * True only when the "onlineconfig" file has non-empty content.
     */
    public boolean hasData(Context context) {
        if (context == null) {
            return false;
        }
        String json = ConfigFileStore.read(context, "onlineconfig");
        return !TextUtils.isEmpty(json);
    }

    /**
     * saveTestDeviceInfo stores an empty string when the response has no test_list, which leaves
     * this null.
     */
    public JSONObject getJsonTestData() throws JSONException {
        if(testConfigJson != null)
            return testConfigJson;
        String result = YSharedPreferences.getString(appContext, "OnlineConfigParams_TestInfo");
        if(!TextUtils.isEmpty(result)) {
            testConfigJson = new JSONObject(result);
        }
        return testConfigJson;
    }

    /**
     * Returns null both when nothing is stored and when the stored text fails to parse as an
     * array.
     */
    @Deprecated
    public JSONArray getReportFields() {
        String result = YSharedPreferences.getString(appContext, "report_fields");
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Same as the deprecated overload, reading preferences through the given context.
     */
    public JSONArray getReportFields(Context context) {
        String result = YSharedPreferences.getString(context, "report_fields");
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Asynchronous: the result reaches configListener from the HTTP or CDN callback. Calls made
     * before init, or within 20 minutes of the last request, return silently and never call the
     * listener.
     */
    public void getOnlineConfig(final Yodo1OnlineConfigListener configListener) {
        if (!mHasInit) {
            YLog.i("[Yodo1OnlineConfig] ", "已经初始化，return");
            return;
        }

        // The window is 1000*60*20 = 1,200,000 ms; a call 5 minutes after the last one has
        // duration 300,000 and returns, while the first call (lastRequestTime 0) always proceeds.
        long duration = System.currentTimeMillis() - lastRequestTime;
        if (duration < 1000 * 60 * 20) {
            YLog.i("[Yodo1OnlineConfig] ", "重新请求时间未到,缓存20分钟,duration:" + duration);
            return;
        }
        // Stamped before the request starts, so calls made while it is still running are
        // suppressed too.
        lastRequestTime = System.currentTimeMillis();

        requestOnlineConfig(new HttpStringListener(null) {
            @Override
            public void onSuccess(int error_code, String error_message, JSONObject jsonObj) {
                YLog.d("[Yodo1OnlineConfig] onSuccess, error_code: " + error_code + ", error_message: " + error_message + ", jsonObj:" + jsonObj.toString());
                // The full response is what getConfigData reads top-level keys from, through
                // getCachedAllConfig.
                ConfigDataCache.write(appContext, jsonObj, "onlineConfigAll");

                String dataId = jsonObj.optString("data_identifer");
                String locationId = jsonObj.optString("location_identifer");
                String locationTtl = jsonObj.optString("location_identifer_ttl");

                YSharedPreferences.put(appContext, "data_identifer", dataId);
                // A stored location identifier is kept across responses until loadLocalIdentifiers
                // clears it on TTL expiry or unparsable timing values.
                if (TextUtils.isEmpty(YSharedPreferences.getString(appContext, "location_identifer"))) {
                    YSharedPreferences.put(appContext, "location_identifer", locationId);
                }

                // The TTL and the fetch time are stored together; loadLocalIdentifiers uses them
                // to decide when the location identifier expires.
                YSharedPreferences.put(appContext, "location_identifer_ttl", locationTtl);
                YSharedPreferences.put(appContext, "timestamp_getdata", System.currentTimeMillis() + "");

                // This section becomes both the in-memory copy and the "onlineconfig" file that
                // getJsonData and getConfigParam read.
                JSONObject datajson = jsonObj.optJSONObject("data");
                onlineConfigJson = datajson;
                ConfigFileStore.write(appContext, datajson, "onlineconfig");

                saveTestDeviceInfo(jsonObj);

                saveReportFields(jsonObj);

                // The listener gets the data section as text, then the worker's Looper is quit so
                // its thread can finish.
                configListener.getDataFinish(error_code, datajson.toString());
                Looper.myLooper().quitSafely();
            }

            @Override
            public void onFailure(int error_code, String error_message) {
                YLog.d("[Yodo1OnlineConfig] onFailure, error_code: " + error_code + ", error_message: " + error_message);
                // Code 10 answers with whatever the cached file read returns and keeps the
                // throttle time, so no retry happens within the window.
                if (error_code == 10) {
                    String result = ConfigFileStore.read(appContext, "onlineconfig");
                    configListener.getDataFinish(error_code, result);
                    Looper.myLooper().quitSafely();
                }
                // Get CDN static parameters if fetching online-config fails
                else {
                    YLog.d("[Yodo1OnlineConfig] 获取在线参数异常, 需获取CDN静态参数...");

                    // 重置请求时间，允许下次立即重新请求
                    lastRequestTime = 0;
                    // The Looper is left running here; the CDN callback quits it in its finally
                    // block.
                    loadCdnConfig(configListener);
                }
            }
        });
    }

    /**
     * Empty strings count as missing: with {"a":""} and default "x", the result is "x".
     */
    @Deprecated
    public String getConfigParam(String paramKey, String defValue) {
        String resultValue = defValue;
        try {
            JSONObject json = getJsonData();
            if (json != null && !TextUtils.isEmpty(json.optString(paramKey))) {
                resultValue = json.optString(paramKey);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        YLog.d("[Yodo1OnlineConfig] getConfigParam " + paramKey + " = " + resultValue);
        return resultValue;
    }

    /**
     * Same rule as the deprecated overload, reading through the given context.
     */
    public String getConfigParam(Context context, String paramKey, String defValue) {
        String resultValue = defValue;
        try {
            JSONObject json = getJsonData(context);
            if (json != null && !TextUtils.isEmpty(json.optString(paramKey))) {
                resultValue = json.optString(paramKey);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        YLog.d("[Yodo1OnlineConfig] getConfigParam " + paramKey + " = " + resultValue);
        return resultValue;
    }

    /**
     * Needs a non-null context and non-empty key, and runs once until onDestroy. It stores the
     * context used later by the worker thread and by every getter.
     */
    public void init(Context context, String gameAppKey) {
        if (context == null || TextUtils.isEmpty(gameAppKey)) {
            YLog.i("[Yodo1OnlineConfig] ", "appKey 为空，初始化失败。");
            return;
        }

        if (mHasInit) {
            YLog.i("[Yodo1OnlineConfig] ", "init 已经初始化，return.");
            return;
        }

        mHasInit = true;
        appKey = gameAppKey;
        appContext = context;

        YLog.v("[Yodo1OnlineConfig] ", "*********** Vendor Info ***********");
        YLog.v("[Yodo1OnlineConfig] ", "App Key: " + appKey);
        YLog.v("[Yodo1OnlineConfig] ", "AppPackageName: " + YAppUtils.getPackageName(context));
        YLog.v("[Yodo1OnlineConfig] ", "AppVersionName: " + YAppUtils.getVersionName(context));
        YLog.d("[Yodo1OnlineConfig] ", "Publish Channel: " + YSdkUtils.getPublishCode(context));
        YLog.v("[Yodo1OnlineConfig] ", "Sdk Type: " + YSdkUtils.getSdkType(context));
        YLog.v("[Yodo1OnlineConfig] ", "Sdk Version: " + YSdkUtils.getSdkVersion(context));
        YLog.d("[Yodo1OnlineConfig] ", "Sdk Mode: " + YSdkUtils.getSdkMode());
        YLog.v("[Yodo1OnlineConfig] ", "*********** Vendor Info ***********");

        String SP_APPKEY = YSharedPreferences.getString(context, "game_appkey");
        String SP_PACKAGENAME = YSharedPreferences.getString(context, "game_packagename");
        String SP_VERSION = YSharedPreferences.getString(context, "game_version");

        // Each check fires only when a previous value exists and differs; for example stored
        // version "1.2" and current "1.3" reset data_identifer to "0", forcing full data on the
        // next request. On first run nothing is reset.
        if (!TextUtils.isEmpty(SP_APPKEY) && !SP_APPKEY.equals(appKey)) {
            YSharedPreferences.put(context, "data_identifer", "0");
        }
        if (!TextUtils.isEmpty(SP_PACKAGENAME) && !SP_PACKAGENAME.equals(YAppUtils.getPackageName(context))) {
            YSharedPreferences.put(context, "data_identifer", "0");
        }
        if (!TextUtils.isEmpty(SP_VERSION) && !SP_VERSION.equals(YAppUtils.getVersionName(context))) {
            YSharedPreferences.put(context, "data_identifer", "0");
        }

        // Written after the comparisons so the next init compares against this run's values.
        YSharedPreferences.put(context, "game_appkey", gameAppKey);
        YSharedPreferences.put(context, "game_packagename", YAppUtils.getPackageName(context));
        YSharedPreferences.put(context, "game_version", YAppUtils.getVersionName(context));
        YSharedPreferences.put(context, "game_channelcode", YSdkUtils.getPublishCode(context));
    }

    /**
     * 配置上下文并更新位置信息
     *
     * @param context ctx
     */
    public void initConfig(Context context) {
        // Replaces the context without touching mHasInit, then reads the location now so later
        // request bodies carry it.
        appContext = context;
        updateLocation();
    }

    /**
     * 初始化基础参数
     */
    private void loadLocalIdentifiers() {
        // Missing values and the literal text "null" both fall back to "0".
        String storedDataId = YSharedPreferences.getString(appContext, "data_identifer");
        dataIdentifier = (TextUtils.isEmpty(storedDataId) || "null".equals(storedDataId)) ? "0" : storedDataId;
        String result = ConfigFileStore.read(appContext, "onlineconfig");
        // Without the local file, the identifier is forced to "0" whatever the preferences say, so
        // the server resends full data.
        if (TextUtils.isEmpty(result)) {
            YLog.d("[Yodo1OnlineConfig] onlineconfig.json not exist ");
            dataIdentifier = "0";
        } else {
            YLog.d("[Yodo1OnlineConfig] onlineconfig.json exist " + result.length());
        }
        locationIdentifier = YSharedPreferences.getString(appContext, "location_identifer");
        if (TextUtils.isEmpty(locationIdentifier)) {
            locationIdentifier = "";
        } else {
            // The TTL is in hours: "24" gives 24*60*60*1000 = 86,400,000 ms; a fetch older than
            // that clears the location identifier and resets the data identifier to "0".
            String ttl = YSharedPreferences.getString(appContext, "location_identifer_ttl");
            String lastFetchTime = YSharedPreferences.getString(appContext, "timestamp_getdata");
            try {
                long ttlMillis = Long.parseLong(ttl) * 60 * 60 * 1000;
                if (System.currentTimeMillis() - Long.parseLong(lastFetchTime) > ttlMillis) {
                    locationIdentifier = "";
                    dataIdentifier = "0";
                }
            } catch (NumberFormatException e) {
                locationIdentifier = "";
            }
        }
        // The normalized values are persisted, so the CDN comparison and the next run see them.
        YSharedPreferences.put(appContext, "data_identifer", dataIdentifier);
        YSharedPreferences.put(appContext, "location_identifer", locationIdentifier);
    }

    /**
     * Each call starts a new thread that prepares a Looper, builds and posts the request, and then
     * stays in Looper.loop() until a callback quits it.
     */
    private void requestOnlineConfig(final HttpStringListener httpListener) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The worker thread needs a Looper because the HTTP callback is set up on it.
                // Looper.loop() then blocks this thread until the last callback quits its looper.
                Looper.prepare();
                YLog.i("[Yodo1OnlineConfig] ", "子线程开始请求OnLineConfig数据。");
                // The advertising id is preferred; when it is empty or throws, the device id is
                // used. The result is saved as YDEVICEID, while the request body uses getDeviceId
                // directly.
                String ydeviceId = null;
                try {
                    ydeviceId = YDeviceUtils.getGoogleAdId(appContext);
                } catch (Exception e) {
                    YLog.i("[Yodo1OnlineConfig] ", e);
                }
                if (TextUtils.isEmpty(ydeviceId)) {
                    ydeviceId = YDeviceUtils.getDeviceId(appContext);
                }
                YSharedPreferences.put(appContext, "YDEVICEID", ydeviceId);
                // The identifiers are loaded right before buildRequestParams, which reads the
                // fields this sets.
                loadLocalIdentifiers();
                Yodo1HttpManage.getInstance().post(getBaseUrl(), buildRequestParams(), httpListener);
                Looper.loop();
            }
        };
        // A new cached pool is created per request.
        Executors.newCachedThreadPool().execute(r);
    }

    /**
     * Reflects the is_test_model flag saved from the last successful or newer CDN response.
     */
    public boolean isTestDevice() {
        return YSharedPreferences.getBoolean(appContext, "OnlineConfigParams_TestDevice");
    }

    /**
     * Missing fields are stored as optBoolean/optString defaults (false, empty) and a missing
     * test_list as an empty string, overwriting earlier values.
     */
    private void saveTestDeviceInfo(JSONObject jsonObject) {
        if (jsonObject == null) return;
        YSharedPreferences.put(appContext, "OnlineConfigParams_TestDevice", jsonObject.optBoolean("is_test_model"));
        YSharedPreferences.put(appContext, "OnlineConfigParams_TestDeviceSource", jsonObject.optString("device_source"));
        JSONObject testList = jsonObject.optJSONObject("test_list");
        YSharedPreferences.put(appContext, "OnlineConfigParams_TestInfo", testList == null ? "" : testList.toString());
    }

    /**
     * An absent report_fields array is stored as an empty string, which getReportFields turns into
     * null.
     */
    private void saveReportFields(JSONObject jsonObject) {
        if (jsonObject == null) return;
        JSONArray jsonArray = jsonObject.optJSONArray("report_fields");
        YSharedPreferences.put(appContext, "report_fields", jsonArray == null ? "" : jsonArray.toString());
    }

    /**
     * CDN加载静态在线参数兜底策略
     */
    private void loadCdnConfig(Yodo1OnlineConfigListener onlineConfigListener) {
        // Accepts the CDN file only when its data identifier is numerically greater than the
        // stored one; otherwise it answers with the cached file. Every path ends in quitting the
        // worker's Looper.
        fetchCdnConfig(new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(Yodo1SDKResponse sdkResponse) {
                String response = sdkResponse.getResponseString();
                YLog.d("[Yodo1OnlineConfig] CDN onYodo1RequestComplete, the response string:" + response);
                try {
                    // A null body reports -1 with an empty string; the finally block still quits
                    // the Looper.
                    if (response == null) {
                        onlineConfigListener.getDataFinish(-1, "");
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(response);
                    String cdnDataId = jsonObject.optString("data_identifer");
                    String storedDataId = YSharedPreferences.getString(appContext, "data_identifer");
                    storedDataId = TextUtils.isEmpty(storedDataId) ? "0" : storedDataId;

                    // For example, CDN "15" over stored "12" adopts the CDN data, while stored
                    // "15" keeps the cached file. A non-numeric identifier throws and is reported
                    // as -1.
                    if (Long.parseLong(cdnDataId) > Long.parseLong(storedDataId)) {
                        // 摘取data字段信息
                        YSharedPreferences.put(appContext, "data_identifer", cdnDataId);
                        JSONObject datajson = jsonObject.optJSONObject("data");
                        onlineConfigJson = datajson;
                        ConfigFileStore.write(appContext, datajson, "onlineconfig");
                        saveTestDeviceInfo(jsonObject);
                        saveReportFields(jsonObject);
                        // Both branches report code 0, so the listener cannot tell fresh CDN data
                        // from the cached copy by the code alone.
                        onlineConfigListener.getDataFinish(0, datajson.toString());
                    } else {
                        String result = ConfigFileStore.read(appContext, "onlineconfig");
                        onlineConfigListener.getDataFinish(0, result);
                    }
                } catch (Exception e) {
                    YLog.d("[Yodo1OnlineConfig] 解析CDN静态参数异常, message: " + e.getMessage() + ", cause: " + e.getCause());
                    onlineConfigListener.getDataFinish(-1, "");
                } finally {
                    // Runs after the early return and after exceptions inside the try, releasing
                    // the thread that is blocked in Looper.loop().
                    Looper.myLooper().quitSafely();
                }
            }
        });
    }

    /**
     * Both success and failure are wrapped by getResponseObject and passed to the same listener,
     * so loadCdnConfig tells them apart only by the response string.
     */
    private void fetchCdnConfig(Yodo1RequestListener requestListener) {
        String cdnUrl = cdnBaseUrl + YEncodeUtil.MD5Encode(appKey) + ".json";
        Request<String> request = NoHttp.createStringRequest(cdnUrl);
        YLog.d("[Yodo1OnlineConfig] Connecting to the CDN configuration, the request url: " + request.url());
        Yodo1HttpManage.getInstance().connect(0, request, new HttpListener<String>() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                YLog.d("[Yodo1OnlineConfig] Connect CDN configuration onSucceed, the response: " + response.get());
                Yodo1SDKResponse sdkResponse = Yodo1HttpManage.getInstance().getResponseObject(0, response);
                requestListener.onYodo1RequestComplete(sdkResponse);
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                YLog.d("[Yodo1OnlineConfig] Connect CDN configuration onFailed");
                Yodo1SDKResponse sdkResponse = Yodo1HttpManage.getInstance().getResponseObject(0, response);
                requestListener.onYodo1RequestComplete(sdkResponse);
            }
        }, false);
    }

    /**
     * Needs at least one of the coarse and fine permissions both declared and granted. It tries
     * the GPS last known fix first, then the network provider. With no fix, the coordinates stay
     * as they were.
     */
    @SuppressLint({"MissingPermission", "DefaultLocale"})
    private void updateLocation() {
        try {
            String[] locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
            String[] fineLocationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            boolean coarseInManifest = YPermissonUtils.hasPermissionForManifest(appContext, locationPermissions);
            boolean fineInManifest = YPermissonUtils.hasPermissionForManifest(appContext, fineLocationPermissions);
            if (!coarseInManifest && !fineInManifest) {
                YLog.d("[Yodo1OnlineConfig] getLocation Manifest中缺少 ACCESS_COARSE_LOCATION 定位权限");
            } else {
                boolean coarsePermission = YPermissonUtils.hasPermission(appContext, locationPermissions);
                boolean finePermission = YPermissonUtils.hasPermission(appContext, fineLocationPermissions);
                if (!coarsePermission && !finePermission) {
                    YLog.d("[Yodo1OnlineConfig] getLocation 当前应用未授权获取到定位权限");
                } else {
                    // 获取定位信息
                    LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        YLog.d("[Yodo1OnlineConfig] getLocation 当前GPS定位经纬度为: getLatitude = " + location.getLatitude() + ", getLongitude = " + location.getLongitude());
                        // Rounded to two decimals, e.g. a longitude of -122.4194 becomes
                        // "-122.42".
                        longitude = String.format("%.2f", location.getLongitude());
                        latitude = String.format("%.2f", location.getLatitude());
                    } else {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location == null) {
                            return;
                        }
                        YLog.d("[Yodo1OnlineConfig] getLocation 当前网络定位经纬度为: getLatitude = " + location.getLatitude() + ", getLongitude = " + location.getLongitude());
                        longitude = String.format("%.2f", location.getLongitude());
                        latitude = String.format("%.2f", location.getLatitude());
                    }
                }
            }
        } catch (Exception e) {
            YLog.d("[Yodo1OnlineConfig] getLocation 当前定位异常");
        }
    }

    /**
     * @param param_key 参数名
     * @param default_value 默认值
     * @param <T>       Boolean, String, Integer, Double, Long, JSONArray, JSONObject，其他类型按原值读取
     * @return 参数值
     */
    public <T> T getConfigData(String param_key, T default_value) {
        // The default is returned when no full config is cached, parsing throws, or the cached
        // config has no value of that type under the key.
        Object param_value = default_value;
        try {
            JSONObject jsonObject = getCachedAllConfig();
            if (jsonObject != null) {
                // The runtime class of the default selects the typed opt call, e.g. default 5
                // (Integer) with the value 7 under the key returns 7. A null default falls to the
                // plain opt branch.
                if (default_value instanceof Boolean) {
                    param_value = jsonObject.optBoolean(param_key, (Boolean) default_value);
                } else if (default_value instanceof String) {
                    param_value = jsonObject.optString(param_key, (String) default_value);
                } else if (default_value instanceof Integer) {
                    param_value = jsonObject.optInt(param_key, (Integer) default_value);
                } else if (default_value instanceof Double) {
                    param_value = jsonObject.optDouble(param_key, (Double) default_value);
                } else if (default_value instanceof Long) {
                    param_value = jsonObject.optLong(param_key, (Long) default_value);
                } else if (default_value instanceof JSONArray) {
                    param_value = jsonObject.optJSONArray(param_key);
                } else if (default_value instanceof JSONObject) {
                    param_value = jsonObject.optJSONObject(param_key);
                } else {
                    param_value = jsonObject.opt(param_key);
                }
                // The JSONArray, JSONObject and plain opt branches yield null for a missing key,
                // which is replaced by the default here.
                if (param_value == null) {
                    param_value = default_value;
                }
                YLog.d("[Yodo1OnlineConfig] getConfigData key = " + param_key + " ,  value = " + param_value);
                return (T) param_value;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        YLog.d("[Yodo1OnlineConfig] getConfigData key " + param_key + " , defaultValue = " + default_value);
        return (T) param_value;
    }

    /**
     * Returns null when no context is set. It parses the "onlineConfigAll" cache on first use and
     * reuses the parsed object after that; malformed text throws JSONException to getConfigData.
     */
    private JSONObject getCachedAllConfig() throws JSONException {
        if (appContext == null) return null;

        if (allConfigJson != null) {
            return allConfigJson;
        }
        String message = ConfigDataCache.read(appContext, "onlineConfigAll");
        if (!TextUtils.isEmpty(message)) {
            allConfigJson = new JSONObject(message);
        }
        return allConfigJson;
    }
}
