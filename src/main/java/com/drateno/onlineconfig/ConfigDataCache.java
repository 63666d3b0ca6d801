/*
 * Both methods hand a NAME.json file in the app's cache folder to ConfigFileStore's readFile and
 * writeFile, so a missing file reads as null and a null JSON deletes it.
 */
package com.drateno.onlineconfig;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;

/**
 * Keeps the whole last server answer as NAME.json in the app's cache folder.
 */
class ConfigDataCache {
    private ConfigDataCache() {
    }

    static String read(Context context, String name) {
        return ConfigFileStore.readFile(new File(context.getCacheDir(), name + ".json"));
    }

    static void write(Context context, JSONObject json, String name) {
        ConfigFileStore.writeFile(new File(context.getCacheDir(), name + ".json"), json);
    }
}
