/*
 * Opens a URL with an ACTION_VIEW intent, but holds it back while the keyguard is up. When the
 * screen is locked, it registers an ACTION_USER_PRESENT receiver that reads the URL from a field
 * and starts LandingHelperActivity. After the user unlocks, that receiver opens the stored URL.
 * openUrl unregisters the receiver before launching anything.
 */
package com.zenvitec.buzzscreen.sdk;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

class LandingHelper {
	private static final String TAG = "LandingHelper";
	Context context;
	String url;

	BroadcastReceiver receiverUnlock = null;

	public LandingHelper(Context context) {
		super();
		this.context = context;
	}

	public void landing(String url) {
		this.url = url;
		
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		boolean isLocked = keyguardManager.inKeyguardRestrictedInputMode();
		if (!isLocked) {
			openUrl(url);
		} else {
			Log.d(TAG, "isLocked");

			// Re-registering resets the receiver. Because it reads the url field, a later landing
			// call replaces the URL that opens on unlock.
			unregisterReceiverUnlock();
			registerReceiverUnlock();
			
			Intent intent = new Intent(context, LandingHelperActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			
		}
	}

	private void openHome() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	private void registerReceiverUnlock() {
		if (receiverUnlock != null) {
			return;
		}
		receiverUnlock = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
					Log.d(TAG, "receiverUnlock");
					openUrl(url);
				}
			}
		};

		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		context.registerReceiver(receiverUnlock, filter);
	}

	/**
	 * Package-visible, so other code in the package can cancel a pending unlock landing. An
	 * IllegalArgumentException from an already-unregistered receiver is only logged, and the field
	 * is cleared either way.
	 */
	void unregisterReceiverUnlock() {
		if (receiverUnlock != null) {
			try {
				context.unregisterReceiver(receiverUnlock);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			receiverUnlock = null;
		}
	}

	private void openUrl(String url) {
		if (url == null || url.equals("")) {
			Log.e(TAG, "invalid url");
			return;
		}
		// Unregistering here means the unlock receiver fires at most once. It also drops a pending
		// receiver when a URL is opened directly.
		unregisterReceiverUnlock();
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
