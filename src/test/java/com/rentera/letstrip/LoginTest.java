/*
 * Exercises the login screen against the backend: logging in from home with and without staying
 * logged in, field validation, a wrong password, and the forgot-password flow. The submit helper
 * types the credentials, clicks one of the two actions and blocks until the screen finishes or
 * shows a toast. Each test's assertions therefore run after the server has answered. Local results
 * are read from the shared preferences and Common, and synced data through the content resolver.
 */
package com.rentera.letstrip;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rentera.letstrip.activity.HomeActivity;
import com.rentera.letstrip.activity.LoginActivity;
import com.rentera.letstrip.data.DataContents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    @Test
    public void logsInFromHomeAndSyncsTheUser() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The main sync started by the home screen is run here first, so the later count of one
        // covers only the service started by the login.
        runStartedServices();
        home.findViewById(R.id.buttonLogin).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ((CheckBox) login.findViewById(R.id.actionStayLogin)).setChecked(true);
        submit(login, R.id.actionLogin, "alice", "alice123");

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(1L, Common.getDefaultSharedPreferences(login).getLong(Constants.PREFS_LOGIN_USER_ID, -1));
        assertEquals(1, runStartedServices());
        assertEquals(1, count(DataContents.TABLE_REGISTER_USER.getUri(), "`_id` IS 1 AND `username` IS 'alice'"));
        // her own images and her friend's
        assertEquals(3, count(DataContents.TABLE_USER_IMAGES.getUri(), "`userid` IN (1, 2)"));
    }

    /** The login screen covers home, which is stopped meanwhile: back on it, home offers Log out. */
    @Test
    public void homeOffersLogoutAfterLogin() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.buttonLogin).performClick();
        // Home is paused and stopped as it would be under the login screen. Restart and resume
        // then replay its return, the path on which it must switch to the logout actions.
        home.pause().stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup().get();
        submit(login, R.id.actionLogin, "alice", "alice123");

        home.restart().resume();
        assertEquals(View.GONE, home.get().findViewById(R.id.frameHomeLoginAction).getVisibility());
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.frameHomeLogoutAction).getVisibility());
    }

    @Test
    public void emptyFieldsSendNothingAndWrongPasswordFails() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Clicking with both fields empty must flag both fields, move focus to the name field and
        // open no dialog.
        login.findViewById(R.id.actionLogin).performClick();
        TextView name = (TextView) login.findViewById(R.id.textUserName);
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(name.getError()));
        assertEquals(login.getString(R.string.error_invalid_password),
                String.valueOf(((TextView) login.findViewById(R.id.textPassword)).getError()));
        assertTrue(name.hasFocus());
        assertNull(ShadowDialog.getLatestDialog());

        submit(login, R.id.actionLogin, "alice", "wrong");
        assertEquals(login.getString(R.string.message_login_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(Common.isLoggedIn(login));
        // a failed login starts no user sync (it would wait forever for requests never sent)
        Intent started;
        // Each started service is drained from the queue, and only intents without a component
        // pass. Starting any explicit service, such as the user sync, fails the test.
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            assertNull(started.getComponent());
        }
    }

    @Test
    public void sessionLoginByEmailKeepsNameAndEmail() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, R.id.actionLogin, "bob@example.com", "bob123");

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Without stay-logged-in no user id is persisted, yet Common.getCurrentLogin still reports
        // the user. A login by email also yields the account's name.
        assertFalse(Common.getDefaultSharedPreferences(login).contains(Constants.PREFS_LOGIN_USER_ID));
        Bundle user = Common.getCurrentLogin(login);
        assertEquals(2L, user.getLong("id"));
        assertEquals("bob", user.getString("name"));
        assertEquals("bob@example.com", user.getString("email"));
    }

    @Test
    public void forgotPasswordFindsTheUserFirst() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An unknown name gets the same toast as a failed login and keeps the screen open. A known
        // name finishes it with RESULT_OK without logging anyone in.
        submit(login, R.id.textForgotPassword, "nobody", "");
        assertEquals(login.getString(R.string.message_login_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        submit(login, R.id.textForgotPassword, "bob", "");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertFalse(Common.isLoggedIn(login));
    }

    @Test
    public void forgotPasswordByAnEmailWithAPlusLeavesNoRequestThreads() throws Exception {
        // System.nanoTime makes the address unique on every run, so the registration never
        // collides with an account an earlier run left on the server.
        String email = "dana+" + System.nanoTime() + "@example.com";
        service("register", "username", email, "password", "dana123", "emailid", email);
        // The baseline is taken after the registration, so only threads started later can push the
        // count above it.
        final int threads = volleyThreads();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, R.id.textForgotPassword, email, "");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return volleyThreads() <= threads;
            }
        });
    }

    private static int volleyThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Volley's dispatcher threads are instances of classes in com.android.volley, which
            // the class-name prefix picks out; threads no longer alive are skipped.
            if (thread.isAlive() && thread.getClass().getName().startsWith("com.android.volley.")) {
                count++;
            }
        }
        return count;
    }

    /** Fills the form, clicks the action and waits until the screen closes or shows a message. */
    private static void submit(final LoginActivity login, int action, String name, String password) throws Exception {
        // Clearing the toast record stops a toast from an earlier submit from satisfying the wait
        // before this click has been answered.
        ShadowToast.reset();
        ((TextView) login.findViewById(R.id.textUserName)).setText(name);
        ((TextView) login.findViewById(R.id.textPassword)).setText(password);
        login.findViewById(action).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing() || ShadowToast.getLatestToast() != null;
            }
        });
    }

    private static int count(Uri uri, String selection) {
        // The selection is passed raw with no arguments, so callers quote values inside it. The
        // cursor is closed before the count is returned.
        Cursor cursor = app().getContentResolver().query(uri, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
