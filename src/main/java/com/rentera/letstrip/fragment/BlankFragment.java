/*
 * Supplies an empty placeholder fragment whose view is a bare FrameLayout sized to fill its
 * parent, with no content and no state.
 */
package com.rentera.letstrip.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlankFragment extends Fragment {

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public BlankFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(layoutParams);
        return frameLayout;
    }

}
