/*
 * Writes one preference value carried in a broadcast from MultipleProcessesSender. The KEY extra
 * names both the preference and the extra holding the value, and TYPE selects string, int or bool
 * handling. A broadcast missing either extra, or with any other type, changes nothing.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MultipleProcessesReceiver extends BroadcastReceiver {
	public MultipleProcessesReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String key = intent.getStringExtra(MultipleProcessesSender.KEY);
		if (key == null) {
			return;
		}
		String type = intent.getStringExtra(MultipleProcessesSender.TYPE);
		if (type == null) {
			return;
		}
		if (type.equals(MultipleProcessesSender.TYPE_STRING)) {
			String value = intent.getStringExtra(key);
			if (value != null) {
				PreferenceHelper.putString(key, value);
				Log.d("MultiProcessReceiver", String.format("received:%s", value));
			}
		} else if (type.equals(MultipleProcessesSender.TYPE_INT)) {
			// A missing int or bool extra is stored as 0 or false, whereas a null string is
			// skipped.
			int value = intent.getIntExtra(key, 0);
			PreferenceHelper.putInt(key, value);
			Log.d("MultiProcessReceiver", String.format("received:%d", value));
		} else if (type.equals(MultipleProcessesSender.TYPE_BOOL)) {
			boolean value = intent.getBooleanExtra(key, false);
			PreferenceHelper.putBoolean(key, value);
			Log.d("MultiProcessReceiver", String.format("received:%b", value));
		}

	}
}
