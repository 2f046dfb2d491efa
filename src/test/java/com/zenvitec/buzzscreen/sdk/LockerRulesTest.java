/*
 * Checks lock-screen rules of the SDK end to end through the example app. It uses SdkHarness to
 * start the locker service, pull campaigns from the local API server and open the lock screen with
 * a screen-off broadcast. Each test calls startServiceAndPull before screenOff, so the pool holds
 * campaigns by the time the lock screen opens. Slider tests render the window before dispatching
 * touches so views have real positions, and the landing test drives the keyguard through
 * Robolectric's shadows.
 */
package com.zenvitec.buzzscreen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.buzzscreen.example.ExampleLockerActivity;

import org.junit.Test;

public class LockerRulesTest extends SdkHarness {

    @Test
    public void check_isTheSameFromTheCampaignAndFromItsClickUrl() throws Exception {
        startServiceAndPull();
        // Campaign 101 is looked up by id in the pool's private map, so the campaigns file must
        // hold that id.
        Campaign coffee = pooled().get(101);
        BuzzScreen sdk = BuzzScreen.getInstance();
        // Both getCheck overloads must agree for the same extra arguments, so a check built from a
        // stored campaign matches one built from its click URL alone.
        assertEquals(sdk.getCheck(coffee, 6, 1), sdk.getCheck(coffee.getClickUrl(), 6, 1));
    }

    @Test
    public void spreadingFactor_outsideZeroToThirtyThrowsAndKeepsTheFactor() {
        // 30 is set first so the later failures can be seen to leave the accepted upper bound in
        // place; 31 and -1 sit just outside 0 to 30.
        BuzzScreen.setBasePointsSpreadingFactor(30);
        assertThrows(IllegalArgumentException.class, () -> BuzzScreen.setBasePointsSpreadingFactor(31));
        assertThrows(IllegalArgumentException.class, () -> BuzzScreen.setBasePointsSpreadingFactor(-1));
        assertEquals(30, BuzzScreen.getBasePointsSpreadingFactor());
    }

    @Test
    public void landingWhileKeyguardIsLocked_opensTheUrlOnlyAfterTheUserUnlocks() throws Exception {
        // Restricted input mode on the shadow KeyguardManager makes inKeyguardRestrictedInputMode
        // report true, the locked state under test.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        startServiceAndPull();
        ExampleLockerActivity activity = screenOff();
        String clickUrl = activity.getCurrentCampaign().getClickUrl();
        activity.landing();
        // While locked, landing opens LandingHelperActivity instead of the URL, and the next
        // assertion checks that nothing else was started.
        assertEquals(LandingHelperActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());

        // ACTION_USER_PRESENT is what Android broadcasts on unlock; idling lets its receivers run.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(clickUrl.substring(0, clickUrl.indexOf('?')), view.getDataString().substring(0, clickUrl.indexOf('?')));
    }

    @Test
    public void slider_releasedAwayFromTheIconsFiresNothing() throws Exception {
        startServiceAndPull();
        ExampleLockerActivity activity = screenOff();
        View slider = activity.findViewById(R.id.example_slider);
        render(activity.getWindow().getDecorView());

        // The touch lands 36 pixels below the slider's top edge at its horizontal centre, because
        // touch adds half the height back; an 80-pixel slider gives dy = -4.
        touch(activity, MotionEvent.ACTION_DOWN, slider, 0, 36 - slider.getHeight() / 2);
        touch(activity, MotionEvent.ACTION_MOVE, activity.findViewById(R.id.slider_left_icon), 0, 0);
        // The drag returns to its start before release, so the up event lands away from both
        // icons.
        touch(activity, MotionEvent.ACTION_MOVE, slider, 0, 36 - slider.getHeight() / 2);
        touch(activity, MotionEvent.ACTION_UP, slider, 0, 36 - slider.getHeight() / 2);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void slider_dragCancelledOnAnIconFiresNothingAndEndsTheDrag() throws Exception {
        startServiceAndPull();
        ExampleLockerActivity activity = screenOff();
        View slider = activity.findViewById(R.id.example_slider);
        View rightIcon = activity.findViewById(R.id.slider_right_icon);
        render(activity.getWindow().getDecorView());

        touch(activity, MotionEvent.ACTION_DOWN, slider, 0, 36 - slider.getHeight() / 2);
        touch(activity, MotionEvent.ACTION_MOVE, rightIcon, 0, 0);
        // A cancel over the right icon must not count as a release on it; the icon ends neither
        // selected nor enabled.
        touch(activity, MotionEvent.ACTION_CANCEL, rightIcon, 0, 0);
        assertFalse(activity.isFinishing());
        assertFalse(rightIcon.isSelected());
        assertFalse(rightIcon.isEnabled());
    }

    @Test
    public void newIntent_refreshesThePagesOnlyWhenItAsksForAnUpdate() throws Exception {
        startServiceAndPull();
        ViewPager pager = (ViewPager) screenOff().findViewById(R.id.bs_pager);
        // Page 1 is chosen without animation so that a refresh would visibly reset it.
        pager.setCurrentItem(1, false);
        // Pausing first follows Android, which pauses a resumed activity before delivering
        // onNewIntent.
        locker.pause();
        locker.newIntent(new Intent());
        idle();
        assertEquals(1, pager.getCurrentItem());
        // With need_update set to true the pager goes back to page 0, unlike the plain intent
        // above, which kept page 1.
        locker.newIntent(new Intent().putExtra("need_update", true));
        idle();
        assertEquals(0, pager.getCurrentItem());
    }
}
