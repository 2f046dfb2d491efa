/*
 * Builds the example lock screen on BaseLockerActivity. onCreate inflates the layout, gives the
 * base class the two page-indicator views, and wires the slider so that its left icon calls
 * landing() and its right icon calls unlock(). The base class later calls onCurrentCampaignUpdated
 * to relabel the slider with the current campaign's points and onTimeUpdated to refresh the clock.
 * Both callbacks read the clock and slider fields that onCreate sets.
 */
package com.zenvitec.buzzscreen.example;

import android.os.Bundle;
import android.widget.TextView;

import com.zenvitec.buzzscreen.sdk.BaseLockerActivity;
import com.zenvitec.buzzscreen.sdk.Campaign;
import com.zenvitec.buzzscreen.sdk.R;
import com.zenvitec.buzzscreen.sdk.widget.Slider;
import com.zenvitec.buzzscreen.sdk.widget.SliderIcon;

import java.util.Calendar;

/**
 * The app's lock screen: a clock, the page indicators and a slider whose left icon lands and
 * right icon unlocks.
 */
public class ExampleLockerActivity extends BaseLockerActivity {
    private TextView clock;
    private Slider slider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example_locker);

        clock = (TextView) findViewById(R.id.example_clock);
        // The base class shows and hides these two views as the pager is touched and settles.
        setPageIndicators(findViewById(R.id.example_previous_page), findViewById(R.id.example_next_page));

        slider = (Slider) findViewById(R.id.example_slider);
        slider.setLeftOnSelectListener(new SliderIcon.OnSelectListener() {
            @Override
            public void onSelect() {
                landing();
            }
        });
        slider.setRightOnSelectListener(new SliderIcon.OnSelectListener() {
            @Override
            public void onSelect() {
                unlock();
            }
        });
    }

    @Override
    protected void onCurrentCampaignUpdated(Campaign currentCampaign) {
        // With 6 landing points and 3 unlock points the labels read "Open +6" and "Unlock +3",
        // which is what JobsTest expects for the first page.
        slider.setLeftText(String.format("Open +%d", currentCampaign.getLandingPoints()));
        slider.setRightText(String.format("Unlock +%d", currentCampaign.getUnlockPoints()));
    }

    @Override
    protected void onTimeUpdated(Calendar cal) {
        // %tR formats the calendar as 24-hour hours:minutes, so 9:05 in the evening shows as
        // 21:05.
        clock.setText(String.format("%tR", cal));
    }
}
