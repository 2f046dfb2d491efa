package com.zenvitec.buzzscreen.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Started by LandingHelper while the keyguard is locked: shows over the keyguard, asks to dismiss
 * it and finishes, so that the user's unlock (ACTION_USER_PRESENT) opens the landing URL.
 */
public class LandingHelperActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both flags must be set before the window is shown to take effect.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Finish on first focus, once shown over the keyguard, so the blank activity does not
			// stay on screen.
			finish();
		}
	}
}
