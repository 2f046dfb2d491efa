/*
 * Lists the preference key names used with PreferenceHelper and can log each stored value at info
 * level. printAll reads every key with a typed getter. An unset key falls back to false, an empty
 * string or 0, so the log cannot tell an unset key from one that stores that same value.
 */
package com.zenvitec.buzzscreen.sdk;

import android.util.Log;

class PrefKey {
	final static String TAG = "PrefKey";
	
	final static String ENABLED = "enabled";
	final static String USER_ID = "user_id";
	final static String USER_GENDER = "user_gender";
	final static String USER_BIRTH_YEAR = "user_birth_year";
	final static String USER_REGION = "user_region";
	final static String USER_DEVICE_ID = "user_device_id";
	final static String LAST_AUTO_RECEIVED_SLOT = "last_auto_received_slot";
	final static String AUTO_REWARD_RECEIVED_COUNTER = "auto_reward_received_counter";
	final static String PARTICIPATED_CAMPAIGN = "participated_campaign";
	final static String ADID_LAST_REQUEST_TIME = "adid_last_request_time";
	final static String ADID = "adid";
	final static String ADID_TEMP = "adid_temp";
	
	
	/**
	 * Format specifiers follow the getter types. Int reads such as USER_DEVICE_ID and
	 * ADID_LAST_REQUEST_TIME use %d. Strings, and the boolean after Boolean.toString, use %s.
	 */
	static void printAll(){
		Log.i(TAG, String.format("%s %s", ENABLED, Boolean.toString(PreferenceHelper.getBoolean(ENABLED, false))));
		Log.i(TAG, String.format("%s %s", USER_ID, PreferenceHelper.getString(USER_ID, "")));
		Log.i(TAG, String.format("%s %s", USER_GENDER, PreferenceHelper.getString(USER_GENDER, "")));
		Log.i(TAG, String.format("%s %d", USER_BIRTH_YEAR, PreferenceHelper.getInt(USER_BIRTH_YEAR, 0)));
		Log.i(TAG, String.format("%s %s", USER_REGION, PreferenceHelper.getString(USER_REGION, "")));
		Log.i(TAG, String.format("%s %d", USER_DEVICE_ID, PreferenceHelper.getInt(USER_DEVICE_ID, 0)));
		Log.i(TAG, String.format("%s %d", LAST_AUTO_RECEIVED_SLOT, PreferenceHelper.getInt(LAST_AUTO_RECEIVED_SLOT, 0)));
		Log.i(TAG, String.format("%s %d", AUTO_REWARD_RECEIVED_COUNTER, PreferenceHelper.getInt(AUTO_REWARD_RECEIVED_COUNTER, 0)));
		Log.i(TAG, String.format("%s %s", PARTICIPATED_CAMPAIGN, PreferenceHelper.getString(PARTICIPATED_CAMPAIGN, "")));
		Log.i(TAG, String.format("%s %d", ADID_LAST_REQUEST_TIME, PreferenceHelper.getInt(ADID_LAST_REQUEST_TIME, 0)));
		Log.i(TAG, String.format("%s %s", ADID, PreferenceHelper.getString(ADID, "")));
		Log.i(TAG, String.format("%s %s", ADID_TEMP, PreferenceHelper.getString(ADID_TEMP, "")));

		
	}

}
