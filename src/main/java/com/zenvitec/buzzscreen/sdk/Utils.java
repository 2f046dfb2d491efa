/*
 * Stateless helpers the SDK shares: epoch seconds and hour slots, SHA-1 hex digests, URL encoding,
 * JSON reads that treat null as missing, and network, device and package lookups through the given
 * Context.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

class Utils {
	static int getCurrentTimestamp() {
		// Epoch milliseconds are divided down to seconds and cast to int, which holds values up to
		// about 2.1 billion seconds.
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * Hours since the epoch, plus offset hours.
	 */
	static int getSlotTime(int offset) {
		// At timestamp 7200 with offset 0 the slot is 2. JobsTest checks that the landing URL's
		// slot parameter equals getSlotTime(0).
		return getCurrentTimestamp() / 3600 + offset;
	}

	/**
	 * Lowercase hex SHA-1 of the UTF-8 bytes.
	 */
	static String encryptString(String src) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(src.getBytes("UTF-8"));
			StringBuilder result = new StringBuilder();
			for (byte b : digest) {
				// %02x zero-pads each byte and prints negative bytes as unsigned, so 0x0f gives
				// "0f" and -1 gives "ff". The 20 digest bytes therefore yield 40 characters.
				result.append(String.format("%02x", b));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// SHA-1 and UTF-8 are both required on Java and Android platforms, so these checked
			// exceptions are only rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	static String urlEncode(String src) {
		// A null input becomes the empty string, so callers can build query strings without null
		// checks. Otherwise spaces encode as "+".
		if (src == null) {
			return "";
		}
		try {
			return URLEncoder.encode(src, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String getValue(JSONObject json, String key, String defaultValue) {
		// isNull is true for a missing key and for a JSON null, so {"slot":null} returns the
		// default. optString alone would return the text "null" for a JSON null.
		return json.isNull(key) ? defaultValue : json.optString(key, defaultValue);
	}

	static int getValue(JSONObject json, String key, int defaultValue) {
		// Applies the same null rule. optInt also falls back to the default when the value is not
		// numeric, and it truncates a double such as 2.9 to 2.
		return json.isNull(key) ? defaultValue : json.optInt(key, defaultValue);
	}

	static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network getActiveNetworkInfo returns null, which counts as not connected.
		return info != null && info.isConnected();
	}

	static String getDeviceName() {
		return Build.MODEL;
	}

	static String getCarrier(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = tm.getNetworkOperatorName();
		// A null operator name becomes the empty string.
		return carrier == null ? "" : carrier;
	}

	static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		return size;
	}

	static int getApplicationIconId(Context context) {
		return context.getApplicationInfo().icon;
	}

	static Intent getLaunchIntent(Context context) {
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	static String getApplicationLabel(Context context) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
