/*
 * Orders campaigns for display. get() keeps those that canDisplayNow, picks a first campaign by
 * priority and weight, then fills positions up to pageLimit with ads and contents in the page
 * ratio. The first pick also limits ad and content streaks through recentCampaignType, which
 * persists across calls. Until setSettings supplies a pageLimit, it stays 0 and get() returns only
 * the first campaign.
 */
package com.zenvitec.buzzscreen.sdk;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

class CampaignRolling {
	private static int RECENT_CAMPAIGN_TYPE_LIMIT = 10;
	
	private int firstDisplayRatioAd, firstDisplayRatioContent, 
		pageDisplayRatioAd, pageDisplayRatioContent, 
		pageLimit, setSize = 1;
	/**
	 * True for an ad first pick and false for content, oldest first, capped at
	 * RECENT_CAMPAIGN_TYPE_LIMIT.
	 */
	ArrayList<Boolean> recentCampaignType = new ArrayList<Boolean>();
	
	boolean initialized = false;
	
	public CampaignRolling() {
		initialized = true;
	}
	
	public void setSettings(int firstAdRatio, int firstContentRatio, 
			int pageAdRatio, int pageContentRatio, int limit) {
		
		this.firstDisplayRatioAd = firstAdRatio;
		this.firstDisplayRatioContent = firstContentRatio;
		this.pageDisplayRatioAd = pageAdRatio;
		this.pageDisplayRatioContent = pageContentRatio;
		this.pageLimit = limit;
		// Length of one repeating ad/content pattern used by get().
		this.setSize = pageAdRatio + pageContentRatio;
		
		initialized = true;
	}

	public ArrayList<Campaign> get(SparseArray<Campaign> pool) {
		
		ArrayList<Campaign> result = new ArrayList<Campaign>();
		
		if (pool == null || pool.size() == 0 || initialized == false) {
			Log.d("CampaignRolling","pool is empty");
			
			return result;
		}
		
		ArrayList<Campaign> targetedPool = new ArrayList<Campaign>();
		Calendar cal = Calendar.getInstance();
		Campaign campaign;
		
		for (int i = 0; i < pool.size(); i++) {
			campaign = pool.get(pool.keyAt(i));
			if (campaign.canDisplayNow(cal)) {
				targetedPool.add(campaign);
			}
		}
		
		if (targetedPool.size() == 0) {
			Log.d("CampaignRolling","targeted pool is empty");
			
			return result;
		}
		
		Collections.shuffle(targetedPool);
			
		Campaign first = getFirst(targetedPool);
		if (first == null) {
			// getFirst returns null when no campaign can be shown first, so a default campaign
			// takes the slot.
			first = Campaign.getDefaultCampaign();
		}
		result.add(first);
		
		ArrayList<Campaign> ads = new ArrayList<Campaign>();
		ArrayList<Campaign> contents = new ArrayList<Campaign>();
		
		for (Campaign target : targetedPool) {
			// Matches by id so the first campaign is not repeated in the rest of the page.
			if (target.getId() == first.getId()) {
				continue;
			}
			
			if (target.canDisplayOnRolling()) {
				if (target.isAd()) {
					ads.add(target);
				} else {
					contents.add(target);
				}
			}
		}
		
		boolean[] typeArray = new boolean[pageLimit];
		Arrays.fill(typeArray, false);
		
		// Mark which page positions should hold ads, aligned to the type of the first campaign
		if (first.isAd()) {
			for (int i = 0; i < typeArray.length; i++) {
				
				if (i % setSize < pageDisplayRatioAd) {
					typeArray[i] = true;
				}
			}
		} else {
			// Example with ad 2 and content 1 (setSize 3): an ad first gives ad, ad, content,
			// ad...; a content first gives content, ad, ad, content...
			for (int i = 0; i < typeArray.length; i++) {
				
				if (i % setSize >= pageDisplayRatioContent) {
					typeArray[i] = true;
				}
			}
		}
		
		Iterator<Campaign> itAds = ads.iterator();
		Iterator<Campaign> itContents = contents.iterator();
		boolean nextIsAd;
		while(result.size() < pageLimit) {
			
			if (itAds.hasNext() == false && itContents.hasNext() == false) {
				break;
			}
			
			// The next position index equals the current result size. When the wanted type has run
			// out, the other type fills the slot.
			nextIsAd = typeArray[result.size()];
			if ((nextIsAd && itAds.hasNext()) || 
				(nextIsAd == false && itContents.hasNext() == false)) {
				result.add(itAds.next());
			} else {
				result.add(itContents.next());
			}
		}

		return result;
	}
	
	/**
	 * Keeps only campaigns with the lowest getFirstDisplayPriority value among those allowed
	 * first, resetting the weight sum and type flags whenever a lower value appears.
	 */
	private Campaign getFirst(ArrayList<Campaign> targetedPool) {
		
		Campaign result = null;
		ArrayList<Campaign> highArray = new ArrayList<Campaign>();
		
		int weightSum = 0;
		int highPriority = Integer.MAX_VALUE;
		boolean existAd = false, existContent = false;
		for (Campaign campaign : targetedPool) {
			if (campaign.canDisplayOnFirst() == false) continue;
			
			if (highPriority > campaign.getFirstDisplayPriority()) {
				highArray.clear();
				highPriority = campaign.getFirstDisplayPriority();
				
				weightSum = 0;
				existAd = false;
				existContent = false;
			}
			
			if (highPriority == campaign.getFirstDisplayPriority()) {
				highArray.add(campaign);
				weightSum += campaign.getFirstDisplayWeight();
				
				if (campaign.isAd()) {
					existAd = true;
				} else {
					existContent = true;
				}
			}
		}
		
		// When both types share the top priority, counts the current streak of the latest type. An
		// ad streak reaching firstDisplayRatioAd switches to content; a content streak reaching
		// firstDisplayRatioContent switches to ad, otherwise content continues. Example: ratio 2:1
		// with history ad, ad selects content. An empty history selects ad.
		if (existAd && existContent) {
			boolean selectAd = true;
			
			if (recentCampaignType.size() > 0) {
				//Ad consecutive display
				int i = recentCampaignType.size() - 1;
				if (recentCampaignType.get(i)) {

					int recentAdsCounter = 1;
					while (i > 0 && recentCampaignType.get(--i)){
						recentAdsCounter++;
					}
					
					if (recentAdsCounter >= firstDisplayRatioAd) {
						selectAd = false;
					}
				} else {
					int recentContentsCounter = 1;
					while (i > 0 && recentCampaignType.get(--i) == false){
						recentContentsCounter++;
					}
					
					if (recentContentsCounter >= firstDisplayRatioContent) {
						selectAd = true;
					} else {
						selectAd = false;
					}
				}
			}
			
			Iterator<Campaign> it = highArray.iterator();
			
			weightSum = 0;
			while(it.hasNext()) {
				Campaign campaign = it.next();
				
				if (campaign.isAd() == selectAd) {
					weightSum += campaign.getFirstDisplayWeight();
				} else {
					it.remove();
				}
			}
		}
		
		if (highArray.isEmpty()) {
			return result;
		}
		
		// Weighted pick: weights 3 and 1 give rand in 0..3; values 0 to 2 pick the first campaign
		// and 3 picks the second.
		int rand = new Random().nextInt(weightSum);
		
		for (Campaign campaign : highArray) {
			rand -= campaign.getFirstDisplayWeight();
			if (rand < 0) {
				result = campaign;
				// Only the first pick is recorded; the rest of the page does not affect the streak
				// history.
				addRecentCampaignType(result.isAd());
				break;
			}
		}
		
		return result;
	}
	
	private void addRecentCampaignType(boolean isAd) {
		recentCampaignType.add(isAd);
		if (recentCampaignType.size() > RECENT_CAMPAIGN_TYPE_LIMIT) {
			recentCampaignType.remove(0);
		}
	}
	
	public int getSetSize() {
		return this.setSize;
	}
}
