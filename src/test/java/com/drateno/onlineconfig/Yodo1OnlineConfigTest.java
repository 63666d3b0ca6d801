package com.drateno.onlineconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Yodo1OnlineConfigTest {
    @Test
    public void noConfigFetchedYetGivesTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        Yodo1OnlineConfig config = Yodo1OnlineConfig.getInstance();

        assertFalse(config.hasData(context));
        assertEquals("fallback", config.getConfigParam(context, "greeting", "fallback"));
    }
}
