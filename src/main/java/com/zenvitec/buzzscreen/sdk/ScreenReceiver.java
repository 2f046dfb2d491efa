package com.zenvitec.buzzscreen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class ScreenReceiver extends BroadcastReceiver {
	static final String TAG = "ScreenReceiver";
	/**
	 * Set from the call state on every broadcast; an unlisted state keeps the previous value.
	 */
	boolean canReceiveOff = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		/*
		 * 전화 상태를 확인하여, 통화 중이거나 전화가 오는 중에는
		 * 화면이 꺼져도 잠금 화면을 띄우지 않는다.
		 */

		TelephonyManager tpManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int state = tpManager.getCallState();

		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE: // 통화 or 통신 상태가 아닐 때.

			canReceiveOff = true;
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK: // take up call
			canReceiveOff = false;
			break;
		case TelephonyManager.CALL_STATE_RINGING: // 전화 온 상태
			canReceiveOff = false;
			break;
		}

		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			Log.i(TAG, "screen turned off");

			if (canReceiveOff) {
				// Only screen-off shows the locker; other actions just refresh canReceiveOff.
				BuzzScreen.getInstance().showLocker(true);
			}
		}
	}

}
