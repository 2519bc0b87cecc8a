/*
 * Tests the profile screen and its edit screen against the service that service(...) calls. The
 * first test registers a new user with a unique name, logs them in locally and runs the "user"
 * sync. It then checks the profile header, the tabs and the avatar, and drives the edit screen
 * through a password mismatch, the country suggestions and the pick-then-crop avatar flow. Last,
 * it checks that saving changed the service's stored record and avatar bytes. The second test sets
 * up the country provider twice and checks that suggestions are not duplicated.
 */
package com.rentera.letstrip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.rentera.letstrip.activity.ProfilesActivity;
import com.rentera.letstrip.activity.ProfilesEditActivity;
import com.rentera.letstrip.data.CountryListProvider;
import com.rentera.letstrip.helper.AvatarImageManager;
import com.rentera.letstrip.sync.SyncUtils;
import com.s16.app.Md5Checksum;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Bitmap encode real PNG bytes, which the final byte comparison of the
 * avatar needs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestBase {

    @Test
    public void showsProfileThenSavesEditsWithCountryAndNewAvatar() throws Exception {
        // The nanoTime suffix gives each run a name that is not registered yet, since
        // registrations stay in the service.
        String name = "prof" + System.nanoTime();
        // The password is sent through Md5Checksum.encode, the same form the stored record is
        // checked in after the edit; the response's "result" is the new user's id.
        long id = service("register", "username", name, "password", Md5Checksum.encode("old"), "emailid",
                name + "@example.com", "firstname", "Ann", "lastname", "Lee", "createtype", "1").getLong("result");
        Common.saveLoginUser(app(), id, name, name + "@example.com", 1, true);
        Bundle args = new Bundle();
        args.putString("command", "user");
        args.putLong("id", id);
        // runSyncService is given the "user" command and the id, and runStartedServices then runs
        // the services it started, so the profile data is in place before the screen is built.
        SyncUtils.runSyncService(app(), args);
        runStartedServices();

        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        assertEquals(name, ((TextView) profiles.findViewById(R.id.textProfilesTitle)).getText().toString());
        assertEquals(name + "@example.com", ((TextView) profiles.findViewById(R.id.textProfilesSubtitle)).getText().toString());
        TabLayout tabs = profiles.findViewById(R.id.tabbar);
        assertEquals(3, tabs.getTabCount());
        assertEquals("TRIP PLANS", tabs.getTabAt(1).getText().toString());
        // the service's picture of the user replaces the placeholder
        waitForAvatar((ImageView) profiles.findViewById(R.id.imageProfilesAvatar));

        shadowOf(profiles).clickMenuItem(R.id.action_edit_profiles);
        // Window focus is set because AutoCompleteTextView shows its drop-down only while its
        // window has focus.
        final ProfilesEditActivity edit = Robolectric.buildActivity(ProfilesEditActivity.class,
                shadowOf(profiles).getNextStartedActivity()).setup().windowFocusChanged(true).get();
        assertEquals(name, ((EditText) edit.findViewById(R.id.textUserName)).getText().toString());
        ((EditText) edit.findViewById(R.id.textPassword)).setText("secret1");
        EditText confirm = edit.findViewById(R.id.textComfirmPassword);
        confirm.setText("secret2");
        edit.findViewById(R.id.actionAccept).performClick();
        // A mismatched confirmation puts the error on the confirm field and keeps the screen open.
        assertEquals(edit.getString(R.string.error_password_not_match), String.valueOf(confirm.getError()));
        assertFalse(edit.isFinishing());
        // The confirmation is corrected here so that the final accept can pass.
        confirm.setText("secret1");

        AutoCompleteTextView country = typeCountry(edit, "Tha");
        // The first suggestion for "Tha" is clicked, which fills the field with "Thailand".
        shadowOf(app()).getLatestListPopupWindow().getListView().performItemClick(null, 0, 0);
        assertEquals("Thailand", country.getText().toString());

        edit.findViewById(R.id.actionChangeAvatar).performClick();
        // Item 1 of the avatar dialog is the gallery choice; it starts a chooser for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        // A blue 32x32 PNG is returned as the picked image; the screen answers by starting
        // CropImageActivity.
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(new File(app().getCacheDir(), "picked.png"), Color.BLUE))));
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop request carries the output URI where the cropped picture is to be written.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the crop screen's part: the cropped picture written to the output it was given
        File cropped = image(new File(output.getPath()), Color.RED);
        // The cropped file is red where the picked one was blue, so matching bytes afterwards show
        // the cropped file was uploaded, not the picked one.
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

        edit.findViewById(R.id.actionAccept).performClick();
        // The test waits until the save finishes the screen before it reads the toast and the
        // service.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        assertEquals(edit.getString(R.string.message_save_success), ShadowToast.getTextOfLatestToast());
        JSONObject user = service("get_user", "name", name).getJSONArray("d").getJSONObject(0);
        assertEquals("Thailand", user.getString("country"));
        assertEquals(Md5Checksum.encode("secret1"), user.getString("password"));
        // The avatar is downloaded from the URI the manager builds for the id and compared byte
        // for byte with the cropped file.
        Uri avatarUri = AvatarImageManager.getInstance(edit).getAvatarImageUri(id);
        assertArrayEquals(Files.toByteArray(cropped), ByteStreams.toByteArray(new URL(avatarUri.toString()).openStream()));
    }

    @Test
    public void suggestsEachCountryOnceAfterTheAppStartsAgain() throws Exception {
        // two starts of the app's process, each creating the country provider on the same database
        Robolectric.setupContentProvider(CountryListProvider.class, CountryListProvider.AUTHORITY);
        Robolectric.setupContentProvider(CountryListProvider.class, CountryListProvider.AUTHORITY);
        // Built without an intent or a logged-in user; only the country field is used.
        ProfilesEditActivity edit = Robolectric.buildActivity(ProfilesEditActivity.class).setup().windowFocusChanged(true).get();
        AutoCompleteTextView country = typeCountry(edit, "Tha");
        // Only one suggestion for "Tha", so the second setup did not add the country rows again.
        assertEquals(1, country.getAdapter().getCount());
    }

    /** Types into edit profile's country field and waits for its suggestions. */
    private static AutoCompleteTextView typeCountry(ProfilesEditActivity edit, String text) throws Exception {
        final AutoCompleteTextView country = edit.findViewById(R.id.textCountry);
        // The field is focused because the drop-down is shown only for a focused view; the test
        // then waits until the popup appears.
        country.requestFocus();
        country.setText(text);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return country.isPopupShowing();
            }
        });
        return country;
    }

    private static File image(File file, int color) throws Exception {
        // A solid 32x32 bitmap is written as PNG; PNG is lossless, so the quality of 100 has no
        // effect on it.
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
