/*
 * Seeds two saved logins, one with each value of saveLoginUser's last argument, then logs out from
 * the home screen. It checks that neither the shared preferences nor the state saver keeps a
 * login, and that the login actions return.
 */
package com.rentera.letstrip;

import android.view.View;

import com.rentera.letstrip.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class LogoutTest extends AppTestBase {

    @Test
    public void logsOutFromHomeClearingBothStores() throws Exception {
        Common.saveLoginUser(app(), 1, "alice", "alice@example.com", 1, true);
        Common.saveLoginUser(app(), 2, "bob", "bob@example.com", 1, false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home is built after seeding and must open with the logout actions, so the seeded login
        // is read when the activity is created.
        assertEquals(View.GONE, home.findViewById(R.id.frameHomeLoginAction).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.frameHomeLogoutAction).getVisibility());

        home.findViewById(R.id.buttonLogout).performClick();
        assertFalse(Common.isLoggedIn(home));
        assertFalse(Common.getDefaultSharedPreferences(home).contains(Constants.PREFS_LOGIN_USER_NAME));
        assertEquals(-1L, Common.getDefaultStateSaver(home).getLong(Constants.PREFS_LOGIN_USER_ID, -1));
        assertNull(Common.getDefaultStateSaver(home).getString(Constants.PREFS_LOGIN_USER_NAME, null));
        assertEquals(View.VISIBLE, home.findViewById(R.id.frameHomeLoginAction).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.frameHomeLogoutAction).getVisibility());
    }
}
