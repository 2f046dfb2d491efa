/*
 * Responds to a broadcast by asking the shared campaign pool to pull, but only while BuzzScreen
 * reports itself activated.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DownloadAdReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("DownloadAdReceiver", "called!!");
		if (BuzzScreen.getInstance().isActivated()) {
			BuzzScreen.getInstance().getCampaignPool().pull();
		}
	}

}
