package com.drateno.sdk.kit.app;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the maker's app kit: the app's package name and version from the package manager.
 */
public class YAppUtils {
    private YAppUtils() {
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * @return the app's version name, or "" when it has none
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
