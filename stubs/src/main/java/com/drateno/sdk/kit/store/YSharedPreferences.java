package com.drateno.sdk.kit.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the maker's preferences kit: one SharedPreferences file of the app's.
 */
public class YSharedPreferences {
    private static final String FILE_NAME = "drateno_sdk_preferences";

    private YSharedPreferences() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored text, or "" when none is stored
     */
    public static String getString(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static boolean getBoolean(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    public static void put(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
