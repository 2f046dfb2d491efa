/*
 * Keeps the campaigns returned by the allocation API, keyed by campaign id, and tracks reward
 * state for the current slot. pull() throttles requests using the server's request_trigger and
 * registers the device through ApiCollection.init when it has no device id. allocation() then
 * filters campaigns by targeting, the tipu impression cap and click_url, merges them into the map,
 * drops the rest, preloads images and schedules repeating pulls through AlarmManager. get() passes
 * the map to CampaignRolling for page ordering. Impressions build up in mapImp until sendImp
 * reports them, and the persisted reward counter and participated set decide the reward getters.
 */
package com.zenvitec.buzzscreen.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CampaignPool {
	/**
	 * Existing entries are updated in place by addOrUpdate rather than replaced, so Campaign
	 * objects already handed out by get() stay the ones held here.
	 */
	private SparseArray<Campaign> campaignMap = new SparseArray<Campaign>();
	CampaignRolling rolling;
	
	/**
	 * Time of the last pull that got past the throttle; pull() compares it with
	 * settingsRequestTrigger.
	 */
	int timeStampLastRequest;
	Context context;
	/**
	 * Pending impression counts keyed by genImpKey, e.g. "12:300:" for a CPM campaign or "12::"
	 * otherwise; getImp joins them and clearImp empties them after a successful report.
	 */
	HashMap<String, Integer> mapImp = new HashMap<String, Integer>();

	/**
	 * Minimum gap between pulls; while it is 0, before any settings arrive, pull() never
	 * throttles.
	 */
	private int settingsRequestTrigger = 0;
	/**
	 * Period of the currently scheduled alarm; 0 means this instance has not scheduled one.
	 */
	private int settingsRequestPeriod = 0;
	/**
	 * Rewards stop in getLandingReward and getUnlockReward once autoRewardReceivedCounter reaches
	 * this value.
	 */
	private int settingsHourlyLimit = 10;
	/**
	 * Once the counter reaches this value, getBaseReward returns 0. It is optional in settings, so
	 * the previous value stays when base_hour_limit is absent.
	 */
	private int settingsBaseHourlyLimit = 1; 
	/**
	 * Rewards received in the current slot; restored in the constructor only when the stored slot
	 * matches the current one.
	 */
	int autoRewardReceivedCounter = 0;
	/**
	 * Ids of campaigns whose impression report already succeeded in this slot; they get no further
	 * landing or unlock reward.
	 */
	HashSet<Integer> participatedCampaigns =  new HashSet<Integer>(); 
	/**
	 * Shared by start, stop and the FLAG_NO_CREATE lookup so all of them address the same
	 * PendingIntent.
	 */
	private static int REQUEST_CODE_PERIODIC_PULL = 1010;
	/**
	 * Random offset in [0, factor*60) set by updateBasePointsTrigger on each hourly reset.
	 */
	int basePointsTrigger = 0;

	static final String TAG = "CampaignPool";
	
	public CampaignPool(Context context) {
		this.context = context;
		rolling = new CampaignRolling();
		
		int lastAutoReceivedSlot = CampaignPoolHelper.getLastAutoReceivedSlot();
		// A stored slot of 0 means nothing was saved, and a counter from another slot is ignored,
		// so the counter starts at 0 in both cases.
		if (lastAutoReceivedSlot > 0 && lastAutoReceivedSlot == Utils.getSlotTime(0)) {
			autoRewardReceivedCounter = CampaignPoolHelper.getAutoRewardReceivedCounter();
		}

		// Stored as "<slot>:<id>,<id>,...," (see addParticipatedCampaign); ids are loaded only
		// when that slot equals the current one.
		String participated = CampaignPoolHelper.getParticipatedCampaign();
		if (participated.length() > 0) {
			String[] splited = participated.split(":");
			if (splited[0].equals(Integer.toString(Utils.getSlotTime(0)))) {
				String[] participatedCams = splited[1].split(",");
				for (String cam : participatedCams) {
					// Skips empty tokens so parseInt never gets an empty string.
					if (cam.length() > 0)
						participatedCampaigns.add(Integer.parseInt(cam));
				}
			}
		}
	}
	private void addOrUpdate(Campaign campaign) {
		Campaign matchedCampaign = campaignMap.get(campaign.getId());
		if (matchedCampaign == null) {
			campaignMap.put(campaign.getId(), campaign);
		} else {
			matchedCampaign.update(campaign);
		}
	}
	/**
	 * Collects ids first and deletes them in a second pass, because deleting while walking keyAt
	 * indices would shift later entries and skip some.
	 */
	private void removeOldCampaigns(HashSet<Integer> newCampaignIdSet) {
		ArrayList<Integer> unusedCampaignIds = new ArrayList<Integer>();
		for (int i=0; i<campaignMap.size(); i++) {
			int key = campaignMap.keyAt(i);
			if (newCampaignIdSet.contains(key) == false) {
				unusedCampaignIds.add(key);
			}
		}
		for(Integer campaignId : unusedCampaignIds) {
			campaignMap.delete(campaignId);
		}
	}

	/**
	 * getInt and getString throw JSONException on a missing key, which ends allocation handling
	 * before any campaign is merged. Each ratio arrives as two integers joined by ":", e.g. "2:1".
	 * Fields assigned before a failing parse keep their new values.
	 */
	private void updateSettings(JSONObject settings) throws JSONException {
		settingsHourlyLimit = settings.getInt("hour_limit");
		settingsBaseHourlyLimit = settings.optInt("base_hour_limit", settingsBaseHourlyLimit);
		settingsRequestTrigger = settings.getInt("request_trigger");
		
		String[] settingsFirstDisplayRatio = settings.getString("first_display_ratio").split(":");
		String[] settingsPageDisplayRatio = settings.getString("page_display_ratio").split(":");
		rolling.setSettings(Integer.parseInt(settingsFirstDisplayRatio[0]), 
				Integer.parseInt(settingsFirstDisplayRatio[1]), 
				Integer.parseInt(settingsPageDisplayRatio[0]), 
				Integer.parseInt(settingsPageDisplayRatio[1]),
				settings.getInt("page_limit"));
	}
	
	/**
	 * Requests only when the map is empty, no trigger is set yet, or the trigger has elapsed.
	 * Example: last request at 1000 with trigger 600 means calls before 1600 return early.
	 */
	public void pull() {
		int currentTimeStamp = Utils.getCurrentTimestamp();
		if ((campaignMap.size() > 0) && (settingsRequestTrigger > 0)) {
			if (currentTimeStamp < timeStampLastRequest + settingsRequestTrigger) {
				return;
			}
		}

		// Set before the request is made, so a request that later fails still counts toward the
		// throttle.
		timeStampLastRequest = currentTimeStamp;
		
		int userDeviceId = BuzzScreen.getInstance().getUserProfile().getUserDeviceId();
		// A device id of 0 means the device is not registered yet. init runs first and allocation
		// follows only on its success; a failed init leaves the pool unchanged.
		if (userDeviceId == 0) {
			String adid = AdvertisingIdManager.getAdid();
			ApiCollection.init(context, adid, new ApiCollection.ResponseListener() {
				@Override
				public void onSuccess(JSONObject object) {
					allocation();
				}
				@Override
				public void onFailure(int statusCode) {

				}
			});
		} else {
			allocation();
		}
	}
	private void allocation() {
		ApiCollection.allocation(context, new ApiCollection.ResponseListener() {
			@Override
			public void onSuccess(JSONObject response) {
				long start = System.nanoTime();
				try {
					// An error payload leaves the current campaigns, settings and alarm untouched.
					if (response.has("error")) return;
					JSONObject settings = response.getJSONObject("settings");
					updateSettings(settings);

					JSONArray campaigns = response.getJSONArray("campaigns");
					HashSet<Integer> newCampaignIdSet = new HashSet<Integer>();
					ImpressionCap impCap = new ImpressionCap(context);
					Targeting targeting = new Targeting(context, BuzzScreen.getInstance().getUserProfile());
					
					for (int i=0; i<campaigns.length(); i++) {
						JSONObject jsonCampaign = campaigns.getJSONObject(i);
						if (targeting.isTargeted(jsonCampaign) == false) {
							Log.i(TAG, String.format("[allocation] targeting fail %d", jsonCampaign.getInt("id")));
							continue;
						}
						
						int imp = impCap.getImp(jsonCampaign.getInt("id"));
						int tipu = Utils.getValue(jsonCampaign, "tipu", 0);
						// A tipu of 0 means no cap; e.g. tipu 5 with 5 recorded impressions drops
						// the campaign.
						if (tipu > 0 && imp >= tipu) {
							Log.i(TAG, String.format("[allocation] impression exceed c_id:%d tipu:%d imp:%d", jsonCampaign.getInt("id"), tipu, imp));
							continue;
						}
						
						// optString returns "" for a missing key, so a missing URL and an empty
						// URL are both skipped.
						if (jsonCampaign.optString("click_url").equals("")) {
							Log.i(TAG, String.format("[allocation] empty click url %d", jsonCampaign.getInt("id")));
							continue;
						}
						
						Campaign campaign = Campaign.parseJSON(jsonCampaign);
						addOrUpdate(campaign);
						// Skipped campaigns never enter this set, so removeOldCampaigns also drops
						// any earlier copy of them from the map.
						newCampaignIdSet.add(campaign.getId());
					}
					impCap.updateAccessTime();
					removeOldCampaigns(newCampaignIdSet);
					preloadImages();
					startOrUpdatePeriodicPulling(settings.getInt("request_period"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				long interval = (System.nanoTime() - start) / 1000000;
				Log.d(TAG, "[allocation] response processing time : " + Long.toString(interval));
			}			
			@Override
			public void onFailure(int statusCode) {

			}
		});
	}
	/**
	 * Reschedules when the period changed. Otherwise FLAG_NO_CREATE only looks up an existing
	 * PendingIntent, and a null result means none exists, so the alarm is started again.
	 */
	private void startOrUpdatePeriodicPulling(int requestPeriod) {
		if (requestPeriod != settingsRequestPeriod) {
			Log.d(TAG, "[startPeriodicPulling] request period update");
			settingsRequestPeriod = requestPeriod;
			startPeriodicPulling();
		} else {
			if (requestPeriod > 0) {
				PendingIntent sender = PendingIntent.getBroadcast(context, REQUEST_CODE_PERIODIC_PULL, new Intent(context, DownloadAdReceiver.class), PendingIntent.FLAG_NO_CREATE);
				if (sender == null) {
					Log.d(TAG, "[startPeriodicPulling] restart");
					startPeriodicPulling();
				}
			}
		}
	}
	/**
	 * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so the previous alarm stops firing.
	 * Example: a period of 3600 first fires in one hour and then about every 3,600,000 ms; RTC
	 * alarms do not wake the device.
	 */
	private void startPeriodicPulling() {
		Log.d(TAG, "[PeriodicPulling] start");
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender = PendingIntent.getBroadcast(context, REQUEST_CODE_PERIODIC_PULL, new Intent(context, DownloadAdReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, settingsRequestPeriod);
		am.setInexactRepeating(AlarmManager.RTC, cal.getTimeInMillis(), settingsRequestPeriod * 1000, sender);
	}
	/**
	 * Cancelling the PendingIntent itself makes a later FLAG_NO_CREATE lookup in
	 * startOrUpdatePeriodicPulling return null, which triggers a restart.
	 */
	public void stopPeriodicPulling() {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender = PendingIntent.getBroadcast(context, REQUEST_CODE_PERIODIC_PULL, new Intent(context, DownloadAdReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		if (sender != null) {
			Log.d(TAG, "[PeriodicPulling] stop");
			am.cancel(sender);
			sender.cancel();
		}
	}
	public ArrayList<Campaign> get() {
		return rolling.get(campaignMap);
	}
	
	/**
	 * Hourly reset called from ChangeAdReceiver. The map goes to ImpressionCap.updateImpression
	 * before initImpCount resets each campaign's count. The reward counter is not reset here;
	 * initAutoRewardReceivedCounter does that.
	 */
	public void initHourly() {
		ImpressionCap.updateImpression(context, campaignMap);
		ImpressionCap.deleteOldImpression(context);
		initImpCount();
		clearParticipatedCampaigns();
		updateBasePointsTrigger();
	}

	/**
	 * The factor is in minutes; e.g. a factor of 5 gives a trigger in 0..299 seconds, and 0 gives
	 * 0.
	 */
	private void updateBasePointsTrigger(){
		int factor = BuzzScreen.getBasePointsSpreadingFactor();
		if (factor == 0) {
			basePointsTrigger = 0;
		} else {
			int seconds = factor * 60;
			basePointsTrigger = new Random().nextInt(seconds);
		}
	}
	
	public int getBasePointsTrigger() {
		return basePointsTrigger;
	}
	
	/**
	 * Persists the zero so a new CampaignPool in the same slot also starts from 0.
	 */
	public void initAutoRewardReceivedCounter() {
		autoRewardReceivedCounter = 0;
		CampaignPoolHelper.setAutoRewardReceivedCounter(autoRewardReceivedCounter);
	}

	public boolean isAutoRewardReceived() {
		return (autoRewardReceivedCounter != 0);
	}
	
	/**
	 * Example: with hour_limit 10, counters 0 through 9 still allow rewards.
	 */
	private boolean canReceiveImpReward(){
		return autoRewardReceivedCounter < settingsHourlyLimit;
	}
	
	private void initImpCount() {
		for (int i = 0; i < campaignMap.size(); i++) {
		    Campaign campaign = campaignMap.get(campaignMap.keyAt(i));
		    campaign.initImpCount();
		}
	}

	
	/**
	 * CPM keys include the unit price, so the same campaign at two prices is counted separately.
	 * The trailing colon lets getImp append the count directly, e.g. "12:300:4".
	 */
	private String genImpKey(Campaign campaign) {
		if (campaign.getType().equals(Campaign.TYPE_CPM)) {
			return String.format("%d:%d:", campaign.getId(), campaign.getUnitPrice());
		} else {
			return String.format("%d::", campaign.getId());
		}
	}
	/**
	 * Each impression URL is requested asynchronously, and its response is ignored.
	 */
	public void incrImp(Campaign campaign) {
		campaign.incrImp();
		for (String impUrl : campaign.getImpUrls()) {
			Log.i(TAG, "[IMP]" + impUrl);
			ApiClient.getAbsUrl(impUrl, null, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					
				}
			});
		}
			 
		String key = genImpKey(campaign);
		if (mapImp.containsKey(key)) {
			Integer imp = mapImp.get(key);
			imp++;
			mapImp.put(key, imp);
		} else {
			mapImp.put(key, 1);
		}
	}
	
	
	/**
	 * Example: {"12:300:":4, "7::":1} gives "12:300:4,7::1" in HashMap iteration order; an empty
	 * map gives "".
	 */
	private String getImp() {
		StringBuilder result = new StringBuilder();
		for (String key : mapImp.keySet()) {
			result.append(key);
			result.append(mapImp.get(key).toString());
			result.append(",");
		}
		return (result.length() > 0) ? result.substring(0, result.length()-1) : "";
	}
	
	/**
	 * Sends nothing when no impressions are pending or campaign is null. An action report uses
	 * click type "l" with reward 0; otherwise it uses "u" with the unlock reward computed now.
	 * Counts are cleared only on success, so a failed report leaves them to accumulate.
	 */
	public void sendImp(final Campaign campaign, boolean fromAction) {
		String imps = getImp();
		if (imps.length() == 0) {
			return;
		}
		
		if (campaign == null) {
			return;
		}
		
		int reward = 0;
		String clickType = "l";
		if (fromAction == false) {
			clickType = "u";
			reward = getUnlockReward(campaign);
		}

		final int campaignId = campaign.getId(); 
		ApiCollection.impression(campaign, imps, clickType, reward, new ApiCollection.ResponseListener() {
			@Override
			public void onSuccess(JSONObject response) {
				// Cleared before parsing, so a response without reward_received still discards the
				// counts it reported.
				clearImp();
				try {
					int rewardReceived = response.getInt("reward_received");
					Log.i(TAG, String.format("[impression]success %d", rewardReceived));
					// Both branches mark the campaign as participated, so either way it gets no
					// further reward in this slot; only a positive reward also raises the counter.
					if (rewardReceived > 0) {
						rewardReceived(campaignId);
					}
					else {
						participated(campaignId);
					}					
									
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode) {
				Log.i(TAG, "[impression]fail");
			}
		});
	}

	void rewardReceived(int campaignId) {
		participated(campaignId);
		autoRewardReceived();
	}

	private boolean isAutoRewardReceivedAll() {
		return (autoRewardReceivedCounter >= settingsBaseHourlyLimit);
	}

	/**
	 * Saves the slot together with the counter so the constructor restores the counter only within
	 * the same slot.
	 */
	public void autoRewardReceived() {
		autoRewardReceivedCounter++;
		CampaignPoolHelper.setAutoRewardReceivedCounter(autoRewardReceivedCounter);
		CampaignPoolHelper.setLastAutoReceivedSlot(Utils.getSlotTime(0));
	}

	/**
	 * Clears only memory; the stored string is replaced by the next add in a new slot.
	 */
	private void clearParticipatedCampaigns() {
		participatedCampaigns.clear();
	}
	public boolean isParticipated(int campaignId) {
		return participatedCampaigns.contains(campaignId);
	}
	
	/**
	 * Duplicates are ignored, so each id is persisted at most once per instance.
	 */
	public void participated(int campaignId) {
		if (participatedCampaigns.contains(campaignId) == false) {
			participatedCampaigns.add(campaignId);
			CampaignPoolHelper.addParticipatedCampaign(Utils.getSlotTime(0), Integer.toString(campaignId));
		}
	}
	
	private void clearImp() {
		mapImp.clear();
	}
	int getBaseReward(Campaign campaign) {
		if(isAutoRewardReceivedAll()) {
			return 0;
		}
		else {
			return campaign.getBaseReward();
		}
	}
	
	/**
	 * Example: landing 5 and base 2 give 7 while the counter is below both limits, and 5 once it
	 * reaches base_hour_limit but is still below hour_limit.
	 */
	int getLandingReward(Campaign campaign) {
		if (campaign == null)
			return 0;

		if (canReceiveImpReward() == false){
			return 0;
		}

		if (isParticipated(campaign.getId())) {
			return 0;
		}

		return campaign.getLandingReward() + getBaseReward(campaign);
	}

    /**
     * Same gates as getLandingReward, using the campaign's unlock reward instead.
     */
    int getUnlockReward(Campaign campaign) {
    	if (campaign == null) {
    		return 0;
    	}

    	if (canReceiveImpReward() == false){
			return 0;
		}

    	if (isParticipated(campaign.getId())) {
    		return 0;
    	}
    	
		return campaign.getUnlockReward() + getBaseReward(campaign);
    }
    
	/**
	 * Loads start in Campaign's natural sort order. Campaigns already marked cached, or found in
	 * the disk cache, are skipped. Otherwise loadImage runs asynchronously; a failed load only
	 * logs, so the next allocation tries again.
	 */
	private void preloadImages() {
		ArrayList<Campaign> campaignArray = new ArrayList<Campaign>(campaignMap.size());
		
		for (int i=0; i<campaignMap.size(); i++) {
			campaignArray.add(campaignMap.valueAt(i));
		}
		Collections.sort(campaignArray);
		
		for (final Campaign campaign : campaignArray) {
			if (campaign.isCached()) {
				continue;
			}

			if (DiskCacheUtils.findInCache(campaign.getImageUrl(), ImageLoader.getInstance().getDiskCache()) != null) {
				campaign.setCached(true);
				continue;
			}
			ImageLoader.getInstance().loadImage(campaign.getImageUrl(), new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					Log.d("preloadImagesFail",failReason.toString());
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					campaign.setCached(true);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					Log.d("preloadImagesCancelled",imageUri);
				}
			});
		}
	}
}
