/*
 * Builds and posts the SDK's allocation, init, click and impression requests through ApiClient,
 * each carrying the SDK version, app key, user token and advertising ID. Every request reports
 * back through a ResponseListener, with both failure overloads of the JSON handler mapped to
 * onFailure with the HTTP status. The device ID that init's success handler stores in the user
 * profile is what allocation, click and impression later send as device_id. init takes its
 * advertising ID as an argument, while the others read the cached one from
 * AdvertisingIdManager.getAdid.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class ApiCollection {
    static final String TAG = "ApiCollection";

    /**
     * onSuccess receives the parsed JSON body; onFailure receives the status code the handler
     * reported.
     */
    interface ResponseListener {
        void onSuccess(JSONObject response);
        void onFailure(int statusCode);
    }

    // Allocation
    static void allocation(final Context context, final ResponseListener listener) {
        UserProfile userProfile = BuzzScreen.getInstance().getUserProfile();

        RequestParams params = new RequestParams();
        params.put("sdk_version", BuzzScreen.VERSION);
        params.put("unit_id", BuzzScreen.getInstance().getAppKey());
        params.put("unit_device_token", userProfile.getUserId());
        params.put("device_id", userProfile.getUserDeviceId());
        params.put("ifa", AdvertisingIdManager.getAdid());
        params.put("device_name", Utils.getDeviceName());
        params.put("year_of_birth", userProfile.getBirthYear());
        params.put("sex", userProfile.getGender());
        params.put("carrier", Utils.getCarrier(context));
        params.put("region", userProfile.getRegion());

        Log.d(TAG, "[allocation] request params:" + params.toString());
        // Both onFailure overloads are overridden because the handler uses the String one for
        // non-JSON error bodies and the JSONObject one for JSON error bodies, so every failure
        // reaches the listener.
        ApiClient.post("allocation/", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listener.onFailure(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                listener.onFailure(statusCode);
            }
        });
    }

    static void init(final Context context, final String adid, final ResponseListener listener) {
        Point pt = Utils.getScreenSize(context);

        RequestParams params = new RequestParams();
        params.put("sdk_version", BuzzScreen.VERSION);
        params.put("unit_id", BuzzScreen.getInstance().getAppKey());
        params.put("unit_device_token", BuzzScreen.getInstance().getUserProfile().getUserId());
        params.put("ifa", adid);
        params.put("device_name", Utils.getDeviceName());
        // Width and height are joined with an x, so Point(1080, 1920) becomes "1080x1920".
        params.put("resolution", String.format("%dx%d", pt.x, pt.y));

        Log.d(TAG, "[init] request params:" + params.toString());
        ApiClient.post("init/", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The body must hold device.id as an int; if either is missing, the
                    // JSONException turns this successful response into onFailure with its success
                    // status code, and the profile is left unchanged.
                    int deviceId = response.getJSONObject("device").getInt("id");
                    Log.d(TAG, "[init] device id:" + Integer.toString(deviceId));
                    // The device ID is stored before the listener is called, so listener code
                    // already sees it in the profile.
                    BuzzScreen.getInstance().getUserProfile().setUserDeviceId(deviceId);
                    listener.onSuccess(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(statusCode);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listener.onFailure(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                listener.onFailure(statusCode);
            }

        });

    }

    // Click
    static void click(final Campaign campaign, final int reward, final ResponseListener listener) {
        UserProfile userProfile = BuzzScreen.getInstance().getUserProfile();

        RequestParams params = new RequestParams();
        params.put("sdk_version", BuzzScreen.VERSION);
        params.put("unit_id", BuzzScreen.getInstance().getAppKey());
        params.put("unit_device_token", userProfile.getUserId());
        params.put("device_id", userProfile.getUserDeviceId());
        params.put("ifa", AdvertisingIdManager.getAdid());

        // Computed once so base_reward and check use the same number.
        int baseReward = campaign.getCalculatedBaseReward();

        params.put("reward", reward);

        params.put("campaign_id", campaign.getId());
        params.put("campaign_type", campaign.getType());
        params.put("campaign_name", campaign.getName());
        params.put("campaign_owner_id", campaign.getOwnerIdByString());
        params.put("campaign_is_media", campaign.getIsMediaByString());
        params.put("campaign_extra", campaign.getExtraByJsonString());
        params.put("campaign_redirect_url", campaign.getRedirectUrl());
        params.put("campaign_payload", campaign.getPayload());

        // Utils.getSlotTime(0) is sent as a decimal string.
        params.put("slot", Integer.toString(Utils.getSlotTime(0)));

        params.put("base_reward", baseReward);

        // check is computed from the same campaign, reward and baseReward placed in the params
        // above, so changing how either value is sent means changing what this receives too.
        params.put("check", BuzzScreen.getInstance().getCheck(campaign, reward, baseReward));

        Log.d(TAG, "[click] request params:" + params.toString());
        ApiClient.post("click/", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listener.onFailure(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                listener.onFailure(statusCode);
            }
        });
    }

    // Impression
    static void impression(Campaign campaign, String imps, String clickType, int reward, final ResponseListener listener) {
        UserProfile userProfile = BuzzScreen.getInstance().getUserProfile();

        RequestParams params = new RequestParams();
        params.put("sdk_version", BuzzScreen.VERSION);
        params.put("unit_id", BuzzScreen.getInstance().getAppKey());
        params.put("unit_device_token", userProfile.getUserId());
        params.put("device_id", userProfile.getUserDeviceId());
        params.put("ifa", AdvertisingIdManager.getAdid());

        int baseReward = campaign.getCalculatedBaseReward();

        params.put("reward", reward);

        params.put("click_campaign_id", campaign.getId());
        params.put("click_campaign_type", campaign.getType());
        params.put("click_campaign_name", campaign.getName());
        params.put("click_campaign_owner_id", campaign.getOwnerIdByString());
        params.put("click_campaign_is_media", campaign.getIsMediaByString());
        params.put("click_campaign_extra", campaign.getExtraByJsonString());
        params.put("click_campaign_payload", campaign.getPayload());

        params.put("slot", Integer.toString(Utils.getSlotTime(0)));

        params.put("base_reward", baseReward);

        params.put("imps", imps);
        params.put("click_type", clickType);

        // As in click, check uses the same reward and baseReward sent above.
        params.put("check", BuzzScreen.getInstance().getCheck(campaign, reward, baseReward));

        Log.d(TAG, "[impression] request params:" + params.toString());
        ApiClient.post("impression/", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listener.onFailure(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                listener.onFailure(statusCode);
            }
        });
    }
}
