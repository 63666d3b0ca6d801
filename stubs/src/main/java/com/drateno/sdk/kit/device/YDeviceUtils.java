package com.drateno.sdk.kit.device;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the maker's device kit. The device id is the device's ANDROID_ID; no advertising
 * service is rebuilt here, so there is never an advertising id.
 */
public class YDeviceUtils {
    private YDeviceUtils() {
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return null: with no advertising service, callers use {@link #getDeviceId}
     */
    public static String getGoogleAdId(Context context) {
        return null;
    }
}
