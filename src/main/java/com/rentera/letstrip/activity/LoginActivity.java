/*
 * Sign-in screen that checks the user name and password fields, then passes the login or
 * password-reset request to an AuthenticationManager created with this activity as its callback.
 * The manager reports back through the four callback methods, which drive a shared progress dialog
 * and decide the activity result. RESULT_OK is set only after a positive login result.
 * RESULT_CANCELED is set on cancel, back, sign-up or an aborted request. Failures and non-positive
 * results keep the screen open and show a toast.
 */
package com.rentera.letstrip.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.rentera.letstrip.R;
import com.rentera.letstrip.helper.AuthenticationManager;

public class LoginActivity extends AppCompatActivity implements AuthenticationManager.AuthenticateCallback {

    protected static final String TAG = LoginActivity.class.getSimpleName();

    //
    // UI reference;
    //
    private CheckBox mCheckStayLogin;
    private TextView mTextUserName;
    private TextView mTextPassword;
    // Progress dialog
    private ProgressDialog mProgressDialog;
    // Authentication manager
    private AuthenticationManager mAuthManager;

    protected Context getContext() {
        return LoginActivity.this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For translucent status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // FLAG_TRANSLUCENT_STATUS exists from API 19 (KitKat), hence the version check; older
            // devices keep an opaque status bar.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_login);
        // Bind cancel action
        View actionCancel = findViewById(R.id.actionCancel);
        actionCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performCancel(view);
            }
        });
        // Bind login action
        View actionLogin = findViewById(R.id.actionLogin);
        actionLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performLogin(view);
            }
        });
        // Bind signup action
        View actionSignup = findViewById(R.id.actionSignup);
        actionSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSignUp(view);
            }
        });
        // Bind forgot password action
        View actionForgotPassword = findViewById(R.id.textForgotPassword);
        actionForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performForgotPassword(view);
            }
        });
        // UI references
        mTextUserName = (TextView)findViewById(R.id.textUserName);
        mTextPassword = (TextView)findViewById(R.id.textPassword);

        mCheckStayLogin = (CheckBox)findViewById(R.id.actionStayLogin);

        // Authentication manager
        mAuthManager = new AuthenticationManager(LoginActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means this screen shows no options menu.
        return false;
    }

    //
    // Events
    //
    @Override
    public void onBackPressed() {
        // Any pending authentication request is cancelled before the activity closes, and the
        // result is set to RESULT_CANCELED so the caller sees an aborted login.
        mAuthManager.requestCancel();
        setResult(RESULT_CANCELED);

        super.onBackPressed();
    }

    private void performCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Checks both fields and calls requestUserLogin only when neither is empty; the stay-logged-in
     * checkbox state is passed along as it stands.
     */
    private void performLogin(View v) {
        // Reset errors.
        mTextUserName.setError(null);
        mTextPassword.setError(null);
        // Store values at the time of the login attempt.
        String userName = mTextUserName.getText().toString();
        String password = mTextPassword.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // Check for a non-empty password.
        if (TextUtils.isEmpty(password)) {
            mTextPassword.setError(getString(R.string.error_invalid_password));
            focusView = mTextPassword;
            cancel = true;
        }
        // Check for a non-empty user name.
        if (TextUtils.isEmpty(userName)) {
            mTextUserName.setError(getString(R.string.error_field_required));
            focusView = mTextUserName;
            cancel = true;
        }
        // Check for stay logged in (remember)
        boolean isStayLogin = mCheckStayLogin.isChecked();

        // The user-name check runs after the password check, so when both fields are empty both
        // show errors but focusView was last set to the user-name field, and focus lands there.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Login request
            mAuthManager.requestUserLogin(userName, password, isStayLogin);
        }
    }

    private void performSignUp(View v) {
        // The login screen finishes with RESULT_CANCELED right after starting registration, so the
        // caller treats the switch as no login.
        Intent intent = new Intent(getContext(), RegisterActivity.class);
        startActivity(intent);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Needs only the user name; the password field is not read, though its error is cleared along
     * with the other.
     */
    private void performForgotPassword(View v) {
        // Reset errors.
        mTextUserName.setError(null);
        mTextPassword.setError(null);
        // Store values at the time of the request.
        String userName = mTextUserName.getText().toString();
        // Check for a non-empty user name.
        if (TextUtils.isEmpty(userName)) {
            mTextUserName.setError(getString(R.string.error_field_required));
            mTextUserName.requestFocus();
        } else {
            // Reset password request
            mAuthManager.requestForgotPassword(userName);
        }
    }

    /**
     * The null checks let this run even before onCreate has bound the two fields.
     */
    private void resetFields() {
        if (mTextUserName != null) {
            mTextUserName.setError(null);
            mTextUserName.setText(R.string.empty_string);
        }
        if (mTextPassword != null) {
            mTextPassword.setError(null);
            mTextPassword.setText(R.string.empty_string);
        }
    }

    //
    // Callbacks
    //
    @Override
    public void onAuthPreExecute() {
        // The modal dialog stays up until one of the other three callbacks hides it.
        showLoading(true);
    }

    @Override
    public void onAuthPostExecute(Long success) {
        showLoading(false);
        // Any positive value counts as success; zero or a negative value falls through to the
        // failure toast, and the activity stays open for another try.
        if (success > 0) {
            setResult(RESULT_OK);
            finish();
        } else {
            showError();
        }
    }

    @Override
    public void onAuthError(Exception ex) {
        // An error is handled the same way as a failed login: the dialog is hidden and the generic
        // failure toast is shown.
        showLoading(false);
        showError();
    }

    @Override
    public void onAuthCanceled() {
        showLoading(false);
        // A cancelled request closes the screen, unlike a failure, which leaves it open.
        setResult(RESULT_CANCELED);
        finish();
    }

    //
    // Helpers
    //
    private void showError() {
        Toast.makeText(getContext(), R.string.message_login_fail, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows or hides the progress dialog.
     */
    protected void showLoading(final boolean show) {
        // The dialog is created on first use and then reused; setCancelable(false) stops the user
        // from dismissing it with back while a request runs.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setCancelable(false);
        }

        if (show && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        } else {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }
}
