/*
 * Posts its own notification for each push, without calling the library's default handling. The
 * notification is titled from "title", or the app name when that is absent, shows the "alert" text
 * and opens HomeActivity when tapped. It then gives the full push data to PushSyncRunnable on a
 * new thread. Every push uses ParseUtils.NOTIFICATION_ID, so a newer notification replaces the one
 * shown.
 */
package com.rentera.letstrip.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;
import com.rentera.letstrip.R;
import com.rentera.letstrip.activity.HomeActivity;

import org.json.JSONObject;

/**
 * Shows a received Parse push as the app's own notification and rebroadcasts its data.
 */
public class PushReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        JSONObject data = getPushData(intent);
        String title = data.optString("title", context.getString(R.string.app_name));
        Intent resultIntent = new Intent(context, HomeActivity.class);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(ParseUtils.NOTIFICATION_ID, ParseUtils.getNotification(context, title, data.optString("alert"), resultIntent));

        PushSyncRunnable runnable = new PushSyncRunnable(context);
        runnable.setArguments(data);
        new Thread(runnable).start();
    }
}
