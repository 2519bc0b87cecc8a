/*
 * Answers the callbacks of HomeFragment: form or Facebook login, logout, opening the main, article
 * and map screens, and choosing a city. On creation it sets the home background through
 * PhotoManager and starts a sync when SyncUtils.mayBeSync allows it. Choosing a city that is not
 * yet marked downloaded first starts a sync limited to that city, then opens MainActivity in
 * either case. The Facebook login is the one flow that needs activity results, and they are
 * forwarded to the FacebookManager it created.
 */
package com.rentera.letstrip.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;
import com.rentera.letstrip.fragment.HomeFragment;
import com.rentera.letstrip.helper.AuthenticationManager;
import com.rentera.letstrip.helper.FacebookManager;
import com.rentera.letstrip.helper.PhotoManager;
import com.rentera.letstrip.sync.SyncUtils;

/**
 * The launcher. Hosts HomeFragment and carries out its actions.
 */
public class HomeActivity extends AppCompatActivity implements HomeFragment.HomeFragmentInteractionCallback {

    /**
     * Created only when a Facebook login starts, so it is null until the first such tap.
     */
    private FacebookManager mFacebookManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        PhotoManager.getInstance(this).updateHomeBackground(findViewById(R.id.imageHomeBackground));

        if (SyncUtils.mayBeSync(this)) {
            SyncUtils.runSyncService(this, null, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Before any Facebook login the manager is null, so results are not forwarded then.
        if (mFacebookManager != null) {
            mFacebookManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onLogin(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    @Override
    public void onFacebookLogin(View view) {
        // Each tap builds a new manager that replaces the old one, so only the latest login
        // attempt receives results.
        mFacebookManager = new FacebookManager(this);
        new AuthenticationManager(this).requestFacebookLogin(mFacebookManager);
    }

    @Override
    public void onLogout(View view) {
        Common.logoutUser(this);
    }

    @Override
    public void onCategoryAction(View view) {
        // Views with any other id fall through and do nothing.
        switch (view.getId()) {
            case R.id.button1:
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.button2:
                startActivity(new Intent(this, ArticleActivity.class));
                break;
            case R.id.button3:
                startActivity(new Intent(this, MapGuideActivity.class));
                break;
        }
    }

    @Override
    public void onSelectCity(Bundle cityInfo) {
        // Cities already downloaded skip the sync. Otherwise the sync service gets the "bycity"
        // command with the city's id, and MainActivity opens at once without waiting for that
        // sync.
        if (!cityInfo.getBoolean("downloaded")) {
            Bundle args = new Bundle();
            args.putString("command", "bycity");
            args.putLong("id", cityInfo.getLong("id"));
            SyncUtils.runSyncService(this, args, null);
        }
        startActivity(new Intent(this, MainActivity.class));
    }
}
