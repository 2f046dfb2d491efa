/*
 * Decides whether a campaign described in JSON fits this device and user. The string overload
 * requires all six checks to pass: age, gender, SDK version, carrier, region and installed apps.
 * They are evaluated left to right, and the first failure skips the rest. An empty condition
 * matches everyone, as does an age or SDK bound that is not an integer. The carrier is read once
 * in the constructor, and the installed-package set is built on first use and then cached.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class Targeting {
	Context context;
	UserProfile userProfile;
	String carrier;
	HashSet<String> installedApps;

	/**
	 * Targeting 객체를 생성한다.
	 * 
	 * @param context Activity
	 * @param userProfile 사용자 프로파일
	 */
	public Targeting(Context context, UserProfile userProfile) {
		super();
		this.context = context;
		this.userProfile = userProfile;
		carrier = Utils.getCarrier(context);
	}

	/**
	 * org.json's isNull is also true for absent keys, so missing targeting fields become empty
	 * strings as well.
	 */
	boolean isTargeted(JSONObject jsonCampaign) throws JSONException {
		return isTargeted(
				jsonCampaign.isNull("age_from") ? "" : jsonCampaign
						.getString("age_from"),
				jsonCampaign.isNull("age_to") ? "" : jsonCampaign
						.getString("age_to"),
				jsonCampaign.isNull("sex") ? "" : jsonCampaign.getString("sex"),
				jsonCampaign.isNull("sdk_version_from") ? ""
						: jsonCampaign.getString("sdk_version_from"),
				jsonCampaign.isNull("sdk_version_to") ? "" : jsonCampaign
						.getString("sdk_version_to"),
				jsonCampaign.isNull("carrier") ? "" : jsonCampaign
						.getString("carrier"),
				jsonCampaign.isNull("region") ? "" : jsonCampaign
						.getString("region"),
				jsonCampaign.isNull("target_app") ? "" : jsonCampaign
						.getString("target_app"));
	}

	boolean isTargeted(String age_from, String age_to, String sex,
			String sdk_version_from, String sdk_version_to, String carrier,
			String region, String targetApp) {
		return targetedAge(age_from, age_to) && targetedGender(sex)
				&& targetedSdkVersion(sdk_version_from, sdk_version_to)
				&& targetedCarrier(carrier) && targetedRegion(region)
				&& targetedApp(targetApp);
	}

	private boolean targetedAge(String from, String to) {
		// Age counts the birth year as 1: someone born in 1990 is 26 in 2015. Both bounds are
		// inclusive, and a bound that does not parse as an integer, including an empty one, is
		// ignored.
		int age = Calendar.getInstance().get(Calendar.YEAR)
				- userProfile.getBirthYear() + 1;
		try {
			if (age < Integer.parseInt(from))
				return false;
		} catch (NumberFormatException e) {
		}
		try {
			if (age <= Integer.parseInt(to))
				return true;
			else
				return false;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	private boolean targetedGender(String sex) {
		if (sex.length() > 0 && !sex.equals(userProfile.getGender())) {
			return false;
		} else {
			return true;
		}
	}

	private boolean targetedSdkVersion(String from, String to) {
		int sdkVersion = BuzzScreen.VERSION;
		try {
			if (sdkVersion < Integer.parseInt(from))
				return false;
		} catch (NumberFormatException e) {
		}
		try {
			if (sdkVersion <= Integer.parseInt(to))
				return true;
			else
				return false;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	private boolean targetedCarrier(String carrier) {
		// This is a substring test: a campaign value naming several carriers matches if this
		// device's carrier appears anywhere in it.
		if (carrier.length() > 0 && !carrier.contains(this.carrier)) {
			return false;
		} else {
			return true;
		}
	}

	private boolean targetedRegion(String region) {
		if (region.length() > 0) {
			// Entries are comma-separated. The user matches if their region string contains any
			// trimmed entry; for example, "north, south" matches a region of "south coast".
			String[] regions = region.split(",");
			for (String r : regions) {
				if (userProfile.getRegion().contains(r.trim())) {
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}

	private boolean targetedApp(String targetApp) {
		if (targetApp == null || targetApp.trim().length() == 0) {
			return true;
		}

		// Entries are OR-ed. A plain package matches when it is installed, and one prefixed with
		// "-" matches when it is not, so "a,-b" targets devices with a or without b. Entries are
		// not trimmed.
		String[] packages = targetApp.split(",");

		for (String pack : packages) {
			if (pack.startsWith("-")) {
				if (!isInstalled(pack.substring(1))) {
					return true;
				}
			} else {
				if (isInstalled(pack)) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean isInstalled(String packageName) {
		// The first call builds the package set from PackageManager. Later calls reuse it for
		// every campaign this instance checks.
		if (installedApps == null) {
			installedApps = new HashSet<String>();
			PackageManager pm = this.context.getPackageManager();
			List<ApplicationInfo> packages = pm
					.getInstalledApplications(PackageManager.GET_META_DATA);

			for (ApplicationInfo packageInfo : packages) {
				installedApps.add(packageInfo.packageName);
			}
		}

		return installedApps.contains(packageName);
	}

}
