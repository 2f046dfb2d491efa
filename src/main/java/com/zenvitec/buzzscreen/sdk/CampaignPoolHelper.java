/*
 * Static accessors for pool state kept in PreferenceHelper: the slot of the last reward, the
 * reward counter, and the participated list, stored as one string "<slot>:<id>,<id>,...,".
 */
package com.zenvitec.buzzscreen.sdk;

class CampaignPoolHelper {
	public static int getLastAutoReceivedSlot(){
		return PreferenceHelper.getInt("last_auto_received_slot", 0);
	}
	public static void setLastAutoReceivedSlot(int slot){
		PreferenceHelper.putInt("last_auto_received_slot", slot);
	}


	public static int getAutoRewardReceivedCounter(){
		return PreferenceHelper.getInt("auto_reward_received_counter", 0);
	}
	public static void setAutoRewardReceivedCounter(int counter){
		PreferenceHelper.putInt("auto_reward_received_counter", counter);
	}
	
	public static String getParticipatedCampaign(){
        return PreferenceHelper.getString("participated_campaign", ""); 
	}
	/**
	 * Appends when the stored slot matches and otherwise starts over. Example: stored "5:3,", then
	 * adding id 8 in slot 5 gives "5:3,8,", while slot 6 gives "6:8,".
	 */
	public static void addParticipatedCampaign(int slot, String campaignId){
		String participated = getParticipatedCampaign();
		if (participated.length() > 0 && Integer.parseInt(participated.split(":")[0]) == slot){
			PreferenceHelper.putString("participated_campaign", participated + campaignId + ",");
		}
		else {
			PreferenceHelper.putString("participated_campaign", String.format("%d:%s,", slot, campaignId));
		}
	}
}
