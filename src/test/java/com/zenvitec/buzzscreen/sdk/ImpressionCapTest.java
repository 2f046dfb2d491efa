/*
 * Checks the impression_log table. Hourly changes add the pool's impression counts into it per
 * campaign, and rows older than a week are pruned. A logged total above a campaign's cap keeps
 * that campaign out of the next allocation.
 */
package com.zenvitec.buzzscreen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;

public class ImpressionCapTest extends SdkHarness {

    private void logImpressions(int campaignId, int imp, int accessedAt) {
        try (BuzzScreenDBHelper helper = new BuzzScreenDBHelper(app)) {
            // Writes a row straight into the SDK's database with a campaign id, count and time.
            // Try-with-resources closes the helper afterwards.
            helper.getWritableDatabase().execSQL("INSERT INTO impression_log (c_id, imp, acc_at) VALUES (?, ?, ?)",
                    new Object[] {campaignId, imp, accessedAt});
        }
    }

    @Test
    public void impressionLog_addsUpAcrossHoursAndForgetsWeekOldRows() throws Exception {
        startServiceAndPull();
        // 604801 seconds is one second more than a week, so this row is pruned. 600000 seconds is
        // within the week, so that row stays.
        logImpressions(999, 5, Utils.getCurrentTimestamp() - 604801);
        logImpressions(998, 5, Utils.getCurrentTimestamp() - 600000);
        Campaign shoes = pooled().get(102);
        pool().incrImp(shoes);
        fire(ChangeAdReceiver.class);
        // Rows read as id:count. The hourly change logged shoes' single impression beside the kept
        // 998 row.
        assertEquals(Arrays.asList("102:1", "998:5"), impressionLog());

        advance(Duration.ofHours(1));
        pool().incrImp(shoes);
        pool().incrImp(shoes);
        fire(ChangeAdReceiver.class);
        // The next hour's two impressions add to the existing 1, giving 102:3 rather than a second
        // row.
        assertEquals(Arrays.asList("102:3", "998:5"), impressionLog());
    }

    @Test
    public void campaignOverItsCap_isDroppedAtAllocation() throws Exception {
        // 21 logged impressions put shoes over its cap, so allocation leaves 102 out of the pool.
        logImpressions(102, 21, Utils.getCurrentTimestamp());
        startServiceAndPull();
        assertFalse(pooledIds().contains(102));
        assertEquals(Arrays.asList(101, 201, 202, 203), pooledIds());
    }
}
