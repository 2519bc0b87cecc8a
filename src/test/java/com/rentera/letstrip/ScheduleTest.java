/*
 * Checks the background refresh schedule. A boot broadcast leads to ScheduleService being started,
 * and the service sets a repeating elapsed-realtime wake-up alarm. The alarm's broadcast fills the
 * promotion table and downloads ten home images into the temp home folder. A repeated schedule
 * broadcast refetches promotions only once the stored last-sync time is more than thirty minutes
 * old. Native graphics mode gives decoded bitmaps their real size, which the home background width
 * check reads.
 */
package com.rentera.letstrip;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.rentera.letstrip.activity.HomeActivity;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.schedules.ScheduleService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: boot starts the schedule, whose alarm broadcast refreshes promotions and the home images. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleTest extends AppTestBase {

    @Test
    public void bootSchedulesRefreshOfPromotionsAndHomeImages() throws Exception {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the boot receiver, so its service start is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        while (started.getComponent() == null) { // skips what libraries start by action alone
            started = shadowOf(app()).getNextStartedService();
        }
        assertEquals(ScheduleService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built and
        // its start command delivered by hand; this is where the alarm gets set.
        Robolectric.buildService(ScheduleService.class, started).create().startCommand(0, 1);

        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(Constants.SCHEDULE_FREQUENCY, alarm.getIntervalMs());
        // Firing the alarm's PendingIntent sends the schedule broadcast; the wait then needs at
        // least one promotion and exactly ten files in the home folder.
        alarm.operation.send();
        final File home = new File(Constants.getTempFolder(app()), "home");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String[] images = home.list();
                return promotions() > 0 && images != null && images.length == 10;
            }
        });

        // A home screen built afterwards shows a downloaded image as its background, 480 pixels
        // wide.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ImageView background = (ImageView) activity.findViewById(R.id.imageHomeBackground);
        assertEquals(480, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void promotionsRefreshAtMostEveryThirtyMinutes() throws Exception {
        Intent schedule = new Intent(Constants.SCHEDULE_ACTION);
        app().sendBroadcast(schedule);
        waitForPromotions();
        // Promotions are deleted after the first refresh, so any later refresh shows up as new
        // rows.
        app().getContentResolver().delete(DataContents.TABLE_PROMOTION.getUri(), null, null);

        app().sendBroadcast(schedule);
        // This wait only lets one second pass; promotions staying at zero means the broadcast soon
        // after the last refresh fetched nothing.
        final long end = System.currentTimeMillis() + 1000;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
        assertEquals(0, promotions());

        // 31 minutes after the last refresh
        Common.getDefaultSharedPreferences(app()).edit()
                .putLong(Constants.PREFS_LAST_ADS_SYNC_TIME, System.currentTimeMillis() - 31 * 60000L).commit();
        // With the last sync moved 31 minutes back, past the thirty-minute window, the same
        // broadcast refetches promotions.
        app().sendBroadcast(schedule);
        waitForPromotions();
    }

    private static void waitForPromotions() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return promotions() > 0;
            }
        });
    }

    private static int promotions() {
        // Counts every promotion row, with no projection or selection.
        Cursor cursor = app().getContentResolver().query(DataContents.TABLE_PROMOTION.getUri(), null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
