/*
 * On ACTION_PACKAGE_REPLACED for this app's own package, calls activateIfEnabled on BuzzScreen and
 * logs when it reports activation. Updates of other packages and other actions are ignored.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpdateReceiver extends BroadcastReceiver {
	static final String TAG = "UpdateReceiver";
	
	public UpdateReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive");
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
			String packageName = intent.getData().getSchemeSpecificPart();
			if(!packageName.equals(context.getPackageName())){
				return;
			}
			
			if(BuzzScreen.getInstance().activateIfEnabled()){
				Log.i(TAG, "activate BuzzScreen from update");
			}
		}
		
	}
}
