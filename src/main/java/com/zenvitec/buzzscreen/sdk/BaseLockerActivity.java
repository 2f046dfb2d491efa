/*
 * Runs an abstract lock-screen activity that shows campaigns as pages of a vertical pager and
 * reports impressions, clicks and point changes. onCreate sets the lock-screen window flags, hooks
 * the clock to onTimeUpdated and registers a receiver for campaign-change broadcasts. onPostCreate
 * then builds the pager and loads the first campaign list. Reloads requested while the screen is
 * visible are only flagged in needUpdate and applied later in onPause or onNewIntent. Subclasses
 * draw the current campaign in onCurrentCampaignUpdated and end the locker through landing or
 * unlock.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseLockerActivity extends FragmentActivity {
    private static final String TAG = "BaseLockerActivity";

    /**
     * Backing list of the pager adapter; updateCampaigns always leaves at least one element, so
     * index 0 is valid.
     */
    private ArrayList<Campaign> campaigns = new ArrayList<>();
    private VerticalViewPagerWrapper pager;
    private FragmentStatePagerAdapter pagerAdapter;
    private Campaign currentCampaign;
    private int currentCampaignPosition;
    private OnTrackingListener trackingListener;
    private OnScrollListener scrollListener;
    /**
     * Last state reported by onPageScrollStateChanged; onTouchUp reads it to tell a drag from a
     * plain tap.
     */
    private int currentScrollState = ViewPager.SCROLL_STATE_IDLE;

    /**
     * True when the list holds only the default placeholder campaign; impression is then skipped.
     */
    private boolean isEmpty = false;
    private BroadcastReceiver receiver;
    /**
     * A reload request held back while the locker is visible, because swapping pages under the
     * user's finger would disrupt them.
     */
    private boolean needUpdate = false;
    /**
     * Set by finishLocker so that onPause does not reload campaigns on an activity that is
     * finishing.
     */
    private boolean isUnlocking = false;
    /**
     * True between onResume and onPause; decides whether a reload runs now or is deferred.
     */
    private boolean isShowing = false;

    /**
     * Id of the campaign last counted as an impression; impression compares against it to avoid
     * counting the same campaign twice in a row.
     */
    private int lastImpressionCampaignId = 0;
    /**
     * Landing and unlock points of the current campaign as they were last reported to the
     * subclass; impression compares against them to detect changed points.
     */
    private int lastLandingPoints = 0;
    private int lastUnlockPoints = 0;

    private boolean enableCampaigns = true;

    private View previousPageIndicator;
    private View nextPageIndicator;

    /**
     * Delivers time ticks to onTimeUpdated; it is resumed in onResume and paused in onPause, so
     * ticks arrive only while the activity is in the foreground.
     */
    LockerClock lockerClock = new LockerClock();

    public BaseLockerActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lets the window appear over the keyguard and dismiss it; the flags and the no-title
        // feature are set before super.onCreate, so they precede any content the subclass adds.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);


        lockerClock.setOnTimeChangeListener(new LockerClock.OnTimeChangeListener() {
            @Override
            public void onTimeChanged(Calendar cal) {
                onTimeUpdated(cal);
            }
        });

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If the locker is on screen, only mark it for a later reload; otherwise reload
                // right away.
                if (intent.getAction().equals(ChangeAdReceiver.ACTION_CHANGE_LOCK_SCREEN)) {
                    if (isShowing) {
                        needUpdate = true;
                    } else {
                        Log.i(TAG, "updateCampaigns receiver called");
                        updateCampaigns();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(ChangeAdReceiver.ACTION_CHANGE_LOCK_SCREEN);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The pager and adapter must exist before updateCampaigns, which calls
        // notifyDataSetChanged and pager.post. Running in onPostCreate means the subclass content
        // is already in place, so the pager can be inserted beneath it.
        initPager();

        updateCampaigns();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The extra is set by BuzzScreen.showLocker. If the locker is visible, the flag stays set
        // and onPause applies it.
        needUpdate = intent.getBooleanExtra("need_update", false);

        if (needUpdate && !isShowing) {
            needUpdate = false;
            updateCampaigns();
        }
    }

    protected void onResume() {
        super.onResume();
        lockerClock.resume();

        // Counts an impression only while the display is on, so a resume with the screen off
        // records nothing.
        if (isScreenOn()) {
            impression();
        }
        isShowing = true;

        initBasePoints();
    }

    /**
     * Refreshes the shown points once per hourly slot. It continues only if the pool reports the
     * automatic reward as received and the last rewarded slot differs from the current slot. It
     * also needs the seconds past the hour to exceed the pool's trigger. For example, with
     * timestamp 7265 the remainder is 7265 % 3600 = 65, so a trigger of 60 resets the counter and
     * re-reports the points, while a trigger of 65 does nothing yet.
     */
    private void initBasePoints() {
        // 조건
        // 1) 정각 보상을 사용하도록 설정한 상태이다.
        // 2) 현재 정각 시각과 비교한 최초정각 보상을 받지 않았다.
        // 3) 정각보상을 받아야 하는 시간(정시 trigger 시간보다 이후)이다.
        if (BuzzScreen.getInstance().getCampaignPool().isAutoRewardReceived() == false) {
            return;
        }

        if (CampaignPoolHelper.getLastAutoReceivedSlot() == Utils.getSlotTime(0)) {
            return;
        }

        int currentTimeStamp = Utils.getCurrentTimestamp();

        int remainder = currentTimeStamp % 3600;
        int trigger = BuzzScreen.getInstance().getCampaignPool().getBasePointsTrigger();

        if (remainder > trigger) {
            BuzzScreen.getInstance().getCampaignPool().initAutoRewardReceivedCounter();

            updateCurrentCampaignPoints();
        }
    }

    @Override
    protected void onPause() {
        isShowing = false;

        // Applies a reload deferred while the locker was visible, except when finishLocker is
        // closing it.
        if (needUpdate && !isUnlocking) {
            needUpdate = false;
            updateCampaigns();
        }

        // Pauses the clock before super.onPause so no ticks reach the subclass after it leaves the
        // foreground.
        lockerClock.pause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // optional : disable back key handling
    }

    private void updateCampaigns() {
        Log.i(TAG, "updateCampaigns");

        // When campaigns are disabled, the cleared list stays empty and falls through to the
        // placeholder.
        campaigns.clear();

        if (enableCampaigns) {
            campaigns = BuzzScreen.getInstance().getCampaignPool().get();
        }

        // With no campaigns, a single default campaign fills the pager and isEmpty suppresses
        // impressions.
        if (campaigns.size() == 0) {
            campaigns.add(Campaign.getDefaultCampaign());

            isEmpty = true;
        } else {
            isEmpty = false;
        }

        // The current campaign and position are reset to the first page to match setCurrentItem(0)
        // below.
        updateCurrentCampaign(campaigns.get(0));
        currentCampaignPosition = 0;

        // Because getItemPosition returns POSITION_NONE, every page fragment is rebuilt from the
        // new list.
        pagerAdapter.notifyDataSetChanged();

        // The move to page 0 is posted so that it runs after the pager has processed the data
        // change.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(0);
            }
        });
    }

    private void initPager() {
        pager = new VerticalViewPagerWrapper(this);
        pager.setId(R.id.bs_pager);
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The current campaign and position must change before impression, which reads
                // currentCampaign.
                updateCurrentCampaign(campaigns.get(position));
                currentCampaignPosition = position;
                impression();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // On reaching idle the indicators are hidden; the new state is stored afterwards
                // for onTouchUp.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    onScrollSettled();
                }

                currentScrollState = state;
            }
        });

        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onTouchDown();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        onTouchUp();
                        break;
                }
                // Returns false so that the pager still receives the event and can page.
                return false;
            }
        });

        pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Each page gets only the campaign image URL and a flag marking the first page.
                return CampaignFragment.newInstance(
                        campaigns.get(position).getImageUrl(),
                        position == 0);
            }

            @Override
            public int getCount() {
                return campaigns.size();
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes every existing fragment count as stale on
                // notifyDataSetChanged, so a reloaded list never shows old pages.
                return POSITION_NONE;
            }
        };

        pager.setAdapter(pagerAdapter);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        // Index 0 places the pager behind the views the subclass added, such as the clock and the
        // indicators.
        getRootView().addView(pager, 0, layoutParams);
    }

    private ViewGroup getRootView() {
        return (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
    }

    private boolean isScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * Counts the current campaign once. A repeat of the same id is not counted again. If its
     * points differ from the stored snapshot, the subclass is notified again, but the snapshot
     * itself is not updated here. A new id records the impression in the pool and informs the
     * tracking listener.
     */
    private void impression() {
        if (isEmpty) {
            return;
        }

        if (lastImpressionCampaignId == currentCampaign.getId()) {
            Log.d(TAG, String.format("duplicated impression : %d", currentCampaign.getId()));

            if (lastLandingPoints != currentCampaign.getLandingPoints() ||
                    lastUnlockPoints != currentCampaign.getUnlockPoints()) {
                onCurrentCampaignUpdated(currentCampaign);
            }

            return;
        }

        lastImpressionCampaignId = currentCampaign.getId();

        BuzzScreen.getInstance().getCampaignPool().incrImp(currentCampaign);

        Log.i(TAG, String.format("onImpression %s", currentCampaign.getName()));

        if (trackingListener != null) {
            trackingListener.onImpression(currentCampaign);
        }
    }

    private void click() {
        Log.i(TAG, String.format("onClick %s", currentCampaign.getName()));

        if (trackingListener != null) {
            trackingListener.onClick(currentCampaign);
        }
    }

    /**
     * Stores the campaign and snapshots its points before notifying, so that impression can later
     * detect point changes.
     */
    private void updateCurrentCampaign(Campaign campaign) {
        currentCampaign = campaign;

        lastLandingPoints = currentCampaign.getLandingPoints();
        lastUnlockPoints = currentCampaign.getUnlockPoints();

        onCurrentCampaignUpdated(currentCampaign);
    }

    /**
     * Same as updateCurrentCampaign but keeps the campaign; used after the hourly counter reset
     * changes the points.
     */
    private void updateCurrentCampaignPoints() {
        lastLandingPoints = currentCampaign.getLandingPoints();
        lastUnlockPoints = currentCampaign.getUnlockPoints();

        onCurrentCampaignUpdated(currentCampaign);
    }

    /**
     * Builds the click URL by replacing placeholders with the current slot, landing points, base
     * reward, encoded extras and payload. The check value is computed from the raw URL before
     * substitution. The steps then run in order: open the landing page, mark the reward if it is
     * positive, report the click, pull fresh campaigns and optionally unlock.
     */
    private void landingDirectly(boolean withUnlock) {
        // create click url
        int landingPoint = currentCampaign.getLandingPoints();
        int baseReward = currentCampaign.getCalculatedBaseReward();

        String rawClickUrl = currentCampaign.getClickUrl().trim();

        String clickUrl = rawClickUrl.
                replace("__slot__", Integer.toString(Utils.getSlotTime(0))).
                replace("__reward__", Integer.toString(landingPoint)).
                replace("__base_reward__", Integer.toString(baseReward)).
                replace("__check__", BuzzScreen.getInstance().getCheck(rawClickUrl, landingPoint, baseReward)).
                replace("__campaign_extra__", Utils.urlEncode(currentCampaign.getExtraByJsonString())).
                replace("__campaign_payload__", Utils.urlEncode(currentCampaign.getPayload()));

        Log.i(TAG, String.format("[click]d url:%s", clickUrl));

        // show landing page
        BuzzScreen.getInstance().landing(clickUrl);

        // landing-only case: mark rewarded
        if (landingPoint > 0) {
            BuzzScreen.getInstance().getCampaignPool().rewardReceived(currentCampaign.getId());
        }

        // tracking
        click();

        // try pull new campaign data
        BuzzScreen.getInstance().getCampaignPool().pull();

        // unlock
        if (withUnlock) {
            finishLocker();
        }
    }

    /**
     * isUnlocking is set before finish() so that the onPause triggered by finishing skips the
     * deferred reload.
     */
    private void finishLocker() {
        isUnlocking = true;
        finish();
    }

    private void onTouchDown() {
        if (hasPreviousPage()) {
            setVisiblePreviousPageIndicator(true);
        }
        if (hasNextPage()) {
            setVisibleNextPageIndicator(true);
        }
        if (scrollListener != null) {
            scrollListener.onTouchDown();
        }
    }

    private void onTouchUp() {
        // If the pager is still moving, the indicators stay visible; onScrollSettled hides them
        // once it stops.
        boolean isDragging = currentScrollState != ViewPager.SCROLL_STATE_IDLE;

        if (!isDragging) {
            setVisiblePreviousPageIndicator(false);
            setVisibleNextPageIndicator(false);
        }
        if (scrollListener != null) {
            scrollListener.onTouchUp(isDragging);
        }
    }

    private void onScrollSettled() {
        setVisiblePreviousPageIndicator(false);
        setVisibleNextPageIndicator(false);
        if (scrollListener != null) {
            scrollListener.onSettled();
        }
    }

    private void setVisiblePreviousPageIndicator(boolean isVisible) {
        // The indicators are optional; without setPageIndicators these calls do nothing.
        if (previousPageIndicator == null) {
            return;
        }
        if (isVisible) {
            previousPageIndicator.setVisibility(View.VISIBLE);
        } else {
            previousPageIndicator.setVisibility(View.GONE);
        }
    }

    private void setVisibleNextPageIndicator(boolean isVisible) {
        if (nextPageIndicator == null) {
            return;
        }
        if (isVisible) {
            nextPageIndicator.setVisibility(View.VISIBLE);
        } else {
            nextPageIndicator.setVisibility(View.GONE);
        }
    }

    protected interface OnTrackingListener {
        void onImpression(Campaign campaign);
        void onClick(Campaign campaign);
    }

    protected interface OnScrollListener {
        void onTouchDown();
        void onTouchUp(boolean isDragging);
        void onSettled();
    }

    private interface LandingResponseListener {
        void onStart();
        void onSuccess();
        void onFailure(int status);
    }

    protected abstract void onCurrentCampaignUpdated(Campaign currentCampaign);
    protected abstract void onTimeUpdated(Calendar cal);

    //--------------------------------------------------------------------------------//
    // protected methods
    //--------------------------------------------------------------------------------//
    protected void setPageIndicators(View previous, View next) {
        // Both views are dereferenced, so neither may be null; they stay hidden until a touch
        // shows them.
        previousPageIndicator = previous;
        nextPageIndicator = next;

        previousPageIndicator.setVisibility(View.GONE);
        nextPageIndicator.setVisibility(View.GONE);
    }

    protected boolean hasNextPage() {
        // For 3 campaigns, positions 0 and 1 have a next page and position 2 does not.
        return currentCampaignPosition < campaigns.size() - 1;
    }

    protected boolean hasPreviousPage() {
        return currentCampaignPosition > 0;
    }

    protected void enableCampaigns(boolean enable) {
        // Takes effect at the next updateCampaigns, not on the pages already shown.
        enableCampaigns = enable;
    }

    protected void unlock() {
        // do saving imp before pulling!!

        BuzzScreen.getInstance().getCampaignPool().sendImp(currentCampaign, false);

        // try pull new campaign data
        BuzzScreen.getInstance().getCampaignPool().pull();

        // Closes the locker after the impression is sent and a campaign pull is started.
        finishLocker();
    }

    private void landing(boolean withUnlock,
                         final LandingResponseListener listener) {
        if (isEmpty) {
            unlock();
            return;
        }

        if (listener != null) {
            listener.onStart();
        }

        // direct landing if the campaign has its own click url
        if (currentCampaign.getClickUrl().length() > 0) {
            if (Utils.isNetworkConnected(BaseLockerActivity.this)) {
                landingDirectly(withUnlock);

                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onFailure(ApiErrorCode.NETWORK);
                }
            }

            return;
        }

        // campaign api landing
        final int reward = currentCampaign.getLandingPoints();
        final int campaignId = currentCampaign.getId();

        ApiCollection.click(
                currentCampaign,
                reward,
                new ApiCollection.ResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            int code = response.getInt("code");

                            if (code == 200) {
                                String rawClickUrl = response.getString("click_url");

                                Log.i(TAG, String.format("[click]url:%s", rawClickUrl));

                                // send imp as landed
                                BuzzScreen.getInstance().getCampaignPool().sendImp(currentCampaign, true);

                                // landing-only case: mark rewarded
                                if (reward > 0) {
                                    BuzzScreen.getInstance().getCampaignPool().rewardReceived(campaignId);
                                }

                                // show landing page
                                BuzzScreen.getInstance().landing(rawClickUrl);

                                // tracking
                                click();

                                if (listener != null) {
                                    listener.onSuccess();
                                }

                                // try pull new campaign data
                                BuzzScreen.getInstance().getCampaignPool().pull();

                                if (withUnlock) {
                                    finishLocker();
                                }
                            } else {
                                if (listener != null) {
                                    Log.i(TAG, String.format("[click]not allowed:%d", code));

                                    listener.onFailure(code);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (listener != null) {
                                Log.e(TAG, "[click]json exception");

                                listener.onFailure(ApiErrorCode.UNKNOWN);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode) {
                        if (listener != null) {
                            Log.e(TAG, "[click]server error");

                            if (statusCode == 0) {
                                listener.onFailure(ApiErrorCode.NETWORK);
                            } else {
                                listener.onFailure(ApiErrorCode.UNKNOWN);
                            }
                        }
                    }
                }
        );
    }

    protected void landing(boolean withUnlock) {
        // Delegates to landingDirectly, so the campaign's click URL is used as is, after
        // placeholder substitution.
        landingDirectly(withUnlock);
    }

    protected void landing() {
        // Unlocks after landing only when the current campaign is an ad.
        landing(currentCampaign.isAd());
    }

    protected Campaign getCurrentCampaign() {
        return currentCampaign;
    }

    protected void setOnTrackingListener(OnTrackingListener onTrackingListener) {
        this.trackingListener = onTrackingListener;
    }

    protected void setOnScrollListener(OnScrollListener onScrollListener) {
        this.scrollListener = onScrollListener;
    }
}
