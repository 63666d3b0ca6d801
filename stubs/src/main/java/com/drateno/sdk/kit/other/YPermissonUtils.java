package com.drateno.sdk.kit.other;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Stand-in for the maker's permission kit.
 */
public class YPermissonUtils {
    private YPermissonUtils() {
    }

    /**
     * @return whether the app's manifest requests every one of the permissions
     */
    public static boolean hasPermissionForManifest(Context context, String[] permissions) {
        try {
            String[] requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested != null && Arrays.asList(requested).containsAll(Arrays.asList(permissions));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return whether every one of the permissions is granted
     */
    public static boolean hasPermission(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
