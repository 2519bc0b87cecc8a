/*
 * Starts the data sync service and throttles how often that happens. Each start request stores the
 * current time in the default shared preferences under "prefs_last_sync_time". mayBeSync reads
 * that time back to allow at most one start per hour. A separate check scans the running services
 * to see whether the sync service is active.
 */
package com.rentera.letstrip.sync;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.s16.app.NetworkUtils;

public class SyncUtils {
    public static void runSyncService(Context context, Bundle args, BroadcastReceiver receiver) {
        // When offline, nothing happens: the receiver is not registered and no start time is
        // recorded.
        if (NetworkUtils.isConnected(context)) {
            if (receiver != null) {
                // The receiver listens on the local broadcast manager for this action and the
                // default category.
                IntentFilter intentFilter = new IntentFilter("com.rentera.letstrip.sync.BROADCAST");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
            }
            runSyncService(context, args);
        }
    }

    public static void runSyncService(Context context, Bundle args) {
        if (context != null) {
            Intent intent = new Intent(context, DataSyncService.class);
            if (args != null)
                intent.putExtras(args);
            context.startService(intent);
            // The time is recorded when the start is requested, not when the sync finishes.
            updateLastSyncTime(context);
        }
    }

    public static boolean mayBeSync(Context context) {
        boolean maySync = true;

        if (context == null)
            maySync = false;
        else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A value of 0 means no sync was ever recorded. For example, a last sync at T blocks
            // sync until T plus one hour, so a check at T+30 min returns false and one at T+61 min
            // returns true.
            long lastSyncTime = prefs.getLong("prefs_last_sync_time", 0);
            // at most one sync per hour
            if (lastSyncTime > 0 && (System.currentTimeMillis() < lastSyncTime + AlarmManager.INTERVAL_HOUR))
                maySync = false;
        }

        return maySync;
    }

    public static void updateLastSyncTime(Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("prefs_last_sync_time", System.currentTimeMillis());
            // commit writes to disk synchronously before returning.
            editor.commit();
        }
    }

    public static boolean isSyncRunning(Context context) {
        boolean running = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the service's class name across all running services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DataSyncService.class.getName().equals(service.service.getClassName())) {
                running = true;
                break;
            }
        }
        return running;
    }
}
