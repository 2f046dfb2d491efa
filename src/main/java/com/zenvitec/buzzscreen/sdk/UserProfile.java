/*
 * Stores a user's ID, gender, birth year, region and a device ID as key-value preferences through
 * PreferenceHelper, and reads them back with the same defaults. Each public setter normalises its
 * input and then calls putString or putInt. Those write the value locally and, when the
 * multi-process flag given at construction is set, also pass the same key and value to
 * MultipleProcessesSender. The device ID setter and all getters are package-private.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;

public class UserProfile {
    private static final String TAG = "UserProfile";

    public static final String USER_GENDER_MALE = "M";
    public static final String USER_GENDER_FEMALE = "F";

    private static final String DEFAULT_USER_ID = "";
    private static final String DEFAULT_GENDER = "";
    private static final int DEFAULT_BIRTH_YEAR = 0;
    private static final String DEFAULT_REGION = "";

    private Context context;
    /**
     * When true, every write is also sent, with the stored context, to MultipleProcessesSender.
     */
    private boolean useMultiProcess = false;

    public UserProfile(Context context, boolean useMultiProcess) {
        this.context = context;
        this.useMultiProcess = useMultiProcess;
    }

    public void setUserId(String userId) {
        // Null or whitespace-only IDs are stored as the empty default; other values keep their
        // spaces, so " abc " is stored as " abc ".
        if (userId == null || userId.trim().equals("")) {
            userId = DEFAULT_USER_ID;
        }
        putString("user_id", userId);
    }

    public void setGender(String gender) {
        if (gender == null || gender.trim().equals("")) {
            gender = DEFAULT_GENDER;
        }
        putString("user_gender", gender);
    }

    public void setBirthYear(int birthYear) {
        // Zero or negative years become 0, so setBirthYear(-5) stores the same value getBirthYear
        // returns when nothing was ever written.
        if (birthYear <= 0) {
            birthYear = DEFAULT_BIRTH_YEAR;
        }
        putInt("user_birth_year", birthYear);
    }

    public void setRegion(String region) {
        if (region == null || region.trim().equals("")) {
            region = DEFAULT_REGION;
        }
        putString("user_region", region);
    }

    void setUserDeviceId(int userDeviceId) {
        putInt("user_device_id", userDeviceId);
    }

    private void putInt(String key, int val) {
        // The local write comes before the forward, so this process's getters see the new value
        // whatever the sender does.
        PreferenceHelper.putInt(key, val);

        if (useMultiProcess) {
            MultipleProcessesSender.send(context, key, val);
        }
    }

    private void putString(String key, String val) {
        PreferenceHelper.putString(key, val);

        if (useMultiProcess) {
            MultipleProcessesSender.send(context, key, val);
        }
    }

    String getUserId() {
        return PreferenceHelper.getString("user_id", DEFAULT_USER_ID);
    }

    String getGender() {
        return PreferenceHelper.getString("user_gender", DEFAULT_GENDER);
    }

    int getBirthYear() {
        return PreferenceHelper.getInt("user_birth_year", DEFAULT_BIRTH_YEAR);
    }

    String getRegion() {
        return PreferenceHelper.getString("user_region", DEFAULT_REGION);
    }

    int getUserDeviceId() {
        return PreferenceHelper.getInt("user_device_id", 0);
    }
}
