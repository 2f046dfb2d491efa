/*
 * Keeps per-campaign impression counts in the impression_log table and also holds a copy of them
 * in memory. The constructor loads every c_id/imp row into a SparseIntArray. getImp answers from
 * that snapshot and records each campaign asked about, and updateAccessTime later stamps those
 * campaigns' acc_at with the current time in one transaction. The static updateImpression adds new
 * counts for capped campaigns. deleteOldImpression drops rows whose acc_at is more than a week
 * old, so campaigns that are read and then stamped keep their rows.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;

class ImpressionCap {
	/**
	 * Campaign ids passed to getImp, in call order with duplicates kept; updateAccessTime issues
	 * one UPDATE per entry and does not clear the list.
	 */
	ArrayList<Integer> accessedList = new ArrayList<Integer>();
	Context mContext;
	SparseIntArray impArray;

	/**
	 * ImpressionCap 객체를 생성한다.
	 * @param context Activity
	 */
	public ImpressionCap(Context context) {
		mContext = context;
		initImpressionArray();
	}

	private void initImpressionArray() {
		BuzzScreenDBHelper dbHelper = null;
		Cursor cursor = null;

		// The map is created before the query, so if the read fails it stays empty and getImp
		// returns 0 for every campaign.
		impArray = new SparseIntArray();

		try {
			dbHelper = new BuzzScreenDBHelper(mContext);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			String sql = "select c_id, imp from impression_log";

			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				impArray.put(cursor.getInt(0), cursor.getInt(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}

	/**
	 * 캠페인의 impression 값을 반환하고, 해당 캠페인을 접근 목록에 기록한다.
	 * 
	 * @param campaignId 캠페인 아이디
	 * @return impression 값
	 */
	public int getImp(int campaignId) {
		accessedList.add(campaignId);
		// SparseIntArray.get returns 0 for an id with no row, so a campaign that was never logged
		// counts as zero impressions.
		return impArray.get(campaignId);
	}

	/**
	 * getImp 로 접근한 캠페인들에 대해 impression_log 테이블의
	 * acc_at 값을 현재 시각으로 최신화한다.
	 */
	public void updateAccessTime() {
		if (accessedList.isEmpty()) {
			return;
		}

		BuzzScreenDBHelper dbHelper = null;

		try {
			dbHelper = new BuzzScreenDBHelper(mContext);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			String sql;

			db.beginTransaction();

			// One timestamp is taken for the whole batch, so every accessed row gets the same
			// acc_at.
			int now = Utils.getCurrentTimestamp();

			try {
				for (Integer campaignId : accessedList) {
					sql = String.format(
							"UPDATE impression_log SET acc_at = %d WHERE c_id = %d",
							now, campaignId);
					db.execSQL(sql);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (dbHelper != null) {
				dbHelper.close();
			}
		}

	}

	/**
	 * impression cap 이 설정된 캠페인의 imp 값을 insert 또는 update 처리한다.
	 * 
	 * @param context
	 * @param campaignMap 캠페인 목록
	 */

	public static void updateImpression(Context context,
			SparseArray<Campaign> campaignMap) {
		BuzzScreenDBHelper dbHelper = null;
		try {
			dbHelper = new BuzzScreenDBHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				int now = Utils.getCurrentTimestamp();
				for (int i = 0; i < campaignMap.size(); i++) {
					Campaign campaign = campaignMap.get(campaignMap.keyAt(i));
					if (campaign.isImpressionCapped()) {
						// This adds the batch count to any stored imp: with a stored 3 and
						// getImpCount 2 the row becomes 5. Without a row, COALESCE falls back to
						// 2. Either way acc_at is reset to now.
						String sql = String
								.format("INSERT OR REPLACE INTO impression_log (c_id, imp, acc_at) "
										+ "VALUES (%d, COALESCE((SELECT imp + %d FROM impression_log WHERE c_id = %d), %d), %d);",
										campaign.getId(), campaign.getImpCount(),
										campaign.getId(),
										campaign.getImpCount(), now);
						Log.d("updateImpression", "sql :" + sql);
						db.execSQL(sql);
					}
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}

	/**
	 * 일주일보다 오래된 캠페인의 임프레션 정보를 삭제한다.
	 * 
	 * @param context Application
	 */
	public static void deleteOldImpression(Context context) {
		BuzzScreenDBHelper dbHelper = null;
		try {
			dbHelper = new BuzzScreenDBHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// 604800 is 7 × 24 × 3600, a week counted in seconds.
			int old = Utils.getCurrentTimestamp() - 604800; // a week

			String sql = String.format(
					"DELETE FROM impression_log where acc_at < %d", old);

			db.execSQL(sql);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}
}
