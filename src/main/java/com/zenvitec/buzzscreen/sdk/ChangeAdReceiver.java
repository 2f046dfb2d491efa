/*
 * On broadcast, runs the pool's hourly reset, then sends ACTION_CHANGE_LOCK_SCREEN so receivers of
 * that action act after the reset.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ChangeAdReceiver extends BroadcastReceiver {
	public static String ACTION_CHANGE_LOCK_SCREEN = "com.zenvitec.buzzscreen.action.ACTION_CHANGE_LOCK_SCREEN";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("ChangeAdReceiver","called!!");
		BuzzScreen.getInstance().getCampaignPool().initHourly();
		
		Intent i = new Intent(ChangeAdReceiver.ACTION_CHANGE_LOCK_SCREEN);
		context.sendBroadcast(i); 
	}
}
