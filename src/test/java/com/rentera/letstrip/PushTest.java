/*
 * Sends a broadcast shaped like Parse's push receive intent, with the JSON payload under
 * "com.parse.Data", and checks what the app does with it. The test records the local rebroadcasts
 * on Constants.BROADCAST_ACTION, the notification posted under ParseUtils.NOTIFICATION_ID and the
 * activity its content intent starts. Each push leads to two rebroadcasts, status 0 and then
 * status 4 with the alert text. The counts add up across pushes. A push without a title gets the
 * app's name as the notification title.
 */
package com.rentera.letstrip;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.rentera.letstrip.activity.HomeActivity;
import com.rentera.letstrip.push.ParseUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 23: a Parse push, as Parse's router broadcasts it, shows a notification and is rebroadcast. */
public class PushTest extends AppTestBase {

    @Test
    public void pushShowsNotificationAndIsRebroadcast() throws Exception {
        final List<Intent> rebroadcast = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter(Constants.BROADCAST_ACTION);
        // CATEGORY_DEFAULT is added so that rebroadcasts carrying that category still match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                rebroadcast.add(intent);
            }
        }, filter);

        app().sendBroadcast(push("{\"title\":\"Thingyan\",\"alert\":\"The water festival starts today\"}"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first push is done once two rebroadcasts have arrived.
                return rebroadcast.size() == 2;
            }
        });
        // Status 0 comes first; status 4 follows with the alert copied from the payload.
        assertEquals(0, rebroadcast.get(0).getIntExtra(Constants.EXTENDED_DATA_STATUS, -1));
        assertEquals(4, rebroadcast.get(1).getIntExtra(Constants.EXTENDED_DATA_STATUS, -1));
        assertEquals("The water festival starts today", rebroadcast.get(1).getStringExtra("alert"));

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(ParseUtils.NOTIFICATION_ID);
        assertEquals("Thingyan", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The water festival starts today", notification.extras.getString(Notification.EXTRA_TEXT));
        // Sending the notification's content intent starts HomeActivity.
        notification.contentIntent.send();
        assertEquals(HomeActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // without a title the app's name heads the notification
        app().sendBroadcast(push("{\"alert\":\"New places in Bagan\"}"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The receiver keeps its list, so the second push is done once the total reaches
                // four.
                return rebroadcast.size() == 4;
            }
        });
        notification = shadowOf(manager).getNotification(ParseUtils.NOTIFICATION_ID);
        assertEquals(app().getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New places in Bagan", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * setPackage limits the broadcast to the app's own receivers.
     */
    private static Intent push(String data) {
        return new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data)
                .setPackage(app().getPackageName());
    }
}
