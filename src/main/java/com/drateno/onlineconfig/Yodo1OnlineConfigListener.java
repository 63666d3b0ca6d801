package com.drateno.onlineconfig;

/**
 * The callback an app hands to {@link Yodo1OnlineConfig#getOnlineConfig}.
 */
public interface Yodo1OnlineConfigListener {
    /**
     * @param code   0 for new data, 10 when the server has nothing newer than the stored file, -1
     *               when neither the server nor the CDN could be read
     * @param result the config's data as JSON text, or the stored file's text
     */
    void getDataFinish(int code, String result);
}
