/*
 * Shows a title-less dialog where the user types a trip plan title and picks one of eight colours
 * from a radio group. On accept, a non-empty title is inserted through the content resolver at the
 * trip plan table URI, along with the current login's user id, the chosen colour and the current
 * time. onCreateView loads the colour table before any button can be clicked. performAccept maps
 * the checked radio button to a colour by its child position. Whether or not a row was inserted,
 * the dialog then goes to the accept listener if one is set, and is dismissed otherwise.
 */
package com.rentera.letstrip.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;
import com.rentera.letstrip.data.DataContents;
import com.s16.drawing.Color;

public class AddNewTripPlanFragment extends DialogFragment {
    public interface OnAcceptListener {
        void onAccept(Dialog dialog);
    }

    private EditText mTextAddNew;
    private RadioGroup mGroupColorsSelector;
    private OnAcceptListener mOnAcceptListener;
    /**
     * RGB values in the order user_color_1 to user_color_8. Index i must line up with the i-th
     * child of the radio group, because performAccept picks the colour by child position.
     */
    private int[] mColors;

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Dialog_NoTitle);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_add_new_trip_plan, container, false);
        initUserColors();
        mTextAddNew = (EditText) rootView.findViewById(R.id.textAddNew);
        mGroupColorsSelector=(RadioGroup)rootView.findViewById(R.id.frameColorSelector);
        
        View actionAccept = rootView.findViewById(R.id.actionAccept);
        actionAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                performAccept(v);
            }
        });
        View actionCancel = rootView.findViewById(R.id.actionCancel);
        actionCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                performCancel(v);
            }
        });
                
        return rootView;
    }

    private void initUserColors(){
    	// Filled only once per fragment instance, so a later onCreateView reuses the same array.
    	if(mColors==null){
	    	mColors=new int[8];
	    	int count=0;
	    	int[] colors=new int[]{
	    			R.color.user_color_1,
	    			R.color.user_color_2,
	    			R.color.user_color_3,
	    			R.color.user_color_4,
	    			R.color.user_color_5,
	    			R.color.user_color_6,
	    			R.color.user_color_7,
	    			R.color.user_color_8,
	    	};
	    	for(int color_id : colors){	    		
	    		int color=ContextCompat.getColor(getContext(), color_id);
	    		// count runs from 0 to 7, filling exactly the eight slots because the resource
	    		// list has eight entries. Each resolved colour is passed through Color and getRGB
	    		// before it is stored.
	    		mColors[count++]=(new Color(color)).getRGB();
	    	}
    	}
    }
    
    public void setOnAcceptListener(OnAcceptListener listener) {
        mOnAcceptListener = listener;
    }

    private void performAccept(View v) {
        if (mTextAddNew != null) {
            final String text = mTextAddNew.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                final Uri uri = DataContents.TABLE_TRIPPLAN.getUri();
                final ContentValues values = new ContentValues();
                
                // With no current login the row is stored with userid -1.
                Bundle user = Common.getCurrentLogin(getContext());
                
                if (user != null) {
                    values.put("userid", user.getLong("id"));
                }
                else {
                	values.put("userid", -1);
                }
                
                // Stays the first colour when no button is checked, where the checked id is -1 and
                // no child matches. For example, if the third child is checked, the loop stops at
                // i = 2 and stores mColors[2].
                int color=mColors[0];
                int colorId=mGroupColorsSelector.getCheckedRadioButtonId();
                for(int i=0;i<mGroupColorsSelector.getChildCount();i++){
                	if(mGroupColorsSelector.getChildAt(i).getId()==colorId){
                		color=mColors[i];
                		break;
                	}
                }
                
                values.put("title", text);
                values.put("description", "");
                values.put("color", color);
                // Milliseconds since the epoch, taken at the moment of the insert.
                values.put("updated_date", System.currentTimeMillis());
                getContext().getContentResolver().insert(uri, values);
            }
        }
        // Also reached when the title was empty and nothing was inserted. A listener takes over
        // closing the dialog, since dismiss is skipped when one is set.
        if (mOnAcceptListener != null) {
            mOnAcceptListener.onAccept(getDialog());
        }
        else {
            getDialog().dismiss();
        }
    }

    private void performCancel(View v) {
        // Uses cancel rather than dismiss, so any cancel listener on the dialog fires.
        getDialog().cancel();
    }
}
