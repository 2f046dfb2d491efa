/*
 * Holds the SDK-wide state in a single instance created by init; getInstance throws until init has
 * run. That instance keeps the app key, the context, the locker activity class, the user profile,
 * the campaign pool and the landing helper. activate and deactivate persist the enabled flag and
 * start or stop LockerService. launch loads the advertising id asynchronously, calls the init API
 * and starts the service if the locker is enabled. getCheck joins device, user and campaign fields
 * into a colon-separated string and passes it to Utils.encryptString.
 */
package com.zenvitec.buzzscreen.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

public class BuzzScreen {
    final static String TAG = "BuzzScreen";
    final static int VERSION = 1000;

    /**
     * Replaced by each call to init; read through getInstance.
     */
    private static BuzzScreen buzzScreen = null;

    private Context context;
    private Class<?> lockerActivityClass;

    private UserProfile userProfile;

    private CampaignPool campaignPool;


    /**
     * Image resource for the empty state, passed through init.
     */
    int imageResourceOnEmpty = 0;

    private String appKey;
    LandingHelper landingHelper;

    /**
     * Static, so it applies to every instance; the setter restricts it to 0..30.
     */
    static int basePointsSpreadingFactor = 0;


    boolean useMultiProcess = false;


    private BuzzScreen(String appKey, Context context, Class<?> cls, int imageResource, boolean useMultiProcess) {
        this.appKey = appKey;
        this.context = context;
        this.lockerActivityClass = cls;
        this.imageResourceOnEmpty = imageResource;

        // Profile and pool are built before the image loader and the landing helper; the
        // multi-process flag is assigned last.
        userProfile = new UserProfile(context, useMultiProcess);
        campaignPool = new CampaignPool(context);

        initImageLoader();

        landingHelper = new LandingHelper(context);


        this.useMultiProcess = useMultiProcess;
    }

    private void loadAdidAndCallInit() {
        Log.d(TAG, "loadAdidAndCallInit");

        AdvertisingIdManager advertisingIdManager = new AdvertisingIdManager(context);
        // The callback runs once the id is loaded. The init API is called only when a nonzero user
        // device id exists and the enabled flag is stored as true. In multi-process mode the id is
        // then forwarded to the other processes.
        advertisingIdManager.loadInfo(new AdvertisingIdManager.AdidListener() {
            @Override
            public void onLoaded(String adid) {
                Log.d(TAG, String.format("adid:%s", adid));

                int userDeviceId = BuzzScreen.getInstance().getUserProfile().getUserDeviceId();

                if (userDeviceId != 0 && PreferenceHelper.getBoolean("enabled", false)) {
                    callInit(adid);

                    if (useMultiProcess) {
                        MultipleProcessesSender.send(context, "adid", adid);
                    }
                }
            }
        });
    }

    private void callInit(String adid) {
        ApiCollection.init(context, adid, new ApiCollection.ResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(int statusCode) {
            }
        });
    }

    Class<?> getLockerActivityClass() {
        return lockerActivityClass;
    }

    CampaignPool getCampaignPool() {
        return campaignPool;
    }

    private void initImageLoader() {
        // Images are cached on disk only, capped at 200 files. RGB_565 stores 2 bytes per pixel
        // instead of 4 for ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .diskCacheFileCount(200)
                .threadPriority(6)
                .build();

        ImageLoader.getInstance().init(config);
    }

    int getImageResourceOnEmpty() {
        return imageResourceOnEmpty;
    }

    String getAppKey() {
        return appKey;
    }

    /**
     * Reports whether the locker is enabled and starts LockerService only if it is not already
     * running.
     */
    boolean activateIfEnabled() {
        if (PreferenceHelper.getBoolean("enabled", false)) {
            if (!isActivated()) {
                context.startService(new Intent(context, LockerService.class));
            }

            return true;
        }

        return false;
    }

    boolean isActivated() {
        final String serviceName = LockerService.class.getName();

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches both the package name and the class name, so a same-named service in another
        // package does not count.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if (service.service.getPackageName().equals(context.getPackageName())) {
                if (service.service.getClassName().equals(serviceName)) {
                    return true;
                }
            }
        }

        return false;
    }

    String getCheck(Campaign campaign, int reward, int baseReward) {
        int slot = Utils.getSlotTime(0);
        // Joins device id, advertising id, user id and app key with the campaign's id, type, name,
        // owner and media flag, then the slot, reward and base reward, under a fixed "buz" prefix.
        String checkSrc = String.format("buz:%d:%s:%s:%s:%d:%s:%s:%s:%s:%d:%d:%d",
                getUserProfile().getUserDeviceId(),
                AdvertisingIdManager.getAdid(),
                getUserProfile().getUserId(),
                BuzzScreen.getInstance().getAppKey(),

                campaign.getId(),
                campaign.getType(),
                campaign.getName(),
                campaign.getOwnerIdByString(),
                campaign.getIsMediaByString(),
                slot, reward, baseReward
        );

        String check = Utils.encryptString(checkSrc);

        Log.d("Check", String.format("%s %s", checkSrc, check));

        return check;
    }

    String getCheck(String clickUrl, int reward, int baseReward) {
        // Same layout as the campaign-based variant, but the identity fields come from the URL's
        // query parameters. A missing parameter is formatted by %s as the text "null".
        Uri uri = Uri.parse(clickUrl);

        String device_id = uri.getQueryParameter("device_id");
        String ifa = uri.getQueryParameter("ifa");
        String unit_device_token = uri.getQueryParameter("unit_device_token");
        String unit_id = uri.getQueryParameter("unit_id");

        String campaign_id = uri.getQueryParameter("campaign_id");
        String campaign_type = uri.getQueryParameter("campaign_type");
        String campaign_name = uri.getQueryParameter("campaign_name");
        String campaign_owner_id = uri.getQueryParameter("campaign_owner_id");
        String campaign_is_media = uri.getQueryParameter("campaign_is_media");

        // The slot is read at call time, so a check made in one slot carries that slot's value.
        int slot = Utils.getSlotTime(0);

        String checkSrc = String.format("buz:%s:%s:%s:%s:%s:%s:%s:%s:%s:%d:%d:%d",
                device_id,
                ifa,
                unit_device_token,
                unit_id,

                campaign_id,
                campaign_type,
                campaign_name,
                campaign_owner_id,
                campaign_is_media,

                slot, reward, baseReward
        );

        String check = Utils.encryptString(checkSrc);

        Log.d("Check", String.format("%s %s", checkSrc, check));

        return check;
    }

    void landing(String url) {
        landingHelper.landing(url);
    }


    void showLocker(boolean needUpdate) {
        Class<?> cls = getLockerActivityClass();

        if (cls != null) {
            Intent intent = new Intent(context, cls);

            // NEW_TASK is needed because the activity is started from a context that is not an
            // activity; onNewIntent in the locker reads need_update.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("need_update", needUpdate);

            context.startActivity(intent);
        }

        // Unregisters the landing helper's unlock receiver even when no activity class is set.
        landingHelper.unregisterReceiverUnlock();
    }

    public static void init(String appKey, Context context, Class<?> cls, int imageResourceOnEmpty, boolean useMultiProcess) {
        // PreferenceHelper is set up first, so the instance and later calls can read the stored
        // enabled flag.
        PreferenceHelper.init(context, "BuzzScreen", useMultiProcess);

        buzzScreen = new BuzzScreen(appKey, context, cls, imageResourceOnEmpty, useMultiProcess);
    }

    public static BuzzScreen getInstance() {
        if (buzzScreen != null) {
            return buzzScreen;
        }

        throw new RuntimeException("BuzzScreen class not correctly initialized. Please call BuzzScreen.init in the Application class onCreate.");
    }

    public static void setBasePointsSpreadingFactor(int dispersionRate) {
        // For example, 30 is accepted and 31 or -1 throw.
        if (dispersionRate < 0 || dispersionRate > 30) {
            throw new IllegalArgumentException("factor not in range [0..30]: " + dispersionRate);
        }

        basePointsSpreadingFactor = dispersionRate;

        Log.i(TAG, String.format("spreading factor is %d", dispersionRate));
    }

    static int getBasePointsSpreadingFactor() {
        return basePointsSpreadingFactor;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void activate() {
        // The flag is persisted first, so activateIfEnabled and loadAdidAndCallInit see it on
        // later launches.
        PreferenceHelper.putBoolean("enabled", true);

        if (useMultiProcess) {
            MultipleProcessesSender.send(context, "enabled", true);
        }

        if (!isActivated()) {
            context.startService(new Intent(context, LockerService.class));
        }

        Log.i(TAG, "activated");
    }

    public void deactivate() {
        PreferenceHelper.putBoolean("enabled", false);

        if (useMultiProcess) {
            MultipleProcessesSender.send(context, "enabled", false);
        }

        if (isActivated()) {
            context.stopService(new Intent(context, LockerService.class));
        }

        Log.i(TAG, "deactivated");
    }

    public void launch() {
        // The advertising id loads asynchronously, so activateIfEnabled runs without waiting for
        // the init call.
        loadAdidAndCallInit();

        activateIfEnabled();
    }
}
