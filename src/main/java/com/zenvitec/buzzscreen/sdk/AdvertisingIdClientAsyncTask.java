/*
 * Looks up the Google advertising ID info off the main thread and hands the result to a listener
 * in onPostExecute, turning any lookup exception into a failure callback.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class AdvertisingIdClientAsyncTask extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {

    public interface TaskListener {
        void onSuccess(AdvertisingIdClient.Info adInfo);
        void onFail();
    }

    Context context;
    TaskListener listener;

    AdvertisingIdClientAsyncTask(Context context, TaskListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected AdvertisingIdClient.Info doInBackground(Void... params) {
        try {
            // Any exception from the lookup is printed and becomes a null result, which
            // onPostExecute reports as onFail.
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    @Override
    protected void onPostExecute(AdvertisingIdClient.Info adInfo) {
        if (listener != null) {
            if (adInfo == null) {
                listener.onFail();
            } else {
                listener.onSuccess(adInfo);
            }
        }
    }
}
