/*
 * Wraps one static SharedPreferences chosen by init, which every getter and setter reads, so any
 * call before init hits a null field and throws NullPointerException. Setters use apply(), which
 * updates memory at once and writes to disk in the background.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.content.SharedPreferences;

class PreferenceHelper {
	private static SharedPreferences preferences;

	@SuppressWarnings("deprecation")
	static void init(Context context, String name, boolean useMultiProcess) {
		preferences = context.getSharedPreferences(name,
				useMultiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
	}

	static boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	static void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	static String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	static void putString(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	static int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	static void putInt(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}
}
