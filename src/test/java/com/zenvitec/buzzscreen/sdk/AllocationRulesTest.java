package com.zenvitec.buzzscreen.sdk;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Allocation against a campaigns file of its own, with a campaign that has no click URL. */
public class AllocationRulesTest extends SdkHarness {

    @Override
    protected String campaigns() {
        // Uses its own campaigns file instead of the harness's.
        return "src/test/resources/campaigns-no-click-url.json";
    }

    @Test
    public void campaignWithoutClickUrl_isDropped() throws Exception {
        startServiceAndPull();
        // The campaign without a click URL is dropped, leaving campaign 1 alone.
        assertEquals(Arrays.asList(1), pooledIds());
    }
}
