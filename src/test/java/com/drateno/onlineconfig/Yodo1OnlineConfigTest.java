/*
 * Robolectric tests that drive the config singleton against a ConfigServer on loopback. setUp
 * fakes the app's version, publish-channel meta-data and ANDROID_ID, and publishes one config
 * whose test devices include device-1. It then calls onDestroy and points the singleton's server
 * and CDN urls at that server. Each test calls init, then fetch, which waits on a queue for the
 * listener. It checks the listener's code and text, the typed getters, or the last request body
 * the server saw.
 */
package com.drateno.onlineconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.drateno.server.ConfigServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The test plays the app, the device and the operator of the stand-in config server and CDN.
 * The singleton outlives each test, and getConfigData keeps its first answer for the process:
 * every test publishes the same config to the same device.
 */
@RunWith(RobolectricTestRunner.class)
public class Yodo1OnlineConfigTest {
    /**
     * The server publishes under this key and the app inits with it; the CDN file name is the MD5
     * of it.
     */
    private static final String APP_KEY = "app-key-1";
    /**
     * Compared as text after the server's JSON round trip, so its spacing and key order must come
     * back unchanged.
     */
    private static final String DATA = "{\"greeting\":\"hello\",\"level\":\"3\"}";
    private static final String REPORT_FIELDS = "[\"level\",\"coins\"]";

    private Application app;
    private ConfigServer server;
    private Yodo1OnlineConfig config;

    /**
     * The version is set before anything is fetched;
     * unchangedDataKeepsTheFileUntilTheVersionChanges shows that the version decides whether the
     * stored data_identifer is sent.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setVersion("1.0");
        Bundle metaData = new Bundle();
        metaData.putString("drateno.publish_channel", "store-1");
        packageInfo().applicationInfo.metaData = metaData;
        // YDeviceUtils.getDeviceId reads ANDROID_ID, so the device is device-1, the test device
        // that publish lists with ab_group b.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        server = new ConfigServer();
        // The server answers from whatever is published when a request arrives, so a test can
        // republish later to change the answer.
        publish(DATA);
        config = Yodo1OnlineConfig.getInstance();
        // nothingIsAskedBeforeInitOrWithinTwentyMinutes shows that after onDestroy a new init asks
        // the server again.
        config.onDestroy();
        config.setBuildEnvironment(server.url() + "/config/getDataV2/");
        config.setCdnEnvironment(server.url() + "/configfiles/");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * data_identifer 1700000000 is what the server compares with the request's value to answer 10.
     * location_identifer_ttl is the text 24, so the typed reads can check conversion.
     */
    private void publish(String data) throws Exception {
        server.publish(APP_KEY, new JSONObject("{\"data_identifer\":\"1700000000\",\"data\":" + data
                        + ",\"location_identifer\":\"loc-1\",\"location_identifer_ttl\":\"24\",\"report_fields\":"
                        + REPORT_FIELDS + ",\"device_source\":\"console\"}"),
                new JSONObject("{\"device-1\":{\"ab_group\":\"b\"}}"));
    }

    /**
     * Robolectric's mutable PackageInfo: changes to it show in later PackageManager queries, which
     * is how the version, meta-data and requested permissions are faked.
     */
    private PackageInfo packageInfo() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    private void setVersion(String versionName) {
        packageInfo().versionName = versionName;
    }

    /**
     * @return "code result" as the listener got it, or null when it was not called in time
     */
    private String fetch(long seconds) throws InterruptedException {
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        config.getOnlineConfig((code, result) -> answers.add(code + " " + result));
        // poll gives null after the timeout, so a listener that is never called makes fetch return
        // null instead of hanging.
        return answers.poll(seconds, TimeUnit.SECONDS);
    }

    private String fetch() throws InterruptedException {
        return fetch(10);
    }

    @Test
    public void noConfigFetchedYetGivesTheDefault() {
        assertFalse(config.hasData(app));
        assertEquals("fallback", config.getConfigParam(app, "greeting", "fallback"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void fetchedDataIsServed() throws Exception {
        config.init(app, APP_KEY);
        assertEquals("0 " + DATA, fetch());

        assertEquals("hello", config.getConfigParam(app, "greeting", "fallback"));
        assertEquals("fallback", config.getConfigParam(app, "missing", "fallback"));
        assertEquals("3", config.getJsonData(app).getString("level"));
        assertTrue(config.hasData(app));
        // A null context is expected to give false rather than throw.
        assertFalse(config.hasData(null));
        // The deprecated overloads without a context are expected to answer like the ones with a
        // context once init has run.
        assertEquals("hello", config.getConfigParam("greeting", "fallback"));
        assertEquals("3", config.getJsonData().getString("level"));
        assertTrue(config.hasData());
    }

    @Test
    public void typedReadsOfTheCachedAnswer() throws Exception {
        config.init(app, APP_KEY);
        assertNotNull(fetch());

        // is_test_model is not in the published config; the server adds it as true because
        // device-1 is in the test-device list.
        assertEquals(Boolean.TRUE, config.getConfigData("is_test_model", false));
        assertEquals("console", config.getConfigData("device_source", "fallback"));
        // The text 24 is expected to read as the int 24 and the double 24.0, and the text
        // data_identifer as the long 1700000000.
        assertEquals(Integer.valueOf(24), config.getConfigData("location_identifer_ttl", 1));
        assertEquals(Double.valueOf(24), config.getConfigData("location_identifer_ttl", 1.5));
        assertEquals(Long.valueOf(1700000000L), config.getConfigData("data_identifer", 1L));
        assertEquals(REPORT_FIELDS, config.getConfigData("report_fields", new JSONArray()).toString());
        assertEquals(DATA, config.getConfigData("data", new JSONObject()).toString());

        assertEquals("fallback", config.getConfigData("missing", "fallback"));
        // A missing key gives back the default of the asked type.
        assertEquals(Boolean.TRUE, config.getConfigData("missing", true));
        assertEquals(Integer.valueOf(7), config.getConfigData("missing", 7));
        JSONObject fallback = new JSONObject();
        // assertSame: for a missing key, the very default object comes back, not a copy.
        assertSame(fallback, config.getConfigData("missing", fallback));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void testDeviceAndReportFields() throws Exception {
        config.init(app, APP_KEY);
        assertNotNull(fetch());

        assertTrue(config.isTestDevice());
        assertEquals("b", config.getJsonTestData().getString("ab_group"));
        assertEquals(REPORT_FIELDS, config.getReportFields().toString());
        assertEquals(REPORT_FIELDS, config.getReportFields(app).toString());
    }

    @Test
    public void nothingIsAskedBeforeInitOrWithinTwentyMinutes() throws Exception {
        // Before init, getOnlineConfig neither calls the listener within a second nor sends a
        // request.
        assertNull(fetch(1));
        assertNull(server.lastRequest());

        config.init(app, APP_KEY);
        assertNotNull(fetch());
        JSONObject first = server.lastRequest();
        // A second fetch at once falls within the twenty minutes: the listener is not called, and
        // lastRequest is still the same object, so no request reached the server.
        assertNull(fetch(1));
        assertSame(first, server.lastRequest());

        config.onDestroy();
        config.init(app, APP_KEY);
        assertNotNull(fetch());
        assertNotSame(first, server.lastRequest());
    }

    @Test
    public void unchangedDataKeepsTheFileUntilTheVersionChanges() throws Exception {
        config.init(app, APP_KEY);
        assertEquals("0 " + DATA, fetch());

        config.onDestroy();
        config.init(app, APP_KEY);
        // The stored file now holds data_identifer 1700000000. The request sends it, the server
        // answers 10, and the listener gets the stored text.
        assertEquals("10 " + DATA, fetch());
        assertEquals("1700000000", server.lastRequest().getString("data_identifer"));

        config.onDestroy();
        setVersion("2.0");
        config.init(app, APP_KEY);
        assertEquals("0 " + DATA, fetch());
        // After the version changes, 0 is sent instead, so the server answers with the full data
        // again.
        assertEquals("0", server.lastRequest().getString("data_identifer"));
    }

    @Test
    public void cdnCopyIsUsedWhenTheServerFails() throws Exception {
        // /down/ has no handler, so HttpServer answers 404, and the data has to come from
        // /configfiles/ plus the MD5 of the app key plus .json.
        config.setBuildEnvironment(server.url() + "/down/");
        config.init(app, APP_KEY);
        assertEquals("0 " + DATA, fetch());
        assertEquals("hello", config.getConfigParam(app, "greeting", "fallback"));

        // Other data under the same identifier is not greater: the stored file stays.
        publish("{\"greeting\":\"changed\"}");
        assertEquals("0 " + DATA, fetch());

        // A newer copy replaces what the app has already read.
        server.publish(APP_KEY, new JSONObject("{\"data_identifer\":\"1700000001\",\"data\":{\"greeting\":\"newer\"}}"),
                new JSONObject());
        // 1700000001 is greater than the stored 1700000000, so the new data reaches both the
        // listener and getConfigParam at once.
        assertEquals("0 {\"greeting\":\"newer\"}", fetch());
        assertEquals("newer", config.getConfigParam(app, "greeting", "fallback"));

        config.setCdnEnvironment(server.url() + "/gone/");
        // With the CDN path also unserved, the listener gets -1 and empty text.
        assertEquals("-1 ", fetch());
    }

    @Test
    public void lastKnownLocationIsSentWherePermitted() throws Exception {
        // The permission is both requested in the manifest and granted at runtime, matching the
        // two checks that YPermissonUtils offers.
        packageInfo().requestedPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2365);
        fix.setLongitude(121.4737);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        config.init(app, APP_KEY);
        config.initConfig(app);
        assertNotNull(fetch());
        // The fix at 31.2365 and 121.4737 is expected rounded to two decimals: 31.24 and 121.47.
        assertEquals("31.24", server.lastRequest().getString("location_lat"));
        assertEquals("121.47", server.lastRequest().getString("location_lng"));

        // The grant stays, but the manifest no longer requests the permission, so the next request
        // is expected to carry empty lat and lng.
        packageInfo().requestedPermissions = null;
        config.onDestroy();
        config.init(app, APP_KEY);
        config.initConfig(app);
        assertNotNull(fetch());
        assertEquals("", server.lastRequest().getString("location_lat"));
        assertEquals("", server.lastRequest().getString("location_lng"));
    }
}
