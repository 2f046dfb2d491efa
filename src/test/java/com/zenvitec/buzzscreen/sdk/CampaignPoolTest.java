/*
 * Exercises CampaignPool on a pulled pool. It covers the points campaigns offer as the hourly
 * auto-reward counter grows and after participation, and that participation survives a re-init
 * only within the same hour. It also covers the throttling of repeated pulls, how a refresh keeps
 * pooled instances while dropping campaigns no longer allocated, and that an error answer leaves
 * the pool as it was.
 */
package com.zenvitec.buzzscreen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenvitec.buzzscreen.example.ExampleLockerActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CampaignPoolTest extends SdkHarness {

    private static List<Integer> points(Campaign campaign) {
        return Arrays.asList(campaign.getLandingPoints(), campaign.getUnlockPoints());
    }

    /**
     * Re-runs init the way a restarted app would, so isParticipated afterwards reflects what init
     * reloads.
     */
    private void restartApp() {
        BuzzScreen.init("example-app-key", app, ExampleLockerActivity.class, 0, false);
    }

    @Test
    public void rewards_followTheHourlyLimitsAndThisHoursParticipation() throws Exception {
        startServiceAndPull();
        Campaign coffee = pooled().get(101);
        Campaign news = pooled().get(201);
        pool().autoRewardReceived();
        pool().autoRewardReceived();
        // After two auto rewards coffee still offers 6 landing and 3 unlock points. The third
        // reward lowers them to 5 and 2, and after ten rewards news offers 0 and 0.
        assertEquals(Arrays.asList(6, 3), points(coffee));
        pool().autoRewardReceived();
        assertEquals(Arrays.asList(5, 2), points(coffee));
        for (int i = 3; i < 10; i++) {
            pool().autoRewardReceived();
        }
        assertEquals(Arrays.asList(0, 0), points(news));

        // Resetting the counter restores the points. Participating in 101 then drops coffee to 0
        // and 0, while news offers 1 and 2.
        pool().initAutoRewardReceivedCounter();
        pool().participated(101);
        assertEquals(Arrays.asList(0, 0), points(coffee));
        assertEquals(Arrays.asList(1, 2), points(news));
        restartApp();
        assertTrue(pool().isParticipated(101));
        // One hour later a re-init no longer sees 101 as participated, so participation is kept
        // per hour.
        advance(Duration.ofHours(1));
        restartApp();
        assertFalse(pool().isParticipated(101));
    }

    @Test
    public void pull_isThrottledByTheRequestTrigger() throws Exception {
        startServiceAndPull();
        // This pull falls inside the throttle window and sends nothing. The pull after 61 seconds
        // does send, giving two allocation requests in all.
        pool().pull();
        advance(Duration.ofSeconds(61));
        pool().pull();
        awaitServed("POST /allocation/", 2);
        assertEquals(2, served("POST /allocation/").size());
    }

    @Test
    public void refresh_keepsThePooledCampaignsAndPrunesTheGoneOnes() throws Exception {
        UserProfile profile = BuzzScreen.getInstance().getUserProfile();
        profile.setGender(UserProfile.USER_GENDER_FEMALE);
        startServiceAndPull();
        assertTrue(pooledIds().contains(103));
        Campaign coffee = pooled().get(101);
        // Gives the pooled object an impression so the refresh can be checked for keeping this
        // very instance.
        coffee.incrImp();

        // A male profile is no longer allocated campaign 103, so the refresh must prune it.
        profile.setGender(UserProfile.USER_GENDER_MALE);
        advance(Duration.ofSeconds(61));
        pool().pull();
        awaitServed("POST /allocation/", 2);
        assertFalse(pooledIds().contains(103));
        // The same instance, with its impression count intact, shows that a refresh keeps pooled
        // campaigns instead of replacing them.
        assertSame(coffee, pooled().get(101));
        assertEquals(1, coffee.getImpCount());
    }

    @Test
    public void errorAnswer_leavesThePool() throws Exception {
        startServiceAndPull();
        List<Integer> ids = pooledIds();
        // An unregistered device id makes the server answer with an error body, as the served log
        // confirms.
        BuzzScreen.getInstance().getUserProfile().setUserDeviceId(999);
        advance(Duration.ofSeconds(61));
        pool().pull();
        awaitServed("POST /allocation/", 2);
        assertTrue(served("POST /allocation/").get(1).endsWith("{\"error\":\"unknown device\"}"));
        assertEquals(ids, pooledIds());
    }
}
