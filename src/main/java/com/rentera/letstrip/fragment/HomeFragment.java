/*
 * Hosts the home screen. It switches between the login and logout button groups according to login
 * state, opens the city picker, and forwards button presses to the host's callback. Login state is
 * re-read when the view is built and on each start. Between onStart and onStop it is also re-read
 * whenever shared preferences or the state saver report a change to the login user id key. A city
 * chosen in the child CitiesSelectorFragment updates the button text, closes the dialog, is saved
 * as the current city and is passed on to the callback.
 */
package com.rentera.letstrip.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;
import com.s16.app.StateSaver;

public class HomeFragment extends Fragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        CitiesSelectorFragment.OnCitySelectListener,
        StateSaver.OnStateSaveChangeListener {
    public interface HomeFragmentInteractionCallback {
        void onLogin(View view);
        void onFacebookLogin(View view);
        void onLogout(View view);
        void onCategoryAction(View view);
        void onSelectCity(Bundle cityInfo);
    }

    /**
     * Set only when the attaching context implements the callback. While it is null, every perform
     * method does nothing.
     */
    private HomeFragmentInteractionCallback mListener;
    private ViewGroup mLoginActions;
    private ViewGroup mLogoutActions;

    private TextView mButtonSelectCity;

    public HomeFragment()
    {
    }

    /**
     * One listener is shared by the three category buttons, and the callback tells them apart by
     * the view it receives.
     */
    private View.OnClickListener mCategoryClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            performShowCategory(view);
        }
    };

    private View.OnClickListener mSelectCityClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            performSelectCity(view);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);

        mLoginActions = (ViewGroup) view.findViewById(R.id.frameHomeLoginAction);
        mLogoutActions = (ViewGroup) view.findViewById(R.id.frameHomeLogoutAction);

        mButtonSelectCity = (TextView) view.findViewById(R.id.textSelectCities);
        mButtonSelectCity.setOnClickListener(mSelectCityClick);

        View buttonLogin = mLoginActions.findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogin(v);
            }
        });
        View buttonFacebookLogin = mLoginActions.findViewById(R.id.actionFacebookLogin);
        buttonFacebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performFacebookLogin(v);
            }
        });

        View buttonLogout = mLogoutActions.findViewById(R.id.buttonLogout);
        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogout(v);
            }
        });

        // All three ids must exist in the inflated layout, because each lookup is used without a
        // null check.
        int[] btnIds = { R.id.button1, R.id.button2, R.id.button3};
        for (int btnId : btnIds) {
            View btnCategory = view.findViewById(btnId);
            btnCategory.setOnClickListener(mCategoryClick);
        }
        // Sets the initial visibility. onStart brings it up to date, and later login changes arrive
        // through the listeners registered there.
        updateLogin();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeFragmentInteractionCallback) {
            mListener = (HomeFragmentInteractionCallback) context;
        }
    }

    @Override
    public void onDetach() {
        if (mListener != null) {
            mListener = null;
        }
        super.onDetach();
    }

    /**
     * Login state is watched in both shared preferences and the state saver, under the key
     * "prefs_login_user_id". Registration is undone in onStop, so changes made while stopped are
     * picked up here.
     */
    @Override
    public void onStart() {
        super.onStart();
        Common.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
        Common.getDefaultStateSaver(getContext()).registerOnStateSaveChangeListener(this);
        updateLogin();
    }

    @Override
    public void onStop() {
        Common.getDefaultStateSaver(getContext()).unregisterOnStateSaveChangeListener(this);
        Common.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Both change listeners react only to this key and ignore every other key.
        if ("prefs_login_user_id".equals(key)) {
            updateLogin();
        }
    }

    @Override
    public void onStateSaveChanged(StateSaver stateSaver, String key) {
        if ("prefs_login_user_id".equals(key)) {
            updateLogin();
        }
    }

    @Override
    public void onCitySelected(Dialog dlg, Bundle cityInfo) {
        // The keys "text" and "id" are the ones CitiesSelectorFragment.performAccept fills.
        String cityName = cityInfo.getString("text");
        mButtonSelectCity.setText(cityName);
        // Closed here because the selector leaves dismissal to its listener whenever one is set.
        dlg.dismiss();
        long cityId = cityInfo.getLong("id");
        // The city is saved before the host callback is told about it.
        Common.saveCurrentCity(getContext(), cityId, cityName);
        if (mListener != null) {
            mListener.onSelectCity(cityInfo);
        }
    }

    private void updateLogin() {
        // Guards calls made before the views exist; the views are set only in onCreateView.
        if (mLoginActions != null && mLogoutActions != null) {
            if (Common.isLoggedIn(getContext())) {
                mLoginActions.setVisibility(View.GONE);
                mLogoutActions.setVisibility(View.VISIBLE);
            }
            else {
                mLoginActions.setVisibility(View.VISIBLE);
                mLogoutActions.setVisibility(View.GONE);
            }
        }
    }

    private void performSelectCity(View view) {
        CitiesSelectorFragment frag = new CitiesSelectorFragment();
        // If the host activity implements the selector's listener, the child's onAttach replaces
        // this listener with the activity.
        frag.setOnCitySelectListener(this);
        // Using the child fragment manager makes this fragment the selector's parent fragment, so
        // its onAttach can find this listener again after recreation.
        frag.show(getChildFragmentManager(), "CitiesSelectorFragment");
    }

    private void performLogin(View view) {
        // Each perform method only forwards the clicked view to the host callback, and does
        // nothing when there is no callback.
        if (mListener != null) {
            mListener.onLogin(view);
        }
    }

    private void performFacebookLogin(View view) {
        if (mListener != null) {
            mListener.onFacebookLogin(view);
        }
    }

    private void performLogout(View view) {
        if (mListener != null) {
            mListener.onLogout(view);
        }
    }

    private void performShowCategory(View view) {
        if (mListener != null) {
            mListener.onCategoryAction(view);
        }
    }
}
