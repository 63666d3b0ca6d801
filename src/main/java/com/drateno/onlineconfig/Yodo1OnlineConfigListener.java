package com.drateno.onlineconfig;

/**
 * The callback an app hands to {@link Yodo1OnlineConfig#getOnlineConfig}.
 */
public interface Yodo1OnlineConfigListener {
    /**
     * @param code   0 for the server's or the CDN's data (the stored file's when the CDN copy is
     *               not newer), 10 when the server has nothing newer than the stored file, -1 when
     *               the CDN copy could not be read either
     * @param result the config's data as JSON text, or the stored file's text
     */
    void getDataFinish(int code, String result);
}
