/*
 * Drives the Facebook login from the home screen through Robolectric and checks its effects both
 * on the backend and on the local login state. Each facebookLogin call builds a fresh
 * HomeActivity, clicks the Facebook action and hands a success or cancel result back to that
 * activity. Tests can therefore log in, log out and log in again in sequence. Backend rows are
 * read through the service helper, and the local login through Common.getCurrentLogin.
 */
package com.rentera.letstrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.rentera.letstrip.activity.HomeActivity;
import com.rentera.letstrip.activity.ProfilesActivity;
import com.rentera.letstrip.helper.FacebookManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import stubs.server.FacebookStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class FacebookLoginTest extends AppTestBase {
    /**
     * Clicks the home screen's Facebook button and answers the login screen it started as fbId (null: cancel); a
     * login ends when the home screen shows the logout actions.
     */
    private static HomeActivity facebookLogin(String fbId) throws Exception {
        final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.findViewById(R.id.actionFacebookLogin).performClick();
        // The intent taken here is passed back unchanged to receiveResult, which is how the result
        // reaches the request the activity made. Taking it also removes it from the shadow's
        // queue.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
        if (fbId == null) {
            shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, FacebookStandIn.cancelResult(started));
            // A cancel changes nothing that could be polled for, so the main looper is drained
            // instead. That runs whatever the result posted before the caller inspects the screen.
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, FacebookStandIn.loginResult(started, fbId));
            // A successful login finishes asynchronously, so the helper returns only once the
            // logout frame is visible. The tests treat that as a completed login.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return activity.findViewById(R.id.frameHomeLogoutAction).getVisibility() == View.VISIBLE;
                }
            });
        }
        return activity;
    }

    @Test
    public void firstFacebookLoginRegistersSecondFindsThem() throws Exception {
        HomeActivity activity = facebookLogin("100000000000002");

        // The backend is queried by the account's email. Exactly one row means the Facebook id
        // created a single user, and its createtype 2 must match the local login's type 2.
        JSONArray users = service("get_user", "name", "davidtun@example.com").getJSONArray("d");
        assertEquals(1, users.length());
        assertEquals("David Tun", users.getJSONObject(0).getString("username"));
        assertEquals(2, users.getJSONObject(0).getInt("createtype"));
        Bundle login = Common.getCurrentLogin(activity);
        assertEquals(users.getJSONObject(0).getLong("id"), login.getLong("id"));
        assertEquals(2, login.getInt("type"));

        // a second login finds them: same user, no new registration
        Common.logoutUser(activity);
        // facebookLogin builds a new HomeActivity, so this is a full second login with the same
        // Facebook id. It must resolve to the first login's id while the user count stays at one.
        assertEquals(login.getLong("id"), Common.getCurrentLogin(facebookLogin("100000000000002")).getLong("id"));
        assertEquals(1, service("get_user", "name", "davidtun@example.com").getJSONArray("d").length());
    }

    @Test
    public void registeredFacebookUserIsFoundAndCancelLeavesLoggedOut() throws Exception {
        HomeActivity activity = facebookLogin("100000000000001");
        // The backend already holds an account for this Facebook id, so the login resolves to that
        // account's existing id 3 instead of registering a new one.
        assertEquals(3, Common.getCurrentLogin(activity).getLong("id"));
        assertEquals(1, service("get_user", "name", "chanmya@example.com").getJSONArray("d").length());

        Common.logoutUser(activity);
        activity = facebookLogin(null);
        assertNull(Common.getCurrentLogin(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameHomeLoginAction).getVisibility());
    }

    /**
     * NATIVE graphics mode is set for this test alone, so the avatar is handled as a real rendered
     * bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void facebookUsersAvatarShowsOnProfile() throws Exception {
        facebookLogin("100000000000001");
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        // the Facebook picture of the user replaces the placeholder
        waitForAvatar((ImageView) profiles.findViewById(R.id.imageProfilesAvatar));
    }

    /** A "me" request without parameters is answered with the user's default fields. */
    @Test
    public void meRequestWithoutParametersIsAnswered() throws Exception {
        HomeActivity activity = facebookLogin("100000000000001");
        // A one-element array lets the anonymous callback store the response, because a local
        // variable written from inside it must be effectively final.
        final GraphResponse[] answer = new GraphResponse[1];
        // The LoginResult wraps only the access token that facebookLogin left current; both
        // permission sets and the request parameters are null.
        new FacebookManager(activity).newMeRequest(new LoginResult(AccessToken.getCurrentAccessToken(), null, null),
                null, new FacebookManager.FacebookGraphCallback() {
                    @Override
                    public void onSuccess(GraphResponse response) {
                        answer[0] = response;
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                    }
                });
        // onCancel and onError do nothing, so a failed request shows up only as this wait never
        // being satisfied.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
        assertNull(answer[0].getError());
        // The response must belong to the same Facebook id that was passed to facebookLogin above.
        assertEquals("100000000000001", answer[0].getJSONObject().getString("id"));
    }
}
