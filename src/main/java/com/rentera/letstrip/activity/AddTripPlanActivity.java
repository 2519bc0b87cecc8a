/*
 * Lets the user attach the item named by the launching intent to a trip plan, or first create a
 * new plan and then attach to it. onCreate loads eight user colors, finds the views and calls
 * dataBind. dataBind queries the trip plan table by title, limited to the logged-in user when
 * there is one, and rebuilds the radio group so that button ids and mTripPlanList stay in step by
 * position. performAddNew inserts a plan with the chosen color, remembers its title in mAddedText
 * and rebinds so the new row comes back checked. performAccept maps the checked button back to its
 * plan, inserts a trip plan item row holding the intent's category type and id, and closes the
 * screen on success.
 */
package com.rentera.letstrip.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.R;
import com.rentera.letstrip.data.DataContents;
import com.s16.app.IdNameValuePair;
import com.s16.drawing.Color;
import com.s16.drawing.ColorBoxDrawable;

public class AddTripPlanActivity extends AppCompatActivity {

    protected static final String TAG = AddTripPlanActivity.class.getSimpleName();

    // Radio button ids of the trip plan list start here; id - BASE_ID is the list position
    private static final int BASE_ID = 0x1000;

    private EditText mTextAddNew;
    private RadioGroup mGroupColorsSelector;
    private TextView mTextRemark;
    private RadioGroup mListTripPlan;

    /**
     * Filled by dataBind so that index i holds the plan shown by the radio button with id BASE_ID
     * + i, which lets performAccept find the plan id for the checked button.
     */
    private IdNameValuePair[] mTripPlanList;
    /**
     * Eight RGB values loaded once by initUserColors; index i must match the i-th child of the
     * color selector group, because performAddNew pairs them by position.
     */
    private int[] mColors;

    /**
     * List position to check after a rebind; -1 makes dataBind match rows by mAddedText instead.
     * Its default of 0 means the first plan by title is checked on the first bind.
     */
    private int mSelectedTripPlanPos;
    /**
     * Title of the plan just inserted by performAddNew; dataBind checks the first row with that
     * title and then clears this field.
     */
    private String mAddedText;

    protected Context getContext() { return this; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_trip_plan);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Colors are loaded before any click can reach performAddNew, which reads mColors[0] as
        // its default color.
        initUserColors();
        mTextAddNew = findViewById(R.id.textAddNew);
        mGroupColorsSelector = findViewById(R.id.frameColorSelector);
        mListTripPlan = findViewById(R.id.listTripPlan);
        mTextRemark = findViewById(R.id.textDescription);

        // dataBind needs mListTripPlan, so it must run after the views are looked up.
        dataBind();

        View actionAddNew = findViewById(R.id.actionAddNew);
        actionAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAddNew(v);
            }
        });

        View actionAccept = findViewById(R.id.actionAccept);
        actionAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAccept(v);
            }
        });

        View actionCancel = findViewById(R.id.actionCancel);
        actionCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performCancel(v);
            }
        });

        mTextRemark.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    /**
     * Home acts as Back and the settings item opens SettingsActivity, both returning true; any
     * other item is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }
        else if (id == R.id.action_settings) {
            performShowSettings();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The null check keeps an existing array on a repeat call. Each resource is resolved through
     * ContextCompat and passed through Color(...).getRGB(). The array length of 8 must equal the
     * number of resources listed.
     */
    private void initUserColors() {
        if(mColors == null) {
            mColors = new int[8];
            int i = 0;
            for(int res: new int[]{
                    R.color.user_color_1,
                    R.color.user_color_2,
                    R.color.user_color_3,
                    R.color.user_color_4,
                    R.color.user_color_5,
                    R.color.user_color_6,
                    R.color.user_color_7,
                    R.color.user_color_8,
            }) {
                int color = ContextCompat.getColor(getContext(), res);
                mColors[i++] = new Color(color).getRGB();
            }
        }
    }

    /**
     * Rebuilds the plan radio list from a fresh query and restores the check mark, either by
     * remembered position or by the title just added.
     */
    private void dataBind() {
        if(mListTripPlan != null) {
            Uri uri = DataContents.TABLE_TRIPPLAN.getUri();
            String selection = null;
            String[] selectionArgs = null;
            Bundle user = Common.getCurrentLogin(getContext());
            // Without a login no selection is passed, so every trip plan row is listed.
            if (user != null) {
                long userId = user.getLong("id");
                selection = "`userid` IS ?";
                selectionArgs = new String[]{String.valueOf(userId)};
            }

            LayoutInflater inflater = LayoutInflater.from(getContext());
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT
            );

            // Stays -1 when no row qualifies, and then nothing is checked after the rebuild.
            int selectedItemId = -1;

            // A pending added title takes priority: setting the position to -1 switches the loop
            // to title matching, and the field stays -1 for later binds.
            if(!TextUtils.isEmpty(mAddedText)) {
                mSelectedTripPlanPos = -1;
            }

            Cursor cursor = getContext().getContentResolver().query(
                    uri,
                    new String[] {
                            "_id",
                            "title",
                            "color"
                    },
                    selection,
                    selectionArgs,
                    "`title` ASC "
            );

            if(cursor != null) {
                IdNameValuePair item;
                // The array is sized to the row count and the group is emptied first, so a repeat
                // bind replaces the buttons instead of appending to them. On an empty result both
                // end up empty and nothing is checked.
                mTripPlanList = new IdNameValuePair[cursor.getCount()];
                mListTripPlan.removeAllViews();
                if (cursor.moveToFirst()) {

                    String title;
                    int color;
                    RadioButton itemView;

                    // Row i gets the id BASE_ID + i; for example, the third plan by title (i = 2)
                    // gets 0x1002, and performAccept maps that back to position 2.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        if (cursor.moveToPosition(i)) {
                            int colIdx = cursor.getColumnIndex("_id");
                            if (colIdx > -1) {
                                item = new IdNameValuePair(cursor.getLong(colIdx));

                                colIdx = cursor.getColumnIndex("title");
                                title = cursor.getString(colIdx);
                                item.setValue(title);

                                colIdx = cursor.getColumnIndex("color");
                                color = cursor.getInt(colIdx);

                                itemView = (RadioButton) inflater.inflate(R.layout.list_item_radio, mListTripPlan, false);
                                itemView.setId(i + BASE_ID);
                                itemView.setText(title);

                                // Only the first row whose title equals mAddedText is chosen;
                                // clearing mAddedText makes later comparisons with null fail, so a
                                // later row with the same title is not picked.
                                if(mSelectedTripPlanPos == -1) {
                                    if(title.equals(mAddedText)) {
                                        selectedItemId = itemView.getId();
                                        mAddedText = null;
                                    }
                                }
                                else if(mSelectedTripPlanPos == i) {
                                    selectedItemId = itemView.getId();
                                }

                                // The plan's stored color is drawn as an opaque swatch at the end
                                // of the button.
                                ColorBoxDrawable colorDrawable = new ColorBoxDrawable(getContext(), color);
                                colorDrawable.setAlpha(0xFF);
                                itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, colorDrawable, null);
                                mListTripPlan.addView(itemView, params);

                                mTripPlanList[i] = item;
                            }
                        }
                    }

                    mListTripPlan.requestLayout();

                    if (selectedItemId > -1) {
                        mListTripPlan.check(selectedItemId);
                    }
                }

                // Reached whether or not the cursor had rows, so the cursor is always closed once
                // it is non-null.
                cursor.close();
            }
        }
    }

    /**
     * Returns the lowercased category type extra, or an empty string when it is missing;
     * performAccept stores it as the item's type.
     */
    protected String getArgsCategoryType() {
        if(getIntent() != null) {
            String value = getIntent().getStringExtra("categoryType");
            if(value != null)
                return value.toLowerCase();
        }
        return "";
    }

    /**
     * Returns the id extra of the item being attached, or -1 when it is absent; performAccept
     * writes it as refrenceid.
     */
    protected long getArgsId() {
        return getIntent() != null
                ? getIntent().getLongExtra("id", -1)
                : -1;
    }

    private void performShowSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Does nothing when the input is empty. Otherwise it saves a plan row with an empty
     * description and the current time, then rebinds.
     */
    private void performAddNew(View v) {
        if(mTextAddNew != null) {
            String text = mTextAddNew.getText().toString();
            if(!TextUtils.isEmpty(text)) {
                Uri uri = DataContents.TABLE_TRIPPLAN.getUri();
                ContentValues values = new ContentValues();

                Bundle user = Common.getCurrentLogin(getContext());
                // Without a login the plan is saved with userid -1.
                if(user != null) {
                    values.put("userid", user.getLong("id"));
                }
                else {
                    values.put("userid", -1);
                }

                // The first color is used when no color button is checked; otherwise the checked
                // child's index picks the color. For example, checking the fourth child gives
                // mColors[3].
                int checkedColor = mColors[0];
                int checkedId = mGroupColorsSelector.getCheckedRadioButtonId();

                for (int i = 0; i < mGroupColorsSelector.getChildCount(); i++) {
                    if (mGroupColorsSelector.getChildAt(i).getId() == checkedId) {
                        checkedColor = mColors[i];
                        break;
                    }
                }

                values.put("title", text);
                values.put("description", "");
                values.put("color", checkedColor);
                values.put("updated_date", System.currentTimeMillis());

                getContext().getContentResolver().insert(uri, values);

                // The title is recorded before dataBind runs so the rebind can check the new row,
                // and the input is cleared for the next entry.
                mAddedText = text;
                mTextAddNew.setText(R.string.empty_string);
                dataBind();
            }
        }
    }

    /**
     * Requires a checked plan. It inserts an item row that links the plan to the intent's category
     * type and id, and shows a message and finishes only when the insert returns a URI.
     */
    private void performAccept(View v) {
        if(mTextRemark != null) {
            int checkedId = mListTripPlan.getCheckedRadioButtonId();
            if(checkedId > -1) {
                String remark = mTextRemark.getText().toString();
                // Reverses the id scheme used by dataBind; id 0x1002 gives position 2.
                int position = checkedId - BASE_ID;
                long tripPlanId = mTripPlanList[position].getId();

                ContentValues values = new ContentValues();
                values.put("tripplanid", tripPlanId);
                values.put("type", getArgsCategoryType());
                values.put("refrenceid", getArgsId());
                values.put("remark", remark);
                values.put("updated_date", System.currentTimeMillis());

                Uri uri = DataContents.TABLE_TRIPPLAN_ITEM.getUri();
                uri = getContext().getContentResolver().insert(uri, values);

                // When insert returns null, the screen stays open and no message is shown.
                if(uri != null) {
                    Common.showMessage(getContext(), R.string.message_tripplan_added);
                    finish();
                }
            }
            else {
                // No plan is checked, so the user is told to pick one.
                Common.showMessage(getContext(), R.string.message_require_tripplan_title);
            }
        }
    }

    private void performCancel(View v) {
        onBackPressed();
    }
}
