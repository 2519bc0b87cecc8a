/*
 * Starts ScheduleService after the device boots, so its repeating alarm, which does not survive a
 * reboot, is set again.
 */
package com.rentera.letstrip.schedules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, ScheduleService.class);
		context.startService(serviceIntent);
	}
}
