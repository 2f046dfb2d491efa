/*
 * Tests CampaignRolling.get, which turns a pool keyed by campaign id into the ordered list of lock
 * screen pages. Each test gets a fresh rolling and pool. The helper campaign takes id, ad flag,
 * display type, priority and weight. The fifth setSettings value caps the page count: 5 gives five
 * pages, 3 gives three and 1 gives one per call.
 */
package com.zenvitec.buzzscreen.sdk;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import java.util.List;

import org.junit.Test;

public class CampaignRollingTest extends SdkHarness {
    private final CampaignRolling rolling = new CampaignRolling();
    private final SparseArray<Campaign> pool = new SparseArray<>();

    /**
     * Keys each campaign by its id, as a pulled pool is keyed, so a repeated id replaces the
     * earlier entry.
     */
    private void add(Campaign... campaigns) {
        for (Campaign campaign : campaigns) {
            pool.put(campaign.getId(), campaign);
        }
    }

    private static String types(List<Campaign> campaigns) {
        StringBuilder types = new StringBuilder();
        for (Campaign campaign : campaigns) {
            // Writes A for an ad and C for content, so the page order compares as one string.
            types.append(campaign.isAd() ? 'A' : 'C');
        }
        return types.toString();
    }

    @Test
    public void firstPick_takesTheTopPriorityGroupByWeight() {
        rolling.setSettings(1, 1, 1, 1, 5);
        // Id 2 wins all 20 draws. Weight 0 gives id 3 no chance against id 2's weight 1, and
        // neither id 1 (type "A") nor id 4 (type "R") is chosen despite their weight of 100.
        add(campaign(1, true, "A", 2, 100), campaign(2, true, "F", 1, 1), campaign(3, true, "F", 1, 0),
                campaign(4, true, "R", 0, 100));
        for (int i = 0; i < 20; i++) {
            assertEquals(2, rolling.get(pool).get(0).getId());
        }
    }

    @Test
    public void firstPick_alternatesAdsAndContentsByTheFirstDisplayRatio() {
        rolling.setSettings(2, 1, 1, 1, 1);
        add(campaign(1, true, "F", 1, 1), campaign(2, false, "F", 1, 1));
        StringBuilder firsts = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            firsts.append(types(rolling.get(pool)));
        }
        // A ratio of 2 to 1 with one page per call gives two ad first pages, then one content
        // first page, then repeats.
        assertEquals("AACAAC", firsts.toString());
    }

    @Test
    public void pages_followThePageRatioFromTheFirstsTypeUpToThePageLimit() {
        rolling.setSettings(1, 1, 2, 1, 5);
        add(campaign(1, true, "F", 1, 1), campaign(2, true, "R", 1, 1), campaign(3, true, "R", 1, 1),
                campaign(4, true, "R", 1, 1), campaign(5, false, "R", 1, 1), campaign(6, false, "R", 1, 1));
        assertEquals("AACAA", types(rolling.get(pool)));

        pool.delete(1);
        add(campaign(7, false, "F", 1, 1));
        // Once the only "F" campaign is content, the list starts with C and then follows the
        // ratio.
        assertEquals("CAACA", types(rolling.get(pool)));
    }

    @Test
    public void firstPage_isTheDefaultWhenNoCampaignCanBeFirst() {
        rolling.setSettings(1, 1, 1, 1, 3);
        add(campaign(1, true, "R", 1, 1), campaign(2, false, "R", 1, 1));
        List<Campaign> pages = rolling.get(pool);
        // No campaign here may be first, so page 0 is the default page with id 0, which counts as
        // an ad, followed by content and then an ad.
        assertEquals(0, pages.get(0).getId());
        assertEquals("ACA", types(pages));
    }
}
