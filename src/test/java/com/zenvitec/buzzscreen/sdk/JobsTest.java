/*
 * Runs each SDK job the way the app and Android trigger it, using the harness's app, clock and log
 * of served HTTP requests. The tests cover init and the empty page, the user profile, launch and
 * init requests, and the locker service with its alarms and receiver. They also cover pulls, lock
 * screen pages, impressions, unlock and landing rewards, the hourly change, the periodic pull,
 * package updates, multi-process writes, and touch on the slider and pager. Tests that need a lock
 * screen go through showLocker, which pulls, turns the screen off and records tracking callbacks
 * into two lists.
 */
package com.zenvitec.buzzscreen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zenvitec.buzzscreen.example.ExampleLockerActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystem;

/** One test for each job of the SDK, started as the app and Android start it. */
public class JobsTest extends SdkHarness {

    /**
     * Both lists are filled by the listener that showLocker installs. JUnit creates a new instance
     * per test, so each test starts with empty lists.
     */
    private final List<Campaign> impressions = new ArrayList<>();
    private final List<Campaign> clicks = new ArrayList<>();

    private ExampleLockerActivity showLocker() throws Exception {
        startServiceAndPull();
        ExampleLockerActivity activity = screenOff();
        // The listener is attached only after screenOff has built the activity, so impressions
        // counted during creation do not appear in these lists.
        activity.setOnTrackingListener(new BaseLockerActivity.OnTrackingListener() {
            @Override
            public void onImpression(Campaign campaign) {
                impressions.add(campaign);
            }

            @Override
            public void onClick(Campaign campaign) {
                clicks.add(campaign);
            }
        });
        return activity;
    }

    private String text(int id) {
        // Reads from the activity in the locker controller, which screenOff sets or a test assigns
        // directly.
        return ((TextView) locker.get().findViewById(id)).getText().toString();
    }

    private List<String> pages() {
        ViewPager pager = (ViewPager) locker.get().findViewById(R.id.bs_pager);
        List<String> pages = new ArrayList<>();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            // Switches pages without animation and reads the campaign the activity reports for
            // each. The pager is left on the last page.
            pager.setCurrentItem(page, false);
            pages.add(locker.get().getCurrentCampaign().getName());
        }
        return pages;
    }

    @Test
    public void setUp_initReadiesTheSdkAndItsEmptyPage() throws Exception {
        BuzzScreen sdk = BuzzScreen.getInstance();
        assertEquals("example-app-key", sdk.getAppKey());

        // Delivers screen-off straight to a ScreenReceiver, and the SDK starts the locker activity
        // class that was given to init.
        new ScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ExampleLockerActivity.class.getName(), started.getComponent().getClassName());
        locker = Robolectric.buildActivity(ExampleLockerActivity.class, started).setup();
        idle();
        ImageView page = (ImageView) locker.get().findViewById(R.id.campaign_image);
        // With an empty pool the page shows the drawable passed to init.
        assertEquals(R.drawable.example_empty, shadowOf(page.getDrawable()).getCreatedFromResId());

        // Clears the singleton by reflection to show that getInstance throws before init. The
        // finally block restores it so the shared instance stays intact.
        Field instance = BuzzScreen.class.getDeclaredField("buzzScreen");
        instance.setAccessible(true);
        instance.set(null, null);
        try {
            assertThrows(RuntimeException.class, BuzzScreen::getInstance);
        } finally {
            instance.set(null, sdk);
        }
    }

    @Test
    public void userProfile_isStoredSentAndTargeted() throws Exception {
        UserProfile profile = BuzzScreen.getInstance().getUserProfile();
        profile.setUserId("user-7");
        profile.setGender(UserProfile.USER_GENDER_FEMALE);
        profile.setBirthYear(1990);
        profile.setRegion("Seoul");
        startServiceAndPull();

        // The user id goes out with the init request, while sex, year of birth and region go in
        // the allocation request. Campaign 103 is allocated to this female profile.
        assertTrue(served("POST /init/").get(0).contains("unit_device_token=user-7"));
        assertTrue(served("POST /allocation/").get(0).contains(" sex=F year_of_birth=1990 region=Seoul "));
        assertTrue(pooledIds().contains(103));

        // Blank, null and negative inputs come back as empty strings and 0.
        profile.setUserId(" ");
        profile.setGender(null);
        profile.setBirthYear(-1);
        profile.setRegion("");
        assertEquals(Arrays.asList("", "", 0, ""), Arrays.asList(profile.getUserId(), profile.getGender(),
                profile.getBirthYear(), profile.getRegion()));
    }

    @Test
    public void launch_sendsInitForARegisteredEnabledDeviceAndRestartsTheService() throws Exception {
        shadowOf(app).clearStartedServices();
        BuzzScreen.getInstance().launch();
        idle();
        // Before a pull has registered the device, launch sends no init request.
        assertTrue(served("POST /init/").isEmpty());

        pool().pull();
        // The pull registers the device. Once its id is positive, launch sends init with the
        // advertising id as ifa and starts LockerService again.
        idleUntil("the device id", () -> BuzzScreen.getInstance().getUserProfile().getUserDeviceId() > 0);
        shadowOf(app).clearStartedServices();
        BuzzScreen.getInstance().launch();
        awaitServed("POST /init/", 2);

        String adid = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        assertTrue(served("POST /init/").get(1).contains(" ifa=" + adid + " "));
        assertEquals(LockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void activateAndDeactivate_startAndStopTheLockerService() throws Exception {
        // activate in the application's onCreate stored enabled as true.
        assertTrue(PreferenceHelper.getBoolean("enabled", false));
        LockerService lockerService = startService();
        // A running service shows a foreground notification, listens for screen-off, schedules the
        // ChangeAdReceiver alarm and pulls once.
        assertNotNull(shadowOf(lockerService).getLastForegroundNotification());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertNotNull(alarm(ChangeAdReceiver.class));
        awaitServed("POST /allocation/", 1);

        // deactivate stores enabled as false and stops the service. Destroying the service then
        // cancels both alarms and unregisters the screen-off receiver.
        BuzzScreen.getInstance().deactivate();
        assertFalse(PreferenceHelper.getBoolean("enabled", true));
        assertEquals(LockerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(alarm(ChangeAdReceiver.class));
        assertNull(alarm(DownloadAdReceiver.class));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }

    @Test
    public void pull_registersTheDeviceAndKeepsTheCampaignsThatPass() throws Exception {
        startServiceAndPull();
        assertEquals(1, served("POST /init/").size());
        assertEquals(1, served("POST /allocation/").size());
        // Campaign 103 is missing because no female profile was set. The pull schedules
        // DownloadAdReceiver to repeat every 1800 seconds, that is 30 minutes.
        assertEquals(Arrays.asList(101, 102, 201, 202, 203), pooledIds());
        assertEquals(1800 * 1000L, alarm(DownloadAdReceiver.class).interval);
        // Images preload in the background, so the wait polls until every pooled campaign reports
        // isCached.
        idleUntil("preloaded images", () -> {
            for (int i = 0; i < pooled().size(); i++) {
                if (!pooled().valueAt(i).isCached()) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void lockScreen_showsThePoolsPagesWhenTheScreenTurnsOff() throws Exception {
        startServiceAndPull();
        // While a call is off-hook, screen-off starts no lock screen. Once the call state is idle
        // again, it does.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(screenOff());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_IDLE);

        screenOff();
        assertTrue(locker.getIntent().getBooleanExtra("need_update", false));
        List<String> pages = pages();
        // The first two pages come in a fixed order. The two content pages may come in either
        // order, so they are compared as a set.
        assertEquals(Arrays.asList("Coffee Coupon", "Running Shoes"), pages.subList(0, 2));
        assertEquals(new HashSet<>(Arrays.asList("Morning News", "City Guide")), new HashSet<>(pages.subList(2, 4)));
        assertEquals(4, pages.size());
    }

    @Test
    public void impressions_countEachPageShownOnceAndFireItsUrls() throws Exception {
        showLocker();
        Campaign coffee = locker.get().getCurrentCampaign();
        // Pausing and resuming on the same page adds no second impression, and moving to page 1
        // counts shoes once. Only shoes reaches the list, because coffee's impression happened
        // before the listener was attached.
        locker.pause().resume();
        ((ViewPager) locker.get().findViewById(R.id.bs_pager)).setCurrentItem(1, false);

        assertEquals(1, coffee.getImpCount());
        assertEquals(Arrays.asList("Running Shoes"), names(impressions));
        assertEquals(1, locker.get().getCurrentCampaign().getImpCount());
        awaitServed("GET /imp/101", 1);
        // Exactly one impression URL request was made, coffee's.
        assertEquals(1, served("GET /imp/").size());
    }

    @Test
    public void unlock_sendsTheImpressionsWithTheUnlockReward() throws Exception {
        showLocker();
        locker.get().unlock();
        awaitServed("POST /impression/", 1);

        String sent = served("POST /impression/").get(0);
        // The unlock request names 101 as clicked with type u, reports its one impression as
        // 101::1, and carries reward 3 with base reward 1. The server's answer confirms the reward
        // of 3.
        assertTrue(sent, sent.contains(" click_campaign_id=101 click_type=u imps=101::1 reward=3 base_reward=1 "));
        assertTrue(sent, sent.endsWith("\"reward_received\":3}"));
        assertTrue(pool().isParticipated(101));
        // Unlock counts as one auto reward, marks the campaign participated and finishes the
        // activity.
        assertEquals(1, pool().autoRewardReceivedCounter);
        assertTrue(locker.get().isFinishing());
    }

    @Test
    public void landing_opensTheFilledClickUrl() throws Exception {
        showLocker();
        Campaign coffee = locker.get().getCurrentCampaign();
        locker.get().landing();

        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri url = view.getData();
        // The click URL is filled with the current hour slot, reward 6, base reward 1, and the
        // check BuzzScreen.getCheck gives for these points. It also carries the campaign's extra
        // as JSON and its payload.
        assertEquals(Integer.toString(Utils.getSlotTime(0)), url.getQueryParameter("slot"));
        assertEquals("6", url.getQueryParameter("reward"));
        assertEquals("1", url.getQueryParameter("base_reward"));
        assertEquals(BuzzScreen.getInstance().getCheck(coffee, 6, 1), url.getQueryParameter("check"));
        assertEquals("{\"coupon\":\"CAFE10\"}", url.getQueryParameter("extra"));
        assertEquals("coffee-101", url.getQueryParameter("payload"));
        // Landing marks 101 as participated, reports a click and finishes the activity.
        assertTrue(pool().isParticipated(101));
        assertEquals(Arrays.asList("Coffee Coupon"), names(clicks));
        assertTrue(locker.get().isFinishing());
    }

    @Test
    public void rewardPoints_areShownForTheCurrentCampaign() throws Exception {
        showLocker();
        // Coffee's 6 landing and 3 unlock points reach the slider through
        // onCurrentCampaignUpdated.
        assertEquals("Open +6", text(R.id.slider_left_text));
        assertEquals("Unlock +3", text(R.id.slider_right_text));
    }

    @Test
    public void hourlyChange_logsCappedImpressionsAndResetsTheHour() throws Exception {
        showLocker();
        ViewPager pager = (ViewPager) locker.get().findViewById(R.id.bs_pager);
        pager.setCurrentItem(1, false);
        // Showing page 1 gives shoes one impression, and 101 is then marked participated.
        pool().participated(101);

        fire(ChangeAdReceiver.class);
        // The change logs shoes' impression, zeroes its count and clears participation. It leaves
        // a visible pager where it is, but once the locker is paused the pager returns to page 0.
        assertEquals(Arrays.asList("102:1"), impressionLog());
        assertEquals(0, pooled().get(102).getImpCount());
        assertFalse(pool().isParticipated(101));
        assertEquals(1, pager.getCurrentItem());

        locker.pause();
        idle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void basePoints_returnInANewHourAfterTheTrigger() throws Exception {
        // With a spreading factor of 5, three auto rewards lower coffee's landing points.
        BuzzScreen.setBasePointsSpreadingFactor(5);
        showLocker();
        for (int i = 0; i < 3; i++) {
            pool().autoRewardReceived();
        }
        locker.pause();
        advance(Duration.ofHours(1));
        fire(ChangeAdReceiver.class);
        // After an hour and the change, the base-points trigger is under 300, yet the paused
        // locker still reads 5 points.
        assertTrue(pool().getBasePointsTrigger() < 300);
        assertEquals(5, locker.get().getCurrentCampaign().getLandingPoints());

        // Resuming resets the counter to 0, so the label shows the full 6 points again.
        locker.resume();
        assertEquals(0, pool().autoRewardReceivedCounter);
        assertEquals("Open +6", text(R.id.slider_left_text));
    }

    @Test
    public void periodicPull_pullsWhileTheServiceRuns() throws Exception {
        startServiceAndPull();
        // Thirty minutes later the alarm's receiver pulls again.
        advance(Duration.ofMinutes(30));
        fire(DownloadAdReceiver.class);
        awaitServed("POST /allocation/", 2);

        // Once the service is destroyed and ActivityManager lists no running services, the
        // receiver sends nothing. The sleep gives any request time to appear in the log.
        service.destroy();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
        advance(Duration.ofMinutes(30));
        new DownloadAdReceiver().onReceive(app, new Intent());
        Thread.sleep(300);
        assertEquals(2, served("POST /allocation/").size());
    }

    @Test
    public void appUpdate_reactivatesAfterTheOwnPackageIsReplaced() {
        shadowOf(app).clearStartedServices();
        // The same intent is sent for another package and then for this one, and only the second
        // restarts LockerService.
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED).setClass(app, UpdateReceiver.class);
        app.sendBroadcast(replaced.setData(Uri.parse("package:other.app")));
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(replaced.setData(Uri.parse("package:" + app.getPackageName())));
        idle();
        assertEquals(LockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void severalProcesses_sendTheWritesToTheReceiverThatStoresThem() {
        // With multi-process mode the writes are delivered to a receiver that stores them when the
        // looper runs. They therefore land after the direct clear below, and idle() shows both
        // keys back.
        BuzzScreen.init("example-app-key", app, ExampleLockerActivity.class, 0, true);
        BuzzScreen.getInstance().getUserProfile().setRegion("Busan");
        BuzzScreen.getInstance().deactivate();
        app.getSharedPreferences("BuzzScreen", 0).edit().clear().commit();

        idle();
        assertEquals("Busan", PreferenceHelper.getString("user_region", ""));
        assertTrue(app.getSharedPreferences("BuzzScreen", 0).contains("enabled"));
    }

    @Test
    public void slider_releasedOnTheRightIconUnlocks() throws Exception {
        ExampleLockerActivity activity = showLocker();
        View slider = activity.findViewById(R.id.example_slider);
        // Rendering lays out the view tree, so the slider and its icons have sizes and positions
        // for the touches.
        render(activity.getWindow().getDecorView());

        // Pressing on the slider, moving onto the right icon and releasing there runs unlock,
        // which finishes the activity.
        touch(activity, MotionEvent.ACTION_DOWN, slider, 0, 36 - slider.getHeight() / 2);
        touch(activity, MotionEvent.ACTION_MOVE, activity.findViewById(R.id.slider_right_icon), 0, 0);
        touch(activity, MotionEvent.ACTION_UP, activity.findViewById(R.id.slider_right_icon), 0, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clockIndicatorsAndScrollListener_followTimeAndTouch() throws Exception {
        ExampleLockerActivity activity = showLocker();
        List<String> scrolls = new ArrayList<>();
        activity.setOnScrollListener(new BaseLockerActivity.OnScrollListener() {
            @Override
            public void onTouchDown() {
                scrolls.add("down");
            }

            @Override
            public void onTouchUp(boolean isDragging) {
                scrolls.add("up " + isDragging);
            }

            @Override
            public void onSettled() {
                scrolls.add("settled");
            }
        });
        // The clock view shows the shadow clock's time before and after one minute passes, so time
        // updates reach onTimeUpdated.
        assertEquals(String.format("%tR", ShadowSystem.currentTimeMillis()), text(R.id.example_clock));
        advance(Duration.ofMinutes(1));
        assertEquals(String.format("%tR", ShadowSystem.currentTimeMillis()), text(R.id.example_clock));

        View pager = activity.findViewById(R.id.bs_pager);
        View previous = activity.findViewById(R.id.example_previous_page);
        View next = activity.findViewById(R.id.example_next_page);
        // On page 0 a touch shows only the next-page indicator. Dragging up 200 pixels pages
        // forward, and twenty 50 ms frames let the pager settle and hide both indicators, after
        // the listener has seen down, up while dragging, and settled.
        touch(activity, MotionEvent.ACTION_DOWN, pager, 0, 0);
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), Arrays.asList(previous.getVisibility(), next.getVisibility()));
        touch(activity, MotionEvent.ACTION_MOVE, pager, 0, -60);
        touch(activity, MotionEvent.ACTION_MOVE, pager, 0, -200);
        touch(activity, MotionEvent.ACTION_UP, pager, 0, -200);
        assertEquals(View.VISIBLE, next.getVisibility());
        for (int frame = 0; frame < 20; frame++) {
            advance(Duration.ofMillis(50));
            render(activity.getWindow().getDecorView());
        }
        assertEquals(Arrays.asList(View.GONE, View.GONE), Arrays.asList(previous.getVisibility(), next.getVisibility()));
        assertEquals(Arrays.asList("down", "up true", "settled"), scrolls);
        assertEquals(1, ((ViewPager) pager).getCurrentItem());
    }

    private static List<String> names(List<Campaign> campaigns) {
        List<String> names = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            names.add(campaign.getName());
        }
        return names;
    }
}
