/*
 * Packs one key/value pair into an explicit broadcast to MultipleProcessesReceiver, which writes
 * it with PreferenceHelper. The value goes into an extra named by the key itself. A key must
 * therefore differ from the KEY and TYPE extra names, or it would overwrite them.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.content.Intent;

class MultipleProcessesSender {
	/**
	 * These are the extra names MultipleProcessesReceiver reads. The TYPE_* values select which
	 * typed getter and PreferenceHelper setter it uses.
	 */
	static final String KEY = "key";
	static final String TYPE = "type";
	static final String TYPE_STRING = "string";
	static final String TYPE_INT = "int";
	static final String TYPE_BOOL = "bool";
	
	static void send(Context context, String key, String val) {
		Intent intent = new Intent(context, MultipleProcessesReceiver.class);
		intent.putExtra(KEY, key);
		intent.putExtra(TYPE, TYPE_STRING);
		intent.putExtra(key, val);
		context.sendBroadcast(intent);
	}

	static void send(Context context, String key, int val) {
		Intent intent = new Intent(context, MultipleProcessesReceiver.class);
		intent.putExtra(KEY, key);
		intent.putExtra(TYPE, TYPE_INT);
		intent.putExtra(key, val);
		context.sendBroadcast(intent);
	}

	static void send(Context context, String key, boolean val) {
		Intent intent = new Intent(context, MultipleProcessesReceiver.class);
		intent.putExtra(KEY, key);
		intent.putExtra(TYPE, TYPE_BOOL);
		intent.putExtra(key, val);
		context.sendBroadcast(intent);
	}
}
