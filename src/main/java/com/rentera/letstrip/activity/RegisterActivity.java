/*
 * Collects a user name, password, confirmation and email, validates them, and asks
 * AuthenticationManager to register the account. The activity is also the manager's callback:
 * onAuthPreExecute shows a blocking progress dialog, and the other callbacks hide it and then
 * finish with RESULT_OK, show a failure toast, or finish with RESULT_CANCELED. The terms link
 * opens TermsOfUseActivity, and the agreement check box must be ticked before any request is sent.
 */
package com.rentera.letstrip.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.rentera.letstrip.R;
import com.rentera.letstrip.helper.AuthenticationManager;

public class RegisterActivity extends AppCompatActivity implements AuthenticationManager.AuthenticateCallback {
    protected static final String TAG = RegisterActivity.class.getSimpleName();

    private EditText mTextUserName;
    private EditText mTextPassword;
    private EditText mTextConfirmPassword;
    private EditText mTextEmail;
    /**
     * Must be checked to register. Its error is cleared as soon as it is toggled either way.
     */
    private CheckBox mActionAgree;
    private ProgressDialog mProgressDialog;

    private AuthenticationManager mAuthManager;

    protected Context getContext(){
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View textTermOfService = findViewById(R.id.textTermOfService);
        textTermOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performTermOfService(v);
            }
        });

        View buttonRegister = findViewById(R.id.actionRegister);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performRegister(view);
            }
        });

        mTextUserName = (EditText) findViewById(R.id.textUserName);
        mTextPassword = (EditText) findViewById(R.id.textPassword);
        mTextConfirmPassword = (EditText) findViewById(R.id.textComfirmPassword);
        mTextEmail = (EditText) findViewById(R.id.textEmail);
        mActionAgree = (CheckBox) findViewById(R.id.actionAgree);
        mActionAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mActionAgree.setError(null);
            }
        });


        // Receives this activity, which implements AuthenticateCallback, so results arrive in the
        // onAuth methods below.
        mAuthManager = new AuthenticationManager(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void performTermOfService(View v){
        Intent intent  = new Intent(getContext(), TermsOfUseActivity.class);
        startActivity(intent);
    }

    private void performRegister(View v){
        mTextUserName.setError(null);
        mTextPassword.setError(null);
        mTextConfirmPassword.setError(null);
        mTextEmail.setError(null);

        String userName = mTextUserName.getText().toString();
        String password = mTextPassword.getText().toString();
        String confirmPassword = mTextConfirmPassword.getText().toString();
        String email = mTextEmail.getText().toString();

        boolean cancel = false;
        View focusView = null;
        // All checks run, so every bad field is marked. Focus goes to the last failing one; for
        // example, the agreement box wins when it is unchecked alongside an empty user name.
        if(TextUtils.isEmpty(userName)){
            mTextUserName.setError(getString(R.string.error_field_required));
            focusView = mTextUserName;
            cancel = true;

        }
        // Unlike profile editing, a password is required here. The confirmation is checked
        // separately, first for being empty and then for an exact match.
        if(TextUtils.isEmpty(password)){
            mTextPassword.setError(getString(R.string.error_invalid_password));
            focusView = mTextPassword;
            cancel = true;
        }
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
        if(TextUtils.isEmpty(email)){
            mTextEmail.setError(getString(R.string.error_invalid_email));
            focusView = mTextEmail;
            cancel = true;
        }
        if(!mActionAgree.isChecked()){
            mActionAgree.setError(getString(R.string.error_field_required));
            focusView = mActionAgree;
            cancel = true;
        }

        if(cancel){
            focusView.requestFocus();
        }
        else{
            // Runs only when every check passed, and passes the password text as typed.
            mAuthManager.requestRegister(userName, password, email);
        }
    }


    @Override
    public void onAuthPreExecute() {
        showLoading(true);
    }

    @Override
    public void onAuthPostExecute(Long success) {
        showLoading(false);
        // A positive value counts as success and returns RESULT_OK to the caller. Zero or a
        // negative value keeps the form open and shows a toast.
        if(success > 0){
            setResult(RESULT_OK);
            finish();
        }else{
            showError();
        }
    }

    @Override
    public void onAuthError(Exception error) {
        // Errors are reported with the same toast as a failed result.
        showLoading(false);
        showError();
    }

    @Override
    public void onAuthCanceled() {
        showLoading(false);
        // A cancelled request closes the screen rather than keeping the form.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void showError(){
        Toast.makeText(getContext(), R.string.message_register_fail, Toast.LENGTH_LONG).show();
    }

    /**
     * Created on first use and not cancelable by the user, so it stays up until a callback hides
     * it.
     */
    protected void showLoading(boolean show) {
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

}
