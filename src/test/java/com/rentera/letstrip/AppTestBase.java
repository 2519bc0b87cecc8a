package com.rentera.letstrip;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Points the app at the web-service replacement (one per test JVM, started before the app's classes load) and
 * plays the host's part where Robolectric does not: started IntentServices run on a worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static {
        if (System.getProperty("letstrip.web_base_url") == null) {
            try {
                String url = StubServer.launch();
                System.setProperty("letstrip.web_base_url", url);
                System.setProperty("letstrip.parse_server_url", url + "/parse/");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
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
