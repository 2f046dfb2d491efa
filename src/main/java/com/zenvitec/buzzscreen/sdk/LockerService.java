/*
 * Runs as a sticky foreground service that reacts to the screen turning off and keeps campaigns
 * fresh. onCreate makes the service foreground and registers a ScreenReceiver for
 * ACTION_SCREEN_OFF. It then pulls the campaign pool once and sets an hourly ChangeAdReceiver
 * alarm aligned to the top of the hour. onDestroy cancels the alarm, unregisters the receiver and
 * stops periodic pulling.
 */
package com.zenvitec.buzzscreen.sdk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

public class LockerService extends Service {
	static final String TAG = "LockerService";
	/**
	 * One hour in milliseconds, 1000 × 60 × 60 = 3,600,000, used as the alarm's repeat interval.
	 */
	static final int TIMER_INTERVAL = 1000 * 60 * 60;
	/**
	 * Used by both startForeground and the later notify, so the second notification replaces the
	 * first under the same id.
	 */
	private final static int SERVICE_ID = 5001;

	ScreenReceiver screenReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed, so init runs
		// again through onCreate.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}

	private void init(){
		Log.d(TAG, "init");
		initForegroundService();
		registerScreenReceiver();
		
		BuzzScreen.getInstance().getCampaignPool().pull();
		
		startAlarmChangeAD();	
	}

	/**
	 * 서비스를 Foreground Service로 설정한다.
	 * API 18 미만의 버전에서는 빈 노티피케이션을 사용하고 이상의 버전에서는 
	 * 해당 앱의 아이콘과 이름으로 노티피케이션을 만든다. 
	 */
	private void initForegroundService() {
		Notification notification;
		// Below API 18 an empty Notification goes straight to startForeground. From API 18 on, a
		// notification is built with the app icon, label and launch intent. It falls back to an
		// empty one when no icon id is found or when building throws NullPointerException.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			notification = new Notification();
		} else {
			int iconId = Utils.getApplicationIconId(this);
			if (iconId != 0) {
				try {
					Intent i = Utils.getLaunchIntent(getApplicationContext());
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent pIntent = PendingIntent.getActivity(this, 0, i, 0);
					
					NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext()).setContentTitle(Utils.getApplicationLabel(getApplicationContext()))
							.setSmallIcon(iconId).setPriority(Notification.PRIORITY_MIN).setContentIntent(pIntent);

					notification = builder.build();
				} catch (NullPointerException e) {
					// 노티피케이션 생성 중 NPE 가 발생하면 빈 노티피케이션을 사용한다.
					notification = new Notification();
				}
			} else {
				notification = new Notification();
			}
		}
		startForeground(SERVICE_ID, notification);
		
		/*
		 * API 18 이상의 버전에서는 서비스 실행 후 Handler를 이용하여 
		 * 같은 ID로 빈 Notification을 notify 하여 기존 Notification을 대체한다.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// The posted runnable runs after onCreate returns, so startForeground has already been
			// called when the same id is notified with an empty Notification. Any failure there is
			// only logged.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					try {
						NotificationManager nm = (NotificationManager) LockerService.this.getSystemService(Context.NOTIFICATION_SERVICE);
						nm.notify(SERVICE_ID, new Notification());
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});
		}
	}

	private void registerScreenReceiver() {
		IntentFilter onFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// Raises this filter's priority above the default of 0.
		onFilter.setPriority(1);
		screenReceiver = new ScreenReceiver();
		registerReceiver(screenReceiver, onFilter);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		stopAlarmChangeAD();
		if (screenReceiver != null)
			unregisterReceiver(screenReceiver);
		BuzzScreen.getInstance().getCampaignPool().stopPeriodicPulling();
		super.onDestroy();
	}


	

	/**
	 * ChangeAdReceiver 를 정시마다 호출하는 알람을 등록한다.
	 */
	private void startAlarmChangeAD() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, ChangeAdReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		Calendar cal = Calendar.getInstance();
		// This rounds up to the next hour: at 14:23:10 the first alarm is at 15:00:00, then every
		// TIMER_INTERVAL after that.
		cal.add(Calendar.HOUR, 1);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// RTC does not wake the device, so an alarm that comes due while the device sleeps is
		// delivered when it next wakes.
		am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), TIMER_INTERVAL, sender);
	}

	/**
	 * 알람을 해제한다.
	 */
	private void stopAlarmChangeAD() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, ChangeAdReceiver.class);
		// Rebuilds a PendingIntent that matches the one from startAlarmChangeAD (same component
		// and request code 0), so AlarmManager.cancel finds and removes the repeating alarm.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (sender != null) {
			am.cancel(sender);
			sender.cancel();
		}
	}
}
