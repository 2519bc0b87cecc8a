/*
 * Lets a logged-in user edit their profile row from the local register_user table and send the
 * changes to the remote server. onCreate wires the views and then calls dataBind, which fills the
 * form from the local row and records the row id, the stored password value and the create type.
 * performAccept validates the form, packs the values into ContentValues and hands them to
 * SaveDataTask. That task uploads a newly picked avatar if there is one, updates the user through
 * RemoteProvider and, on success, mirrors the values into the local table before the activity
 * finishes. The date of birth is shown as text but kept as epoch milliseconds in the field's tag.
 */
package com.rentera.letstrip.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.Constants;
import com.rentera.letstrip.R;
import com.rentera.letstrip.data.CountryListAdapter;
import com.rentera.letstrip.data.DataContents;
import com.rentera.letstrip.data.RemoteProvider;
import com.rentera.letstrip.helper.AvatarImageManager;
import com.rentera.letstrip.helper.ImageLoader;
import com.rentera.letstrip.helper.PickImageManager;
import com.s16.app.IOUtils;
import com.s16.app.Md5Checksum;
import com.s16.widget.CircleImageView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ProfilesEditActivity extends AppCompatActivity {
    protected static final String TAG = ProfilesEditActivity.class.getSimpleName();

    /**
     * Read from the createtype column in dataBind. Any value above 1 hides the password fields and
     * the change-avatar action, and the value is sent back unchanged on save.
     */
    private int mUserCreateType;
    private EditText mTextUserName;
    private EditText mTextPassword;
    private EditText mTextConfirmPassword;
    private EditText mTextEmail;

    private EditText mTextFirstName;
    private EditText mTextLastName;
    private EditText mTextDob;
    private EditText mTextCity;
    private AutoCompleteTextView mTextCountry;
    private RadioGroup mGroupGenders;


    private PickImageManager mPickImageManager;
    private CircleImageView mImageAvatar;
    /**
     * Set only by onImagePicked. When it is non-null, SaveDataTask copies and uploads this image
     * before the profile update.
     */
    private Uri mAvatarUri;
    private ProgressDialog mProgressDialog;
    /**
     * Password value read from the local row. It is sent back as-is when the password field is
     * left blank, so the update keeps the existing password.
     */
    private String mLastPassword;

    /**
     * Non-null while a save is running. performAccept ignores taps until onPostExecute or
     * onCancelled clears it.
     */
    private SaveDataTask mSaveDataTask = null;

    /**
     * Local row id read in dataBind. It stays 0 if nobody is logged in or no row matches.
     */
    private long mUserId;


    protected Context getContext(){
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiles_edit);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        mTextUserName = (EditText) findViewById(R.id.textUserName);
        mTextPassword = (EditText) findViewById(R.id.textPassword);
        mTextConfirmPassword = (EditText) findViewById(R.id.textComfirmPassword);
        mTextEmail = (EditText) findViewById(R.id.textEmail);
        mTextFirstName = (EditText) findViewById(R.id.textFirstName);
        mTextLastName = (EditText) findViewById(R.id.textLastName);
        mTextDob = (EditText) findViewById(R.id.textDob);
        // The date of birth is never typed in. With focus disabled, taps go to mDobClick, which
        // opens a date picker.
        mTextDob.setClickable(true);
        mTextDob.setFocusable(false);
        mTextDob.setCursorVisible(false);
        mTextDob.setOnClickListener(mDobClick);

        mGroupGenders = (RadioGroup) findViewById(R.id.radioGroupGender);

        mTextCity = (EditText) findViewById(R.id.textCity);
        mTextCountry = (AutoCompleteTextView) findViewById(R.id.textCountry);
        CountryListAdapter countryListAdapter = new CountryListAdapter(getContext());
        mTextCountry.setAdapter(countryListAdapter);

        mImageAvatar = (CircleImageView) findViewById(R.id.imageProfilesAvatar);
        // The default avatar drawable is shown while the image loads and if the URI cannot be
        // loaded.
        Uri avatarImageUri = AvatarImageManager.getInstance(getContext()).getAvatarImageUri();
        ImageLoader.with(getContext()).load(avatarImageUri)
            .placeholder(R.drawable.default_avatar)
            .error(R.drawable.default_avatar)
            .dontAnimate()
            .into(mImageAvatar);

        View actionCancel = findViewById(R.id.actionCancel);
        actionCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performCancel(view);
            }
        });
        View actionAccept = findViewById(R.id.actionAccept);
        actionAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performAccept(view);
            }
        });
        View actionChangeAvatar = findViewById(R.id.actionChangeAvatar);
        actionChangeAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performChangeAvatar(view);
            }
        });
        mPickImageManager = new PickImageManager(this);

        // Must run before the check below, because it is what sets mUserCreateType from the stored
        // row.
        dataBind();

        // Users whose create type is above 1 cannot change the avatar from this screen.
        if(mUserCreateType > 1){
            actionChangeAvatar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_settings) {
            performShowSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the image picker before the default handling.
        mPickImageManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set data into layout.
     */
    private void dataBind(){
        // Does nothing when nobody is logged in, which leaves the form empty and mUserId at 0.
        if(Common.isLoggedIn(getContext())){
            long userId = Common.getCurrentLogin(getContext()).getLong("id");
            // Looks up the local row whose _id equals the id from the current login. Only the
            // first matching row is read.
            Cursor cursor = getContext().getContentResolver().query(DataContents.TABLE_REGISTER_USER
                .getUri(), null, "`_id` IS ?", new String[]{String.valueOf(userId)}, null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    // Each column is optional: getColumnIndex returns -1 for a missing column, and
                    // that field is then left as it is.
                    int colIdx = cursor.getColumnIndex("_id");
                    if(colIdx > -1){
                        mUserId = cursor.getLong(colIdx);
                    }
                    colIdx = cursor.getColumnIndex("username");
                    if(colIdx > -1){
                        mTextUserName.setText(cursor.getString(colIdx));
                    }
                    // The password fields are never filled and only get a hint. A blank password
                    // at save time reuses mLastPassword.
                    mTextPassword.setHint(R.string.hint_password_nochanged);
                    mTextConfirmPassword.setHint(R.string.hint_password_nochanged);
                    colIdx = cursor.getColumnIndex("password");
                    if(colIdx > -1){
                        mLastPassword = cursor.getString(colIdx);
                    }
                    colIdx = cursor.getColumnIndex("emailid");
                    if(colIdx > -1){
                        mTextEmail.setText(cursor.getString(colIdx));
                    }

                    colIdx = cursor.getColumnIndex("firstname");
                    if(colIdx > -1){
                        mTextFirstName.setText(cursor.getString(colIdx));
                    }
                    colIdx = cursor.getColumnIndex("lastname");
                    if(colIdx > -1){
                        mTextLastName.setText(cursor.getString(colIdx));
                    }
                    colIdx = cursor.getColumnIndex("gender");
                    if(colIdx > -1){
                        // 1 checks male and 2 checks female. Any other value leaves no button
                        // checked, and performAccept maps back the same way, with 0 for none.
                        int gender = cursor.getInt(colIdx);
                        if(gender == 1){
                            mGroupGenders.check(R.id.radioGenderMale);

                        }else if(gender  == 2){
                            mGroupGenders.check(R.id.radioGenderFemale);
                        }
                    }
                    colIdx = cursor.getColumnIndex("dob");
                    if(colIdx > -1){
                        // The stored dob is epoch milliseconds. The raw value goes into the tag,
                        // while the text shows it formatted with Constants.DATE_FORMAT.
                        long time = cursor.getLong(colIdx);
                        mTextDob.setTag(Long.valueOf(time));

                        Date date = new Date(time);
                        mTextDob.setText(Constants.DATE_FORMAT.format(date));
                    }

                    colIdx = cursor.getColumnIndex("country");
                    if(colIdx > -1){
                        mTextCountry.setText(cursor.getString(colIdx));
                    }
                    colIdx = cursor.getColumnIndex("city");
                    if(colIdx > -1){
                        mTextCity.setText(cursor.getString(colIdx));
                    }

                    colIdx = cursor.getColumnIndex("createtype");
                    if(colIdx > -1){
                        mUserCreateType = cursor.getInt(colIdx);
                    }
                    // Create types above 1 hide both password fields and their dividers, so those
                    // users cannot change a password here.
                    if(mUserCreateType > 1){
                        mTextPassword.setVisibility(View.GONE);
                        mTextConfirmPassword.setVisibility(View.GONE);
                        findViewById(R.id.dividerPassword).setVisibility(View.GONE);
                        findViewById(R.id.dividerComfirmPassword).setVisibility(View.GONE);
                    }
                }
                // The cursor is closed whenever the query returned one, whether or not a row was
                // found.
                cursor.close();
            }
        }
    }

    /**
     * Perform show settings screen action.
     */
    private void performShowSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }



    /**
     * Validate the input and save the profile changes.
     */
    private void performAccept(View v) {

        // A second tap while SaveDataTask is running does nothing.
        if(mSaveDataTask == null){
            // Clears errors left by any previous attempt before validating again.
            mTextUserName.setError(null);
            mTextPassword.setError(null);
            mTextConfirmPassword.setError(null);
            mTextEmail.setError(null);
            mTextFirstName.setError(null);
            mTextLastName.setError(null);
            String userName = mTextUserName.getText().toString();
            String password = mTextPassword.getText().toString();
            String confirmPassword = mTextConfirmPassword.getText().toString();
            String email = mTextEmail.getText().toString();
            String firstName = mTextFirstName.getText().toString();
            String lastName = mTextLastName.getText().toString();
            String dobStr = mTextDob.getText().toString();
            String city = mTextCity.getText().toString();
            String country = mTextCountry.getText().toString();
            boolean cancel = false;
            View focusView = null;
            // Every check runs, so all invalid fields show their errors at once. focusView ends at
            // the last failing field in this order; for example, an empty user name and an empty
            // email put focus on the email field.
            if(TextUtils.isEmpty(userName)){
                mTextUserName.setError(getString(R.string.error_field_required));
                focusView = mTextUserName;
                cancel = true;

            }
            // A password is optional when editing. Only when one is typed must the confirmation be
            // non-empty and equal to it.
            if(!TextUtils.isEmpty(password)){
                if(TextUtils.isEmpty(confirmPassword)){
                    mTextConfirmPassword.setError(getString(R.string.error_invalid_password));
                    focusView = mTextConfirmPassword;
                    cancel = true;
                }
                else if(!password.equals(confirmPassword)){
                    mTextConfirmPassword.setError(getString(R.string.error_password_not_match));
                    focusView = mTextConfirmPassword;
                    cancel = true;
                }
            }
            if(TextUtils.isEmpty(email)){
                mTextEmail.setError(getString(R.string.error_invalid_email));
                focusView = mTextEmail;
                cancel = true;
            }
            if(TextUtils.isEmpty(firstName)){
                mTextFirstName.setError(getString(R.string.error_field_required));
                focusView = mTextFirstName;
                cancel = true;
            }
            if(TextUtils.isEmpty(lastName)){
                mTextLastName.setError(getString(R.string.error_field_required));
                focusView = mTextLastName;
                cancel = true;
            }
            // This default is sent when the date-of-birth text is empty or does not parse as
            // dd/MM/yyyy. A parsed date such as 31/12/1990 is re-formatted with
            // Constants.DATE_FORMAT_SQL.
            String dob = "1900/01/01";
            if(!TextUtils.isEmpty(dobStr)){
                Date dobDate = parseDate(dobStr, "dd/MM/yyyy");
                if(dobDate != null ){
                    dob = Constants.DATE_FORMAT_SQL.format(dobDate);
                }
            }
            // 0 means no gender is selected.
            int gender = 0;
            if(mGroupGenders.getCheckedRadioButtonId() == R.id.radioGenderMale){
                gender = 1;
            }else if(mGroupGenders.getCheckedRadioButtonId() == R.id.radioGenderFemale){
                gender = 2;
            }
            if(cancel){
                focusView.requestFocus();
            }
            else{

                ContentValues saveData = new ContentValues();
                // The id rides along in the values only to reach SaveDataTask, which removes it
                // before the update.
                saveData.put("id", mUserId);
                saveData.put("username", userName);
                saveData.put("emailid", email);
                if(!TextUtils.isEmpty(password)){
                    // A new password is stored as its Md5Checksum encoding, while a blank field
                    // resends the previously stored value.
                    String encodedPassword = Md5Checksum.encode(password);
                    saveData.put("password", encodedPassword);
                }else{
                    saveData.put("password", mLastPassword);
                }
                saveData.put("firstname", firstName);
                saveData.put("lastname", lastName);
                saveData.put("gender", gender);
                saveData.put("dob", dob);
                saveData.put("country", country);
                saveData.put("city", city);
                // createtype is sent back exactly as dataBind loaded it.
                saveData.put("createtype", mUserCreateType);
                mSaveDataTask = new SaveDataTask();
                mSaveDataTask.execute(saveData);
            }

        }


    }

    /**
     * set date when date selected.
     */
    private void onDobDateSet(int year, int month, int day) {
        // Calendar.set keeps the current time of day and takes the zero-based month that
        // DatePicker supplies, so picking 5 March 1990 arrives as (1990, 2, 5). The text and the
        // millisecond tag are updated together.
        if(mTextDob != null){
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);

            Date date  = new Date(calendar.getTimeInMillis());
            mTextDob.setText(Constants.DATE_FORMAT.format(date));
            mTextDob.setTag(Long.valueOf(calendar.getTimeInMillis()));
        }
    }

    /**
     * Perform cancel editing
     */
    private void performCancel(View v) {
        onBackPressed();
    }

    /**
     * Perform show Dialog to select pick avatar image from devices.
     */
    private void performChangeAvatar(View v){
        // Only the first URI is used when several come back. A null or empty result leaves the
        // avatar unchanged.
        mPickImageManager.showPickImageDialog(new PickImageManager.OnPickImageListener() {
            @Override
            public void onPickImageSuccess(PickImageManager sender, Uri... imageUri) {
                if(imageUri != null && imageUri.length > 0){
                    onImagePicked(imageUri[0]);
                }
            }
        });
    }

    private void onImagePicked(Uri imageUri){
        if(imageUri != null){
            // The image is only previewed here. It is copied and uploaded when the profile is
            // saved.
            mAvatarUri = imageUri;
            mImageAvatar.setImageURI(imageUri);
        }
    }

    /**
     * The dialog is created on first use and cannot be dismissed by the user.
     */
    private void showLoading(boolean show) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setCancelable(false);
        }

        if (show && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        } else if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Returns null instead of throwing when the text does not match the pattern, so callers can
     * fall back to a default. Parsing uses the default locale and time zone.
     */
    private Date parseDate(String date, String format){
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date result = null;
        try {
            result = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    private View.OnClickListener mDobClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    onDobDateSet(year, monthOfYear, dayOfMonth);
                }
            };

            Calendar calendar = Calendar.getInstance();

            // The picker opens on the date already in the field, read back as dd/MM/yyyy, or on
            // today when the field is empty or does not parse.
            String dobStr = ((EditText)v).getText().toString();
            Date dobDate = parseDate(dobStr, "dd/MM/yyyy");
            if(dobDate != null){
                calendar.setTime(dobDate);
            }

            int year = calendar.get(Calendar.YEAR);
            int monthOfYear = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dialog = new DatePickerDialog(getContext(), dateSetListener, year, monthOfYear, dayOfMonth);
            dialog.show();
        }
    };


    /**
     * Takes the single ContentValues built by performAccept. doInBackground runs off the main
     * thread, while onPreExecute and onPostExecute show and hide the progress dialog.
     */
    public class SaveDataTask extends AsyncTask<ContentValues, Void, Boolean>{
        @Override
        protected Boolean doInBackground(ContentValues... params) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}

            // Only the first argument is used. The id is taken out so it is not sent as a column;
            // it serves instead in the where clauses and the avatar file name.
            ContentValues values = params[0];
            long id = values.getAsLong("id");
            values.remove("id");
            Uri uri = RemoteProvider.getUriBuilder("update_user").build();

            // When an avatar was picked, it is copied into the user image folder under a name
            // derived from the id and then sent through the provider's upload call. The profile
            // update below runs whether or not this succeeds.
            if(mAvatarUri != null){
                Bundle extras = new Bundle();
                String fileName = AvatarImageManager.createAvatarFileName(id);
                File userImagesDir = Constants.getUserImageFolder(getContext());
                if(userImagesDir != null){
                    File destFile = new File(userImagesDir, fileName);
                    if(IOUtils.copyFile(getContext(), mAvatarUri, destFile)){
                        extras.putString("__method", "upload_userimage");
                        extras.putString("__id", String.valueOf(id));
                        extras.putString("uploadFileName", fileName);
                        extras.putString("uploadFile", destFile.getAbsolutePath());
                        extras.putString("type", "profile");
                        Bundle result = getContext().getContentResolver().call(RemoteProvider.CONTENT_URI, "upload", null, extras);
                        if(result != null && !Bundle.EMPTY.equals(result)){

                        }
                    }
                }
            }

            // Updates the remote register_user row with this id. The local table is touched only
            // when this reports at least one changed row.
            int result = getContext().getContentResolver().update(uri, values, "`register_user`.`id` = " + String.valueOf(id), null);
            if(result > 0){
                // Store the date of birth locally as milliseconds
                String dobStr = values.getAsString("dob");
                if(!TextUtils.isEmpty(dobStr)){
                    Date dobDate = null;
                    try {
                        // The remote side received dob as a DATE_FORMAT_SQL string, but the local
                        // row keeps epoch milliseconds, which is what dataBind reads. If parsing
                        // fails, the string stays in the values.
                        dobDate = Constants.DATE_FORMAT_SQL.parse(dobStr);
                        if(dobDate != null){
                            values.remove("dob");
                            values.put("dob", dobDate.getTime());
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // These local-only columns are added after the remote update, so they are never
                // sent to the server.
                values.put("usertype", Integer.valueOf(0));
                values.put("updated_date", System.currentTimeMillis());
                result = getContext().getContentResolver().update(DataContents.TABLE_REGISTER_USER.getUri(), values, "`_id` IS ?", new String[]{String.valueOf(id)});
                Log.i(TAG, "Update result=" +result);
            }
            // True only when the remote update and then the local update both changed a row.
            return Boolean.valueOf(result > 0);
        }

        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Clearing the task lets performAccept start another save. On failure the screen stays
            // open with no message.
            mSaveDataTask = null;
            showLoading(false);
            if(result.equals(Boolean.TRUE)){
                Common.showMessage(getContext(), R.string.message_save_success);
                finish();
            }

        }

        @Override
        protected void onCancelled() {
            // A cancelled save also clears the task, so the form can be submitted again.
            mSaveDataTask = null;
            showLoading(false);
        }
    }
}
