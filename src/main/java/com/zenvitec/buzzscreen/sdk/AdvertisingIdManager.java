/*
 * Supplies an advertising ID string, caching it in preferences and refreshing it through
 * AdvertisingIdClientAsyncTask at most once per PERIOD. When the lookup fails, throws or returns
 * an empty ID, a fallback from generateTempId is stored as the adid instead. getAdid reads the
 * cached value synchronously.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

class AdvertisingIdManager {
    static final String TAG = "AdvertisingIdManager";
    static final int PERIOD = 24 * 60 * 60;
    static final String PREFIX_TEMP_ID = "bifa";

    Context context = null;

    interface AdidListener {
        void onLoaded(String adid);
    }

    public AdvertisingIdManager(Context context) {
        this.context = context;
    }

    public void loadInfo(final AdidListener listener) {
        int currentTimeStamp = Utils.getCurrentTimestamp();

        String adid = PreferenceHelper.getString("adid", "");

        int adidLastRequestTime = PreferenceHelper.getInt("adid_last_request_time", 0);
        // The cache is used only when both hold: the last request is newer than PERIOD and an ID
        // is stored. For example, last request 1000 and now 50000 gives 50000 < 87400, so the
        // stored ID returns without a lookup.
        if (currentTimeStamp < adidLastRequestTime + PERIOD && !adid.equals("")) {
            // loaded less than day ago
            listener.onLoaded(adid);
        } else {
            // The request time is saved before the lookup starts, so a failed lookup still blocks
            // another attempt for PERIOD while the fallback is served.
            PreferenceHelper.putInt("adid_last_request_time", currentTimeStamp);
            AdvertisingIdClientAsyncTask task = new AdvertisingIdClientAsyncTask(context, new AdvertisingIdClientAsyncTask.TaskListener() {
                @Override
                public void onSuccess(AdvertisingIdClient.Info adInfo) {
                    try {
                        String id = adInfo.getId();
                        if (!id.equals("")) {
                            PreferenceHelper.putString("adid", id);
                            listener.onLoaded(id);
                        } else {
                            String tempId = generateTempId();
                            PreferenceHelper.putString("adid", tempId);
                            listener.onLoaded(tempId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        String tempId = generateTempId();
                        PreferenceHelper.putString("adid", tempId);
                        listener.onLoaded(tempId);
                    }
                }

                @Override
                public void onFail() {
                    String tempId = generateTempId();
                    PreferenceHelper.putString("adid", tempId);
                    listener.onLoaded(tempId);
                }

            });
            task.execute();
        }
    }

    public static String generateTempId() {
        String adidTemp = PreferenceHelper.getString("adid_temp", "");
        if (!adidTemp.equals("")) {
            return adidTemp;
        } else {
            // The fallback is the prefix plus a random UUID, saved under its own key so later
            // failures reuse the same value.
            String tempId = PREFIX_TEMP_ID + UUID.randomUUID().toString();
            PreferenceHelper.putString("adid_temp", tempId);
            return tempId;
        }
    }

    public static String getAdid() {
        // generateTempId runs eagerly as the default argument, so this can create and store a
        // fallback even when an adid is already cached.
        return PreferenceHelper.getString("adid", generateTempId());
    }
}
