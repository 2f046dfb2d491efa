/*
 * Checks that AdvertisingIdManager serves the cached id until a full day has passed since the
 * stored request time, then loads a fresh id from AdvertisingIdClient and stores it. Also checks
 * that, with no stored id, a temporary id is generated once and kept in preferences.
 */
package com.zenvitec.buzzscreen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AdvertisingIdManagerTest extends SdkHarness {

    @Test
    public void advertisingId_isCachedForADay() throws Exception {
        PreferenceHelper.putString("adid", "cached-id");
        PreferenceHelper.putInt("adid_last_request_time", Utils.getCurrentTimestamp());
        List<String> loaded = new ArrayList<>();
        // The request time is stored as now, so 86399 seconds later the cache is still valid. Both
        // cached loads call back without any idling.
        new AdvertisingIdManager(app).loadInfo(loaded::add);
        advance(Duration.ofSeconds(86399));
        new AdvertisingIdManager(app).loadInfo(loaded::add);
        assertEquals(Arrays.asList("cached-id", "cached-id"), loaded);

        // At exactly 86400 seconds the cache has expired. The load goes through
        // AdvertisingIdClient and completes asynchronously, which is why the test waits on an idle
        // loop.
        advance(Duration.ofSeconds(1));
        new AdvertisingIdManager(app).loadInfo(loaded::add);
        idleUntil("the advertising id", () -> loaded.size() == 3);
        String adid = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        assertEquals(Arrays.asList(adid, adid), Arrays.asList(loaded.get(2), PreferenceHelper.getString("adid", "")));
    }

    @Test
    public void temporaryId_standsInUntilAnIdIsLoadedAndIsKept() {
        app.getSharedPreferences("BuzzScreen", 0).edit().remove("adid").commit();
        String temporary = AdvertisingIdManager.getAdid();
        // The temporary id is "bifa" followed by 36 hex digits and dashes, the shape of a UUID
        // string.
        assertTrue(temporary, temporary.matches("bifa[0-9a-f-]{36}"));
        // A second call returns the same value and the preference holds it, so the id is persisted
        // rather than regenerated.
        assertEquals(temporary, AdvertisingIdManager.generateTempId());
        assertEquals(temporary, PreferenceHelper.getString("adid_temp", ""));
    }
}
