/*
 * Base for SDK tests: it runs the example application under Robolectric against an API server
 * process started once per campaigns file, and supplies helpers that play Android's part. Before
 * each test, startApp sets the buzzscreen.api.url property to that server and marks how much
 * server output already exists, so served() sees only this test's requests. It then moves the
 * clock to half past a fresh hour and waits for the advertising id. Tests then use startService or
 * startServiceAndPull, screenOff, and the alarm, touch and wait helpers. The static server maps
 * and the hour counter are shared by every test in the JVM; the other fields are per test.
 */
package com.zenvitec.buzzscreen.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.buzzscreen.example.ExampleApplication;
import com.zenvitec.buzzscreen.example.ExampleLockerActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs the example app on Robolectric against the stand-in API server (started once per data file
 * on a free loopback port) and plays Android's part. The SDK's package is instrumented so that its
 * clock is Robolectric's: each test starts in an hour of its own, a few hours after the real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, instrumentedPackages = "com.zenvitec.buzzscreen.sdk")
public abstract class SdkHarness {
    /**
     * Server output lines per campaigns file, filled by a reader thread; each list is synchronized
     * and grows for the whole run.
     */
    private static final Map<String, List<String>> LOGS = new HashMap<>();
    /**
     * Base URL per campaigns file, with the chosen loopback port; a key here means that file's
     * server is running.
     */
    private static final Map<String, String> URLS = new HashMap<>();
    /**
     * Counts tests started in this JVM, so each gets a clock hour of its own.
     */
    private static int hours;

    protected Application app;
    protected ServiceController<LockerService> service;
    protected ActivityController<ExampleLockerActivity> locker;
    /**
     * The shared output list for this test's campaigns file; mark is its size when the test began,
     * the first line served() looks at.
     */
    private List<String> log;
    private int mark;

    /** The campaigns file the stand-in server answers allocation/ with. */
    protected String campaigns() {
        // Subclasses override this to serve another file, and each distinct path gets its own
        // server.
        return "stubs/server/campaigns.json";
    }

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Servers are reused by later tests that name the same file.
        if (!URLS.containsKey(campaigns())) {
            startServer(campaigns());
        }
        System.setProperty("buzzscreen.api.url", URLS.get(campaigns()));
        log = LOGS.get(campaigns());
        mark = log.size();

        // The current real epoch hour plus the incremented counter: at epoch hour 480000 the first
        // test gets 480001 and the second 480002, so no two tests share an hour.
        long hour = Instant.now().toEpochMilli() / 3600000 + ++hours;
        // Advances Robolectric's clock by the gap between its current time and half past that
        // hour, hour × 3,600,000 + 1,800,000 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(hour * 3600000 + 1800000 - ShadowSystem.currentTimeMillis()));
        // idleUntil keeps idling and sleeping for up to 15 seconds until a non-empty adid
        // preference appears.
        idleUntil("the advertising id", () -> !PreferenceHelper.getString("adid", "").isEmpty());
    }

    private static void startServer(String data) throws Exception {
        int port;
        // Binding port 0 on loopback lets the OS pick a free port; the socket is closed again so
        // the server process can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Runs ApiServer.java in single-file source mode with this JVM's own java launcher,
        // passing the port and data file; stderr is merged so a startup error shows up as the
        // first line.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/ApiServer.java", Integer.toString(port), data).redirectErrorStream(true).start();
        // Kills the server when the test JVM exits, since nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // readLine blocks until the server prints its banner; null means the process ended without
        // output.
        String first = out.readLine();
        if (first == null || !first.startsWith("ApiServer listening")) {
            throw new IllegalStateException("stand-in server did not start: " + first);
        }
        // A daemon thread copies every later line into a synchronized list, keeping the pipe
        // drained without holding up JVM exit.
        List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        Thread reader = new Thread(() -> out.lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        // The maps are filled only after a good start, so a failed start leaves no entry and the
        // next test tries again.
        LOGS.put(data, lines);
        URLS.put(data, "http://127.0.0.1:" + port + "/");
    }

    /** The lines the server printed in this test that start with the given text. */
    protected List<String> served(String start) {
        List<String> result = new ArrayList<>();
        // Iterating a synchronizedList needs its lock, or the reader thread could add lines
        // mid-loop.
        synchronized (log) {
            // Lines before mark belong to earlier tests on the same server.
            for (String line : log.subList(mark, log.size())) {
                if (line.startsWith(start)) {
                    result.add(line);
                }
            }
        }
        return result;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        // The 15-second deadline is real time, because idle() runs due tasks without moving
        // Robolectric's clock.
        long end = Instant.now().toEpochMilli() + 15000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (Instant.now().toEpochMilli() > end) {
                fail("timed out waiting for " + what);
            }
            // Sleeping in real time lets network and other background threads progress between
            // checks.
            Thread.sleep(20);
        }
    }

    /** Waits for the server to answer a request and for the SDK to handle the answer. */
    protected void awaitServed(String start, int count) throws InterruptedException {
        // A request line only shows the server answered; the ten rounds of 30 ms sleep and idle,
        // about 300 ms, give the SDK time to finish handling the response. For example,
        // awaitServed("POST /impression/", 2) waits for two impression lines since mark.
        idleUntil(start, () -> served(start).size() >= count);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            idle();
        }
    }

    protected void advance(Duration duration) {
        // Idling afterwards runs tasks that fell due within the advanced span.
        ShadowSystemClock.advanceBy(duration);
        idle();
    }

    protected static CampaignPool pool() {
        return BuzzScreen.getInstance().getCampaignPool();
    }

    @SuppressWarnings("unchecked")
    protected static SparseArray<Campaign> pooled() {
        try {
            // campaignMap is private in CampaignPool, so it is read by reflection; a missing field
            // surfaces as an AssertionError.
            Field field = CampaignPool.class.getDeclaredField("campaignMap");
            field.setAccessible(true);
            return (SparseArray<Campaign>) field.get(pool());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static List<Integer> pooledIds() {
        List<Integer> ids = new ArrayList<>();
        // SparseArray keeps its keys sorted, so ids come out in ascending order.
        for (int i = 0; i < pooled().size(); i++) {
            ids.add(pooled().keyAt(i));
        }
        return ids;
    }

    /** Creates the service the SDK asked for, which Android then lists as running. */
    protected LockerService startService() {
        // Takes, and so removes, the next service start queued on the shadow application; anything
        // other than LockerService fails the test.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null || !intent.getComponent().getClassName().equals(LockerService.class.getName())) {
            throw new AssertionError("the SDK asked for no LockerService: " + intent);
        }
        // create, then onStartCommand with flags 0 and start id 1, as for a first start.
        service = Robolectric.buildService(LockerService.class, intent).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LockerService.class);
        // Replaces the shadow ActivityManager's list with just this service, so code that queries
        // running services finds LockerService.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        return service.get();
    }

    protected void startServiceAndPull() throws InterruptedException {
        startService();
        // Done once the pool's map holds at least one campaign.
        idleUntil("campaigns from the server", () -> pooled().size() > 0);
    }

    /** Turns the screen off and starts the lock screen the SDK asked for. */
    protected ExampleLockerActivity screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling delivers the broadcast to registered receivers, which may queue the lock screen.
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // With no activity requested, callers get null back.
        if (intent == null) {
            return null;
        }
        // setup() runs create, start, postCreate, resume and visible; the controller is kept in
        // locker for later pause and newIntent calls.
        locker = Robolectric.buildActivity(ExampleLockerActivity.class, intent).setup();
        idle();
        return locker.get();
    }

    protected ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Matches on the explicit component of the PendingIntent's saved intent, so alarms
            // with implicit intents are skipped and null comes back when none match.
            ComponentName component = shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (component != null && component.getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    protected void fire(Class<?> receiver) {
        // fireAlarm runs the alarm's operation, and idling lets the receiver's work run.
        alarms().fireAlarm(alarm(receiver));
        idle();
    }

    /** A campaign shown all day, every day, as the pool would hold it. */
    protected static Campaign campaign(int id, boolean isAd, String displayType, int priority, int weight) {
        // Builds "0,1,...,23," with a trailing comma, naming every hour of the day.
        StringBuilder hours = new StringBuilder();
        for (int hour = 0; hour < 24; hour++) {
            hours.append(hour).append(',');
        }
        return new Campaign(id, "campaign " + id, isAd, "A", 0, 0, 0, 0, 0, weight, priority, 0, Integer.MAX_VALUE,
                hours.toString(), 10, 0, "http://images/" + id, displayType, "http://landing/" + id,
                new ArrayList<String>(), new HashMap<String, String>(), 0, false, "", "");
    }

    /** The rows of the SQLite impression log, as "campaign id:impressions". */
    protected static List<String> impressionLog() {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor first, then the helper.
        try (BuzzScreenDBHelper helper = new BuzzScreenDBHelper(RuntimeEnvironment.getApplication());
                Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT c_id, imp FROM impression_log ORDER BY c_id", null)) {
            while (cursor.moveToNext()) {
                // Each row becomes id:count, so campaign 101 with 3 impressions gives "101:3";
                // rows come out by ascending campaign id.
                rows.add(cursor.getInt(0) + ":" + cursor.getInt(1));
            }
        }
        return rows;
    }
    /** Renders the window once, as the device does before the user can touch it. */
    protected static void render(View root) {
        // The root must already be laid out, since a zero width or height makes createBitmap
        // throw.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Touches the window at the centres of the given views, plus the given offsets. */
    protected static void touch(Activity activity, int action, View view, int dx, int dy) {
        int[] at = new int[2];
        // Window coordinates are used because the activity dispatches the event from its window's
        // root.
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0. A 200×80 view at (100, 400)
        // with dx 0 and dy -4 is touched at (200, 436).
        MotionEvent event = MotionEvent.obtain(now, now, action,
                at[0] + view.getWidth() / 2 + dx, at[1] + view.getHeight() / 2 + dy, 0);
        activity.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once dispatch is done.
        event.recycle();
    }
}
