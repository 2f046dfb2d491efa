/*
 * Checks how Campaign.parseJSON maps the server's fields, including the webp image rewrite, extra
 * values and the first/rolling display flags. Also checks canDisplayNow: the time must be inside
 * the start-to-end window and in a listed hour, and the impressions-per-user limit must not be
 * reached.
 */
package com.zenvitec.buzzscreen.sdk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class CampaignTest extends SdkHarness {

    @Test
    public void parseJSON_readsTheServersFieldsWithWebpImagesAndExtra() throws Exception {
        // The JSON has support_webp true, a null slot, display type R, an ipu of 3 and owner_id
        // -1.
        Campaign campaign = Campaign.parseJSON(new JSONObject("{\"id\":5,\"name\":\"Tea\",\"is_ad\":false,"
                + "\"type\":\"C\",\"unit_price\":0,\"landing_reward\":2,\"unlock_reward\":1,\"action_reward\":0,"
                + "\"base_reward\":1,\"first_display_weight\":1,\"first_display_priority\":1,\"started_at\":0,"
                + "\"ended_at\":2000000000,\"slot\":null,\"ipu\":3,\"image\":\"http://img/tea.jpg\","
                + "\"support_webp\":true,\"display_type\":\"R\",\"click_url\":\"http://landing\","
                + "\"impression_urls\":[\"http://imp/5\"],\"extra\":{\"count\":5,\"label\":\"new\"},\"owner_id\":-1}"));

        // support_webp swaps the image URL's .jpg extension for .webp.
        assertEquals("http://img/tea.webp", campaign.getImageUrl());
        // Extra values come back as strings, so the number 5 reads as "5".
        assertEquals(Arrays.asList("5", "new"), Arrays.asList(campaign.getExtra("count"), campaign.getExtra("label")));
        assertEquals(Arrays.asList("http://imp/5"), campaign.getImpUrls());
        // Display type R allows rolling pages but not the first page. Owner id -1 reads as an
        // empty string, and a non-media campaign reads as "0".
        assertEquals(Arrays.asList(false, true, "", "0"), Arrays.asList(campaign.canDisplayOnFirst(),
                campaign.canDisplayOnRolling(), campaign.getOwnerIdByString(), campaign.getIsMediaByString()));
        assertEquals(false, campaign.canDisplayNow(Calendar.getInstance()));
    }

    @Test
    public void canDisplayNow_checksTheWindowTheImpressionsPerUserAndTheHour() {
        Calendar at = Calendar.getInstance();
        at.set(2026, Calendar.MARCH, 2, 10, 30, 0);
        int start = (int) (at.getTimeInMillis() / 1000);
        // The window runs from 10:30 to 12:30 local time, the slot list names hours 10 and 12, and
        // one impression reaches the limit.
        Campaign campaign = new Campaign(1, "c", true, "A", 0, 0, 0, 0, 0, 1, 1, start, start + 7200, "10,12,",
                1, 0, "img", "A", "url", new ArrayList<String>(), new HashMap<String, String>(), 0, false, "", "");

        // Tracing the five times: start (10:30, slot 10) is true; one second earlier is before the
        // window; 11:30 is not a listed hour; start+7200 (12:30, slot 12) shows the end is
        // inclusive; and one second later is past the end.
        assertEquals(Arrays.asList(true, false, false, true, false), Arrays.asList(
                campaign.canDisplayNow(at(start)), campaign.canDisplayNow(at(start - 1)),
                campaign.canDisplayNow(at(start + 3600)), campaign.canDisplayNow(at(start + 7200)),
                campaign.canDisplayNow(at(start + 7201))));
        campaign.incrImp();
        // After one impression the limit of 1 is reached, so even the valid moment is refused.
        assertEquals(false, campaign.canDisplayNow(at(start)));
    }

    private static Calendar at(int timestamp) {
        Calendar calendar = Calendar.getInstance();
        // The timestamp is widened to long before multiplying, so the milliseconds cannot overflow
        // int.
        calendar.setTimeInMillis(timestamp * 1000L);
        return calendar;
    }
}
