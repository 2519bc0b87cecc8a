/*
 * Tests registration, from the sign-up button on the login screen through to a stored and
 * logged-in user. The tests cover the terms-of-use page, the field errors, registration with the
 * service, a name that is already taken, and the terms box left unticked. fill only sets the four
 * fields and clicks register, so only errors set during the click can be checked after it. submit
 * also ticks the box, clears earlier toasts and waits until the screen either finishes or shows a
 * toast.
 */
package com.rentera.letstrip;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.rentera.letstrip.activity.LoginActivity;
import com.rentera.letstrip.activity.RegisterActivity;
import com.rentera.letstrip.activity.TermsOfUseActivity;
import com.s16.app.Md5Checksum;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AppTestBase {

    @Test
    public void registersFromLoginAndLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.actionSignup).performClick();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();

        // The terms link starts TermsOfUseActivity, whose content view holds a WebView as its
        // first child.
        register.findViewById(R.id.textTermOfService).performClick();
        TermsOfUseActivity terms = Robolectric.buildActivity(TermsOfUseActivity.class,
                shadowOf(register).getNextStartedActivity()).setup().get();
        WebView page = (WebView) ((ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Constants.URL_TERMS_OF_USE, shadowOf(page).getLastLoadedUrl());
        // read() returns the first byte, or -1 for an empty file, so a positive value shows the
        // bundled terms file has content.
        assertTrue(app().getAssets().open("terms_of_use.html").read() > 0);

        // With every field empty, both password fields show the invalid-password error and the
        // name shows the required-field error.
        fill(register, "", "", "", "");
        assertEquals(register.getString(R.string.error_field_required), error(register, R.id.textUserName));
        assertEquals(register.getString(R.string.error_invalid_password), error(register, R.id.textPassword));
        assertEquals(register.getString(R.string.error_invalid_password), error(register, R.id.textComfirmPassword));
        assertEquals(register.getString(R.string.error_invalid_email), error(register, R.id.textEmail));

        String name = "carol" + System.nanoTime();
        // A mismatch flags only the confirm field; the name has no error and no login is saved.
        fill(register, name, "secret1", "secret2", name + "@example.com");
        assertEquals(register.getString(R.string.error_password_not_match), error(register, R.id.textComfirmPassword));
        assertNull(error(register, R.id.textUserName));
        assertFalse(Common.isLoggedIn(register));

        submit(register, name, "secret1", "secret1", name + "@example.com");
        // On success the screen returns RESULT_OK, and the local login holds the id, name and
        // email that the service stored.
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        JSONObject stored = service("get_user", "name", name).getJSONArray("d").getJSONObject(0);
        assertEquals(Md5Checksum.encode("secret1"), stored.getString("password"));
        assertEquals(stored.getLong("id"), Common.getCurrentLogin(register).getLong("id"));
        assertEquals(name, Common.getCurrentLogin(register).getString("name"));
        assertEquals(name + "@example.com", Common.getCurrentLogin(register).getString("email"));
    }

    @Test
    public void takenNameShowsTheFailure() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The test relies on this name already being registered with the service, so the request
        // fails with a toast and the screen stays open.
        submit(register, "alice", "secret1", "secret1", "other@example.com");
        assertEquals(register.getString(R.string.message_register_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());
        assertFalse(Common.isLoggedIn(register));
    }

    /** With every field filled but the terms box unticked, register shows an error on the box until it is ticked. */
    @Test
    public void uncheckedTermsBoxStopsRegistration() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String name = "dave" + System.nanoTime();
        fill(register, name, "secret1", "secret1", name + "@example.com");
        CheckBox agree = (CheckBox) register.findViewById(R.id.actionAgree);
        // Clicking register with the box unticked puts the required-field error on the box;
        // ticking it clears the error without another submit.
        assertEquals(register.getString(R.string.error_field_required), String.valueOf(agree.getError()));
        agree.setChecked(true);
        assertNull(agree.getError());
    }

    /** Fills the form and clicks register. */
    private static void fill(RegisterActivity register, String name, String password, String confirm, String email) {
        ((EditText) register.findViewById(R.id.textUserName)).setText(name);
        ((EditText) register.findViewById(R.id.textPassword)).setText(password);
        ((EditText) register.findViewById(R.id.textComfirmPassword)).setText(confirm);
        ((EditText) register.findViewById(R.id.textEmail)).setText(email);
        // The test does not wait after the click, so the checks that follow see only what the
        // click set straight away.
        register.findViewById(R.id.actionRegister).performClick();
    }

    /** Ticks the terms box, fills the form, clicks register and waits until the screen closes or shows a message. */
    private static void submit(final RegisterActivity register, String name, String password, String confirm,
                               String email) throws Exception {
        // Toasts are reset so that a toast from earlier cannot end the wait early.
        ShadowToast.reset();
        ((CheckBox) register.findViewById(R.id.actionAgree)).setChecked(true);
        fill(register, name, password, confirm, email);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Finishing means success and a toast means failure; either one ends the wait.
                return register.isFinishing() || ShadowToast.getLatestToast() != null;
            }
        });
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Gives null when the field has no error, so assertNull can be used; otherwise gives the
        // text to compare with a string resource.
        return error == null ? null : error.toString();
    }
}
