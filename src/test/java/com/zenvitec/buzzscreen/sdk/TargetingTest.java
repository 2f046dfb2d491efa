/*
 * Checks Targeting.isTargeted against a fixed profile and device: a female user born 29 years
 * before the current year, region "Seoul Gangnam", carrier name "KT" and one installed package,
 * com.example.chat. SdkHarness's startApp runs first, so app is ready when setUpDeviceAndProfile
 * fills in the profile and shadows. Each test passes only the leading fields it needs to targeted,
 * which blanks the rest.
 */
package com.zenvitec.buzzscreen.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class TargetingTest extends SdkHarness {
    private Targeting targeting;

    @Before
    public void setUpDeviceAndProfile() {
        UserProfile profile = BuzzScreen.getInstance().getUserProfile();
        profile.setBirthYear(Calendar.getInstance().get(Calendar.YEAR) - 29);
        profile.setGender(UserProfile.USER_GENDER_FEMALE);
        profile.setRegion("Seoul Gangnam");
        // The shadow TelephonyManager reports KT as the operator name, which the carrier cases
        // below match against.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("KT");
        // A PackageInfo with its application info is installed in the shadow package manager so
        // the package counts as installed.
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        shadowOf(app.getPackageManager()).installPackage(chat);
        // Built only after the profile and device are set.
        targeting = new Targeting(app, profile);
    }

    /** Targeting of a campaign that sets the given fields, in isTargeted's order, and leaves the rest blank. */
    private boolean targeted(String... fields) {
        // copyOf pads with nulls to eight fields, or cuts longer input to eight, and the loop
        // turns the nulls into blanks; targeted("30", "30") passes "30", "30" and six blanks.
        String[] all = Arrays.copyOf(fields, 8);
        for (int i = fields.length; i < all.length; i++) {
            all[i] = "";
        }
        return targeting.isTargeted(all[0], all[1], all[2], all[3], all[4], all[5], all[6], all[7]);
    }

    @Test
    public void profile_agesFromTheBirthYearSexAndRegionList() {
        // With a birth year 29 years back, age 30 is expected to pass bounds of 30 on both sides.
        // A first field of 31 or a second of 29 is expected to fail, and no bounds to pass.
        assertEquals(Arrays.asList(true, false, false, true), Arrays.asList(
                targeted("30", "30"), targeted("31", ""), targeted("", "29"), targeted()));
        assertEquals(Arrays.asList(true, false), Arrays.asList(targeted("", "", "F"), targeted("", "", "M")));
        // Region lists are comma-separated and may have a space after the comma; "Seoul" in
        // "Busan, Seoul" matches the profile's "Seoul Gangnam", while neither Busan nor Daegu
        // does.
        assertEquals(Arrays.asList(true, false), Arrays.asList(
                targeted("", "", "", "", "", "", "Busan, Seoul"), targeted("", "", "", "", "", "", "Busan,Daegu")));
    }

    @Test
    public void device_sdkVersionRangeAndCarrier() {
        // 1000 as both fourth and fifth field passes, while 1001 as the fourth or 999 as the fifth
        // fails, so the two act as lower and upper bounds around 1000.
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(
                targeted("", "", "", "1000", "1000"), targeted("", "", "", "1001"), targeted("", "", "", "", "999")));
        // "SKT,KT" passes because KT is one of its entries, while "LGU" names no carrier of this
        // device.
        assertEquals(Arrays.asList(true, false), Arrays.asList(
                targeted("", "", "", "", "", "SKT,KT"), targeted("", "", "", "", "", "LGU")));
    }

    @Test
    public void targetApp_isInstalledOrWithMinusNotInstalled() {
        List<Boolean> targeted = new ArrayList<>();
        for (String targetApp : new String[] {"com.example.chat", "-com.example.chat", "-com.example.absent",
                "com.example.absent", "com.example.absent,com.example.chat"}) {
            targeted.add(targeted("", "", "", "", "", "", "", targetApp));
        }
        // In loop order, an installed name passes and the same name after "-" fails. A missing
        // name after "-" passes, a missing name alone fails, and a list passes when any entry is
        // installed.
        assertEquals(Arrays.asList(true, false, true, false, true), targeted);
    }
}
