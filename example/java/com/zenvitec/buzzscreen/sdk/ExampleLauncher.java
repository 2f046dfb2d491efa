/*
 * Runs the example app end to end in Robolectric against a live API server. It builds
 * LockerService from the service intent the application queued during init, then idles the main
 * looper until a DownloadAdReceiver alarm is scheduled, which marks the first pull as done. It
 * then broadcasts screen-off, builds the locker activity from the intent the SDK started and
 * prints each pager page's campaign. The steps must run in this order because the locker intent is
 * only recorded once the screen-off broadcast has been handled.
 */
package com.zenvitec.buzzscreen.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.zenvitec.buzzscreen.example.ExampleApplication;
import com.zenvitec.buzzscreen.example.ExampleLockerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Starts the example app on Robolectric and plays Android's part: creates the service the SDK
 * asked for, waits for the pool to be filled from the API server (its periodic pull is then
 * scheduled), turns the screen off, starts the lock screen the SDK asked for and prints it.
 * Run it with the stand-in server up: mvn -q test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Prints the URL the SDK will call: the system property if it is set, otherwise the
        // default, which is the same lookup ApiClient.post makes.
        System.out.println("API server: " + System.getProperty("buzzscreen.api.url", ApiClient.DEFAULT_BASE_URL));

        // getNextStartedService pops the intent that the application's onCreate started. Without
        // building that service, nothing pulls campaigns.
        Robolectric.buildService(LockerService.class, shadowOf(app).getNextStartedService()).create();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The server gets 15 seconds. Each pass idles the main looper so that HTTP callbacks
        // posted to it run, then sleeps 50 ms so the background request can progress.
        long deadline = System.currentTimeMillis() + 15000;
        while (!pullScheduled(alarms)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no campaigns from the API server; is it running?");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling runs the screen-off handling, so the activity the SDK starts is recorded before
        // getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent locker = shadowOf(app).getNextStartedActivity();
        // setup() drives create, start, resume and visible, so the layout and pager exist before
        // they are queried.
        ActivityController<ExampleLockerActivity> controller =
                Robolectric.buildActivity(ExampleLockerActivity.class, locker).setup();
        ExampleLockerActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Lock screen at " + ((TextView) activity.findViewById(R.id.example_clock)).getText());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.bs_pager);
        // Each page is selected without animation, and the idle lets the page-change handling
        // update getCurrentCampaign before it is printed.
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            Campaign campaign = activity.getCurrentCampaign();
            System.out.println(String.format("page %d: %s, %s, landing %d points, unlock %d points",
                    page + 1, campaign, campaign.isAd() ? "ad" : "content",
                    campaign.getLandingPoints(), campaign.getUnlockPoints()));
        }
    }

    /**
     * Returns true as soon as any scheduled alarm's PendingIntent targets DownloadAdReceiver by
     * class name. Alarms whose intent has no component are skipped.
     */
    private static boolean pullScheduled(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(DownloadAdReceiver.class.getName())) {
                return true;
            }
        }
        return false;
    }
}
