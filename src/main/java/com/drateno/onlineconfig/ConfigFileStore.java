/*
 * Keeps JSON text as NAME.json in the app's files folder, and supplies the readFile and writeFile
 * that ConfigDataCache also uses for its cache-folder copy. A read gives the whole file decoded as
 * UTF-8, and a write replaces it with the JSON's toString in UTF-8. I/O errors are logged and
 * never thrown: a failed read gives null and a failed write just returns.
 */
package com.drateno.onlineconfig;

import android.content.Context;

import com.drateno.sdk.kit.YLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the config's data as NAME.json in the app's files folder, so it outlives a restart.
 */
class ConfigFileStore {
    private ConfigFileStore() {
    }

    static String read(Context context, String name) {
        return readFile(new File(context.getFilesDir(), name + ".json"));
    }

    static void write(Context context, JSONObject json, String name) {
        writeFile(new File(context.getFilesDir(), name + ".json"), json);
    }

    /**
     * @return the file's text, or null when there is no file or it can't be read
     */
    static String readFile(File file) {
        // A folder of that name also counts as no file, so the result is null rather than an
        // exception.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            YLog.d("[ConfigFileStore] ", e);
            return null;
        }
    }

    /**
     * Writes the JSON text in place of the file; no JSON removes the file.
     */
    static void writeFile(File file, JSONObject json) {
        if (json == null) {
            // The result of delete is ignored, so an absent file is no error.
            file.delete();
            return;
        }
        // FileOutputStream truncates an existing file, so a shorter JSON text leaves no old bytes
        // at its end.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            YLog.d("[ConfigFileStore] ", e);
        }
    }
}
