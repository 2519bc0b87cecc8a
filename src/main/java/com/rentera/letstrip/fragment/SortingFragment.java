/*
 * Builds its dialog from the arguments on every creation, so "resid" and "mode" must be set before
 * it is shown. A tap reports the chosen index to the listener, which is then responsible for
 * dismissing the dialog. The listener lives only in a field, so after the fragment is recreated it
 * is null until set again.
 */
package com.rentera.letstrip.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.rentera.letstrip.R;

/**
 * Single-choice sort dialog. Arguments: "resid" (string-array of captions), "mode" (selected index).
 * Choosing an entry calls the listener with its index; the listener dismisses the dialog.
 */
public class SortingFragment extends DialogFragment {

    /**
     * Not saved with the fragment's state.
     */
    private OnAcceptListener mListener;

    public void setOnAcceptListener(OnAcceptListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.screen_sort_title);
        // The checked row starts at "mode", and a tap reports its index at once because there is
        // no OK button.
        builder.setSingleChoiceItems(args.getInt("resid"), args.getInt("mode"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onAccept((Dialog) dialog, which);
                } else {
                    // With no listener, a tap only closes the dialog.
                    dialog.dismiss();
                }
            }
        });
        return builder.create();
    }

    public interface OnAcceptListener {
        void onAccept(Dialog dialog, int mode);
    }
}
