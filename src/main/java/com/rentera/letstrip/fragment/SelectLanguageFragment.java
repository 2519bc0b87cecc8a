/*
 * Picks the app language in two steps. The first dialog offers English or Myanmar; English is
 * saved at once as "en". Myanmar opens a second list whose entries save "my-zg" or "my-mm".
 */
package com.rentera.letstrip.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;

public class SelectLanguageFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only delegates; the dialog itself comes from onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final String language = Common.getCurrentLanguage(getContext());
        // Any language code starting with "my" preselects entry 1, the Myanmar entry.
        int selectPosition = (language.startsWith("my") ? 1 : 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.prefs_languages_selector);
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.prefs_home_languages_selector), selectPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    dialog.dismiss();
                    Common.setCurrentLanguage(getContext(), "en");

                } else {
                    // Called before dismiss, while getContext and getResources still work in this
                    // fragment.
                    showMyanmarLanguageSelect();
                    dialog.dismiss();
                }
            }
        });

        return builder.create();
    }

    private void showMyanmarLanguageSelect() {
        // Kept here: this fragment is dismissed, and so has no context, when an entry is tapped.
        final Context context = getContext();
        final String language = Common.getCurrentLanguage(context);
        // Only an exact "my-mm" preselects entry 1. Every other value, "my-zg" included,
        // preselects entry 0.
        int selectPosition = (language.equals("my-mm") ? 1 : 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.prefs_my_languages_selector), selectPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // Uses the captured context, because the fragment has been dismissed by the
                    // time this runs.
                    Common.setCurrentLanguage(context, "my-zg");

                } else {
                    Common.setCurrentLanguage(context, "my-mm");
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
