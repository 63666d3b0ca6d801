package com.drateno.sdk.kit.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the maker's SDK kit: reads what the app declares as meta-data in its manifest
 * (drateno.publish_channel, drateno.sdk_type, drateno.sdk_version). A missing value is "", never
 * null, so that the request body and its sign hold the same text.
 */
public class YSdkUtils {
    private YSdkUtils() {
    }

    public static String getPublishCode(Context context) {
        return metaData(context, "drateno.publish_channel");
    }

    public static String getSdkType(Context context) {
        return metaData(context, "drateno.sdk_type");
    }

    public static String getSdkVersion(Context context) {
        return metaData(context, "drateno.sdk_version");
    }

    /**
     * This stand-in has one mode only.
     */
    public static String getSdkMode() {
        return "release";
    }

    private static String metaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = info.metaData == null ? null : info.metaData.getString(key);
            return value == null ? "" : value;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
