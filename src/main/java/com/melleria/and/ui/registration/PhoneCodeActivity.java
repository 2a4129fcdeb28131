/*
 * Checks a six-character verification code for a phone number and signs the user in with it. The
 * number and a SignupResponse arrive in the intent; a text watcher enables the done button only
 * for a valid-length code. sendCode builds a credential from the response, either one it already
 * holds or one made from the typed code, then signs in and waits for the session's user record.
 * Success routes to profile setup or home by the account state; failure restores the form and
 * shows alerts taken from the error body. Back and up both reopen the phone number screen with the
 * same number.
 */
package com.melleria.and.ui.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.helpers.TrackingManager;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.io.SessionManager;
import com.melleria.and.models.ApiError;
import com.melleria.and.models.MessagesResponse;
import com.melleria.and.models.SignupResponse;
import com.melleria.and.ui.home.HomeActivity;
import com.google.firebase.auth.AuthCredential;

import rx.Completable;
import rx.Subscription;

public class PhoneCodeActivity extends YonBaseActivity implements View.OnClickListener {

    private static final String PHONE_NUMBER_EXTRA = "phone_number_extra";
    private static final String FIREBASE_SIGNUP_EXTRA = "FIREBASE_SIGNUP_EXTRA";

    private String mPhoneNumber;
    /**
     * Either already carries a credential or builds one from a typed code; sendCode checks both
     * cases.
     */
    private SignupResponse mSignupResponse;
    /**
     * Released on a failed sign-in and in onDestroy.
     */
    private Subscription mSubscription;

    private EditText mPhoneCode;
    private View mDoneButton;
    private TextView mSubTitle;
    private ProgressBar mProgressBar;

    public static void start(Context context, String phoneNumber, SignupResponse signupResponse) {
        Intent intent = new Intent(context, PhoneCodeActivity.class);
        intent.putExtra(PHONE_NUMBER_EXTRA, phoneNumber);
        intent.putExtra(FIREBASE_SIGNUP_EXTRA, signupResponse);
        context.startActivity(intent);
    }

    /**
     * Shows a back arrow with no title; a tap on it is handled in onOptionsItemSelected under
     * android.R.id.home.
     */
    private void setUpToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_toolbar_back);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_code);
        Intent intent = getIntent();
        mPhoneNumber = intent.getStringExtra(PHONE_NUMBER_EXTRA);
        mSignupResponse = intent.getParcelableExtra(FIREBASE_SIGNUP_EXTRA);
        mSubTitle = findViewById(R.id.title_sub);
        mSubTitle.setText(getString(R.string.verification_code_info, mPhoneNumber));
        mDoneButton = findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(this);
        mPhoneCode = findViewById(R.id.code);
        mProgressBar = findViewById(R.id.progress_bar);
        // Hidden by alpha, not visibility, so setLoading can fade it in and out.
        mProgressBar.setAlpha(0f);
        setUpToolbar((Toolbar) findViewById(R.id.toolbar));
        setUpPhoneCodeEditText();
        // Sign-in is tried on creation only when the signup response already holds a credential
        // (the code passed here is then not used) or is missing (the screen then closes).
        // Otherwise it waits for the code the user types.
        if (mSignupResponse == null || mSignupResponse.hasCredential()) {
            sendCode("000000");
        }
    }

    private void setUpPhoneCodeEditText() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checked after every edit, so deleting a digit turns the button off again.
                mDoneButton.setEnabled(areCodesValid());
            }
        };
        mPhoneCode.addTextChangedListener(textWatcher);
    }

    private boolean areCodesValid() {
        return isValidCode(mPhoneCode.getText().toString());
    }

    private boolean isValidCode(String code) {
        // Only length is checked here, so "12345" keeps the button off and any six characters turn
        // it on.
        return !TextUtils.isEmpty(code) && code.length() == 6;
    }

    private void setLoading(boolean isLoading) {
        if (isLoading) {
            mPhoneCode.setEnabled(false);
            mDoneButton.setEnabled(false);
            mProgressBar.animate().alpha(1f);
        } else {
            mPhoneCode.setEnabled(true);
            mDoneButton.setEnabled(true);
            mProgressBar.animate().alpha(0f);
        }
    }

    private void onDoneClicked() {
        if (areCodesValid()) {
            sendCode(mPhoneCode.getText().toString());
        }
    }

    private void sendCode(String code) {
        AuthCredential credential = null;
        // Three cases: a stored credential is used as is, otherwise one is made from the code, and
        // with no response at all the screen closes.
        if (mSignupResponse != null && mSignupResponse.hasCredential()) {
            credential = mSignupResponse.getCredential();
        } else if (mSignupResponse != null) {
            credential = mSignupResponse.createCredentialWithCode(code);
        } else {
            this.finish();
            return;
        }
        // Locks the field and button so a second tap cannot start another sign-in while this one
        // runs.
        setLoading(true);

        SessionManager sessionManager = SessionManager.getInstance();
        mSubscription = ApiManager.getYonFirebaseService()
                .signIn(credential)
                .andThen(Completable.defer(sessionManager::ensureUserReceived))
                .compose(RetrofitRx.prepareCompletableForUi())
                .subscribe(this::startNextActivity, throwable -> {
                    // Resets the form so the user can retry; ApiError.from may yield null, and
                    // processAlerts then gets null activities.
                    RetrofitRx.releaseSubscription(mSubscription);
                    setLoading(false);
                    MessagesResponse response = ApiError.from(throwable, MessagesResponse.class);
                    processAlerts(response != null ? response.getActivities() : null);
                });
    }


    private void startNextActivity() {
        SessionManager sessionManager = SessionManager.getInstance();
        // Routing runs only for an authenticated session; otherwise nothing happens here.
        if (sessionManager.isAuthenticated()) {
            TrackingManager.getInstance().setUserId(sessionManager.getCurrentUserId());
            if (ApiManager.getYonFirebaseService().isUserJustCreated()) {
                TrackingManager.getInstance().trackSignupSessionCreate();
            }
            // An incomplete profile goes to profile setup; a complete one registers the device
            // token and opens home.
            if (!ApiManager.getYonFirebaseService().isUserCompleted()) {
                ProfileSetUpActivity.start(this);
            } else {
                sessionManager.sendDeviceToken(this);
                HomeActivity.start(this);
            }
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes back to the phone number screen, refilled with the same number, rather
                // than just popping this screen.
                PhoneNumberActivity.start(this, mPhoneNumber);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed the same way as the toolbar up arrow.
        PhoneNumberActivity.start(this, mPhoneNumber);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.done_button:
                onDoneClicked();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A sign-in still in flight goes on while the screen is in the background; it is dropped
        // only with the screen.
        RetrofitRx.releaseSubscription(mSubscription);
    }
}
