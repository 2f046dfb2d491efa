/*
 * Holds one campaign built from server JSON: its reward values, schedule window, allowed hours,
 * impression cap and display placement. parseJSON builds an instance. update copies a newer
 * instance's fields into this one. canDisplayNow combines the time window, the in-memory
 * impression count and the hour-of-day set to decide whether the campaign may show. The point
 * getters ask the campaign pool of the BuzzScreen singleton, so that singleton must be set up
 * before they are called. compareTo sorts campaigns by firstDisplayPriority.
 */
package com.zenvitec.buzzscreen.sdk;

import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Campaign implements Comparable<Campaign> {
	
    static final String TYPE_AD = "A";
    static final String TYPE_ACTION_REWARD = "B";
    static final String TYPE_CAST = "C";
    static final String TYPE_EVENT = "E";
    static final String TYPE_CPI_TIME = "F";
    static final String TYPE_FREE_AD = "G";
    static final String TYPE_AD_FOR_EVENT = "H";
    static final String TYPE_CPM = "I";
    static final String TYPE_CPC = "J";
    static final String TYPE_ADNETWORK = "N";

    /**
     * These are the values of the server's display_type field, and the constructor maps them to
     * the two placement flags.
     */
    private static final String DISPLAY_TYPE_ALL = "A";
    private static final String DISPLAY_TYPE_FIRST = "F";
    private static final String DISPLAY_TYPE_ROLLING = "R";

    private int id;
    private String name;
    private boolean isAd;
    private String type;
    private int unitPrice;
    private int landingReward;

    private int unlockReward;
    
    private int actionReward;

    private int baseReward;
    private boolean canDisplayOnFirst;
    private boolean canDisplayOnRolling;

    private int firstDisplayWeight;
    private int firstDisplayPriority;
    /**
     * Unix seconds, compared inclusively in canDisplayNow against the current time divided by
     * 1000.
     */
    private int startedAt;
    private int endedAt;
    /**
     * Hours of the day (0 to 23) in which the campaign may show, parsed from the comma-separated
     * slot string.
     */
    private HashSet<Integer> slotPriority = new HashSet<Integer>();

    /**
     * Per-unit impression limit checked against impCount. A missing ipu parses to 0, which makes
     * canDisplayNow reject the campaign at once.
     */
    private int ipu;
    private int tipu; // DEFAULT 0

    /**
     * Counted in memory only: update leaves it untouched and initImpCount resets it.
     */
    private int impCount = 0;
    private String imageUrl;
    private String clkUrl;

    private ArrayList<String> impUrls;

    private Map<String, String> extra;

    private boolean cached = false;

    private int ownerId;
    private boolean isMedia;

    private String redirectUrl;
    
    private String payload;

    Campaign(int id, String name, boolean isAd, String type, int unitPrice, int landingReward,
             int unlockReward, int actionReward, int baseReward, int firstDisplayWeight,
             int firstDisplayPriority, int startedAt, int endedAt, String slotPriority, int ipu,
             int tipu, String imageUrl, String displayType, String clkUrl,
             ArrayList<String> impUrls, Map<String, String> extra, int ownerId, boolean isMedia,
             String redirectUrl, String payload) {
        this.id = id;
        this.name = name;
        this.isAd = isAd;
        this.type = type;
        this.unitPrice = unitPrice;
        this.landingReward = landingReward;

        this.unlockReward = unlockReward;
        this.actionReward = actionReward;

        this.baseReward = baseReward;
        this.firstDisplayWeight = firstDisplayWeight;
        this.firstDisplayPriority = firstDisplayPriority;
        this.startedAt = startedAt;
        this.endedAt = endedAt;

        // slot initialize
        String[] slotArray = slotPriority.split(",");
        for (String slot : slotArray) {
            if (slot.length() > 0) {
                this.slotPriority.add(Integer.parseInt(slot));
            }
        }

        this.ipu = ipu;
        this.tipu = tipu;
        this.imageUrl = imageUrl;

        // A value other than A, F or R leaves both flags false, so the campaign is eligible for
        // neither placement. getDefaultCampaign passes "" and gets exactly this.
        if (displayType.equals(DISPLAY_TYPE_ALL)) {
            canDisplayOnFirst = true;
            canDisplayOnRolling = true;
        } else if (displayType.equals(DISPLAY_TYPE_FIRST)) {
            canDisplayOnFirst = true;
            canDisplayOnRolling = false;
        } else if (displayType.equals(DISPLAY_TYPE_ROLLING)) {
            canDisplayOnFirst = false;
            canDisplayOnRolling = true;
        }

        this.clkUrl = clkUrl;
        this.impUrls = impUrls;
        this.extra = extra;
        this.ownerId = ownerId;
        this.isMedia = isMedia;
        this.redirectUrl = redirectUrl;
        this.payload = payload;
    }

    /**
     * Fields read with get* are required and throw JSONException when absent or of the wrong type.
     * Fields read with opt* fall back to 0, false or an empty string.
     */
    static Campaign parseJSON(JSONObject jsonCampaign) throws JSONException {

        ArrayList<String> impUrls = new ArrayList<String>();
        // impression_urls is optional, and each element is stored via optString, so a non-string
        // entry is kept as its string form.
        if (jsonCampaign.has("impression_urls")) {
            JSONArray arImpUrls = jsonCampaign.getJSONArray("impression_urls");
            for (int j = 0; j < arImpUrls.length(); j++) {
                impUrls.add(arImpUrls.optString(j));
            }
        }

        String image = jsonCampaign.getString("image");
        // On API 14 and up, support_webp replaces every ".jpg" in the URL, so ".../a.jpg" becomes
        // ".../a.webp".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (jsonCampaign.optBoolean("support_webp")) {
                image = image.replace(".jpg", ".webp");
            }
        }

        // extra is required, and each value is turned into a string with optString, so numbers or
        // nested objects are stored as text.
        JSONObject jsonExtra = jsonCampaign.getJSONObject("extra");
        Map<String, String> extra = new HashMap<String, String>();

        Iterator<String> iter = jsonExtra.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = jsonExtra.optString(key);
            extra.put(key, value);
        }

        return new Campaign(
                jsonCampaign.getInt("id"),
                jsonCampaign.getString("name"),
                jsonCampaign.getBoolean("is_ad"),
                jsonCampaign.getString("type"),
                jsonCampaign.getInt("unit_price"),
                jsonCampaign.getInt("landing_reward"),
                jsonCampaign.getInt("unlock_reward"),
                jsonCampaign.getInt("action_reward"),
                jsonCampaign.getInt("base_reward"),
                jsonCampaign.getInt("first_display_weight"),
                jsonCampaign.getInt("first_display_priority"),
                jsonCampaign.getInt("started_at"),
                jsonCampaign.getInt("ended_at"),
                Utils.getValue(jsonCampaign, "slot", ""),
                jsonCampaign.optInt("ipu"),
                jsonCampaign.optInt("tipu"),
                image,
                jsonCampaign.getString("display_type"),
                jsonCampaign.optString("click_url"),
                impUrls,
                extra,
                jsonCampaign.optInt("owner_id"),
                jsonCampaign.optBoolean("is_media", false),
                jsonCampaign.optString("redirect_url"),
                jsonCampaign.optString("payload"));
    }

    /**
     * Its image "default" makes CampaignFragment show the configured empty image. With startedAt
     * and endedAt both 0, ipu 0 and display type "", canDisplayNow rejects it and neither
     * placement flag is set.
     */
    static Campaign getDefaultCampaign() {
        return new Campaign(0, "0", true, "0", 0, 0, 0, 0, 0, 0, 0, 0, 0, "0", 0, 0, "default",
                "", "", new ArrayList<String>(), new HashMap<String, String>(), 0, false,
                "", "");
    }

    /**
     * Keeps this instance's id, impCount and cached. slotPriority, impUrls and extra are shared
     * with the other instance by reference rather than copied.
     */
    void update(Campaign campaign) {
        name = campaign.name;
        isAd = campaign.isAd;
        type = campaign.type;
        unitPrice = campaign.unitPrice;
        landingReward = campaign.landingReward;
        unlockReward = campaign.unlockReward;
        actionReward = campaign.actionReward;
        baseReward = campaign.baseReward;
        firstDisplayWeight = campaign.firstDisplayWeight;
        firstDisplayPriority = campaign.firstDisplayPriority;
        canDisplayOnFirst = campaign.canDisplayOnFirst;
        canDisplayOnRolling = campaign.canDisplayOnRolling;
        startedAt = campaign.startedAt;
        endedAt = campaign.endedAt;
        slotPriority = campaign.slotPriority;
        ipu = campaign.ipu;
        tipu = campaign.tipu;
        imageUrl = campaign.imageUrl;
        clkUrl = campaign.clkUrl;
        impUrls = campaign.impUrls;
        extra = campaign.extra;
        ownerId = campaign.ownerId;
        isMedia = campaign.isMedia;
        redirectUrl = campaign.redirectUrl;
        payload = campaign.payload;
    }

    void incrImp() {
        impCount += 1;
    }

    /**
     * Checks run in order: time window, then impression cap, then hour slot. Example: with
     * startedAt 1000, endedAt 2000, ipu 3 and slots {9}, a call at second 1500, during hour 9 in
     * the Calendar's time zone, with impCount 2 returns true. After one more incrImp it returns
     * false until initImpCount runs.
     */
    boolean canDisplayNow(Calendar now) {
        int timestamp = (int) (now.getTimeInMillis() / 1000);
        if (timestamp < startedAt || timestamp > endedAt) {
            return false;
        }

        if (impCount >= ipu) {
            return false;
        }

        if (!slotPriority.contains(now.get(Calendar.HOUR_OF_DAY))) {
            return false;
        }

        return true;
    }

    void initImpCount() {
        impCount = 0;
    }

    int getImpCount() {
        return impCount;
    }

    String getType() {
        return type;
    }

    int getUnitPrice() {
        return unitPrice;
    }

    int getLandingReward() {
        return landingReward;
    }

    int getUnlockReward() {
        return unlockReward;
    }

    int getBaseReward() {
        return baseReward;
    }

    /**
     * getBaseReward returns the raw server value, while this asks the campaign pool to compute it.
     */
    int getCalculatedBaseReward() {
        return BuzzScreen.getInstance().getCampaignPool().getBaseReward(this);
    }

    int getFirstDisplayWeight() {
        return firstDisplayWeight;
    }

    int getFirstDisplayPriority() {
        return firstDisplayPriority;
    }

    String getImageUrl() {
        return imageUrl;
    }

    boolean canDisplayOnFirst() {
        return canDisplayOnFirst;
    }

    boolean canDisplayOnRolling() {
        return canDisplayOnRolling;
    }

    /**
     * Looks only at tipu, and a missing tipu parses to 0 and reports the campaign as uncapped.
     */
    boolean isImpressionCapped() {
        if (tipu > 0) {
            return true;
        } else {
            return false;
        }
    }

    ArrayList<String> getImpUrls() {
        return impUrls;
    }

    String getClickUrl() {
        return clkUrl;
    }

    /**
     * Zero, which is the value when owner_id is missing, and negative ids both give an empty
     * string.
     */
    String getOwnerIdByString() {
        if (ownerId > 0) {
            return Integer.toString(ownerId);
        } else {
            return "";
        }
    }

    /**
     * Serialises the string map as a JSON object, for example {"k":"v"}.
     */
    String getExtraByJsonString() {
        return (new JSONObject(extra)).toString();
    }

    boolean isCached() {
        return cached;
    }

    void setCached(boolean cached) {
        this.cached = cached;
    }

    String getIsMediaByString() {
        return isMedia ? "1" : "0";
    }

    String getRedirectUrl() {
        return redirectUrl;
    }

    String getPayload() {
        return payload;
    }

    /**
     * Sorts ascending, so priority 1 comes before 5 (1 - 5 = -4).
     */
    @Override
    public int compareTo(Campaign another) {
        return this.firstDisplayPriority - another.firstDisplayPriority;
    }

    @Override
    public String toString() {
        if (extra.isEmpty()) {
            return String.format("%s(%d)", name, id);
        } else {
            return String.format("%s(%d) extra:%s", name, id, extra.toString());
        }
    }

    /**
     * Returns the name of the campaign
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the landing reward points of the campaign
     */
    public int getLandingPoints() {
        // The value comes from the campaign pool rather than the stored landingReward.
        return BuzzScreen.getInstance().getCampaignPool().getLandingReward(this);
    }

    /**
     * Returns the unlock reward points of the campaign
     */
    public int getUnlockPoints() {
        return BuzzScreen.getInstance().getCampaignPool().getUnlockReward(this);
    }

    /**
     * Returns the extra value for the given key
     */
    public String getExtra(String key) {
        // Returns null when the key is absent.
        return extra.get(key);
    }

    /**
     * Returns the campaign id
     */

    public int getId() {
        return id;
    }

    /**
     * Returns true if the unit is for advertisement, or false otherwise
     */
    public boolean isAd() {
        return isAd;
    }
}
