/*
 * Keeps a repeating wakeup alarm that broadcasts the ACTION_REFRESH_SCHEDULE action. onCreate
 * prepares the AlarmManager and the broadcast PendingIntent, onStart arms the alarm from those two
 * fields, and onDestroy cancels it. The binder only hands back the service.
 */
package com.rentera.letstrip.schedules;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.rentera.letstrip.Constants;

public class ScheduleService extends Service {
	
	private final IBinder mBinder = new ServiceBinder();

	protected Context getContext() {
		return this;
	}

	private AlarmManager mAlarmManager;
	private PendingIntent mPendingIntent;

	@Override
	public void onCreate() {
		// begin timer, or alarm manager
		super.onCreate();

		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent("com.rentera.letstrip.ACTION_REFRESH_SCHEDULE");
		// Uses request code 0 and no flags, so each start reuses the same PendingIntent and a new
		// alarm replaces the old one.
		mPendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, 0);
	}

	@SuppressLint("NewApi")
	@Override
	public void onStart(Intent intent, int startId) {
		long sysTime = SystemClock.elapsedRealtime();

		// The first broadcast fires right away, then every Constants.SCHEDULE_FREQUENCY ms of
		// elapsed time, waking the device if it is asleep.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, sysTime, Constants.SCHEDULE_FREQUENCY, mPendingIntent);
		} else {
			mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, sysTime, Constants.SCHEDULE_FREQUENCY, mPendingIntent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public class ServiceBinder extends Binder {
		public Service getService() {
			return ScheduleService.this;
		}
	}
	
	@Override
	public void onDestroy() {
		if (mAlarmManager != null) {
			mAlarmManager.cancel(mPendingIntent);
		}
	}
}
