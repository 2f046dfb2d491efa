/*
 * Notifies a listener once per wall-clock minute. resume reports the current time and then
 * schedules the ticker on a Handler bound to the creating thread's looper. The ticker first fires
 * at the next minute boundary and then repeats every 60 seconds until pause removes it.
 */
package com.zenvitec.buzzscreen.sdk;

import android.os.Handler;

import java.util.Calendar;

/**
 * 분 단위로 현재 시간을 갱신하여 리스너에 알려주는 시계.
 */
class LockerClock {
	private OnTimeChangeListener onTimeChangeListener;

	private static final int MIN_IN_MILLIS = 60000;
	private long lastUpdatedTimeInMinutes = 0;
	private Handler handler = new Handler();
	private Calendar time = Calendar.getInstance();

	public interface OnTimeChangeListener {
		public void onTimeChanged(Calendar time);
	}

	/**
	 * LockerClock 객체를 생성한다.
	 */
	public LockerClock() {
	}

	public void setOnTimeChangeListener(OnTimeChangeListener onTimeChangeListener) {
		this.onTimeChangeListener = onTimeChangeListener;
	}

	/**
	 * Clock 을 초기화 하고 현재 시간을 업데이트 한다.
	 */
	public void resume() {
		updateTime();
		// This is the delay to the next whole minute: if the current millis modulo 60000 is 45300,
		// the wait is 14700 ms.
		handler.postDelayed(ticker, MIN_IN_MILLIS - System.currentTimeMillis() % MIN_IN_MILLIS);
	}

	/**
	 * Clock 을 멈춘다.
	 */
	public void pause() {
		handler.removeCallbacks(ticker);
	}

	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			updateTime();
			handler.postDelayed(ticker, MIN_IN_MILLIS);
		}
	};

	private void updateTime() {
		long now = System.currentTimeMillis();
		long nowInMinutes = now / MIN_IN_MILLIS;
		// A call within the same minute as the last report sends nothing, for example resume right
		// after a tick.
		if (nowInMinutes > lastUpdatedTimeInMinutes) {
			lastUpdatedTimeInMinutes = nowInMinutes;
			time.setTimeInMillis(now);
			if (onTimeChangeListener != null) {
				onTimeChangeListener.onTimeChanged(time);
			}
		}
	}
}
