package com.rentera.letstrip;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rentera.letstrip.sync.SyncUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs on the web-service replacement (AppTestRunner) and plays the host's part where Robolectric does not:
 * started IntentServices run on a worker thread; the app's singletons start anew with each test's app.
 */
@RunWith(AppTestRunner.class)
@Config(application = TestMainApp.class)
public abstract class AppTestBase {
    /** The app's process-wide singletons, which a real process creates once: each test starts with none. */
    private static final String[][] SINGLETONS = {
            {"com.rentera.letstrip.Common", "DEFAULT_PREFERENCES", "DEFAULT_STATE_SAVER"},
            {"com.rentera.letstrip.Constants", "DATA_FOLDER", "TEMP_FOLDER", "DATA_CACHE_FOLDER", "USER_IMAGES_FOLDER"},
            {"com.rentera.letstrip.data.PlaceCategories", "INSTANCE"},
            {"com.rentera.letstrip.helper.MainCategoryHelper", "INSTANCE"},
            {"com.rentera.letstrip.helper.TrackingManager", "APP_TRACKER"},
            {"com.s16.app.SimpleCacheManager", "sInstance"},
            {"com.s16.app.StateSaverImpl", "sInstance"},
            {"com.s16.rss.RssManager", "INSTANCE"},
            {"com.s16.volley.RequestQueueSingleton", "mInstance"},
            {"com.google.android.gms.analytics.GoogleAnalytics", "sInstance"},
    };

    @Before
    public void resetSingletons() throws Exception {
        for (String[] names : SINGLETONS) {
            for (int i = 1; i < names.length; i++) {
                Field field = Class.forName(names[0]).getDeclaredField(names[i]);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /** Calls the web service directly (form POST, as the app does) to check what it holds. */
    protected static JSONObject service(String method, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder("__method=").append(method);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.HTTP_SERVICE_URL).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return new JSONObject(scanner.next());
    }

    /** Runs the main sync and Yangon's city sync through the app's sync service, and chooses Yangon. */
    protected static void syncYangon() throws Exception {
        SyncUtils.runSyncService(app(), null);
        Bundle args = new Bundle();
        args.putString("command", "bycity");
        args.putLong("id", 1);
        SyncUtils.runSyncService(app(), args);
        runStartedServices();
        Common.saveCurrentCity(app(), 1, "Yangon");
    }

    /** syncYangon, with the seeded user alice logged in. */
    protected static void syncYangonAndLogin() throws Exception {
        syncYangon();
        Common.saveLoginUser(app(), 1, "alice", "alice@example.com", 1, true);
    }

    /** Waits until the list shows count rows, laid out. */
    protected static void waitForChildren(final ViewGroup group, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return group.getChildCount() == count && !group.isLayoutRequested();
            }
        });
    }

    /** Waits until the avatar view shows a picture in place of the default avatar. */
    protected static void waitForAvatar(final ImageView avatar) throws Exception {
        final Drawable.ConstantState placeholder = avatar.getResources().getDrawable(R.drawable.default_avatar).getConstantState();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return avatar.getDrawable() != null && avatar.getDrawable().getConstantState() != placeholder;
            }
        });
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds (at most 30 s). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service of the app that has been started, as the system would, until none is left. */
    protected static int runStartedServices() throws Exception {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null) {
                runService(intent);
                count++;
            }
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private static void runService(final Intent intent) throws Exception {
        Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        final IntentService service = Robolectric.buildIntentService(cls, intent).create().get();
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        final Throwable[] error = new Throwable[1];
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handle.invoke(service, intent);
                } catch (Throwable e) {
                    error[0] = e;
                }
            }
        });
        worker.start();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !worker.isAlive();
            }
        });
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
    }
}
