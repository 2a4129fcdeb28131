/*
 * Final sign-up step: it takes a nickname and an optional avatar picture, then creates the
 * account. The text field filters its input and shows Next only while it holds text, and the
 * picker result sets mBitmap and mMustSendAvatar. requestProfileUpdate validates both, hides the
 * form behind a loader and runs three steps in order: user creation, a wait for the session's
 * user, and an optional picture upload. Success records whether a picture was set and opens
 * FindMyFriendsActivity; failure restores the form and shows an alert or a generic error.
 */
package com.melleria.and.ui.registration;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melleria.and.MainActivity;
import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.helpers.AvatarHelper2;
import com.melleria.and.helpers.InputHelper;
import com.melleria.and.helpers.TrackingManager;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.io.SessionManager;
import com.melleria.and.models.ApiError;
import com.melleria.and.models.YonAlert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import rx.Completable;
import rx.Subscription;

public class ProfileSetUpActivity extends YonBaseActivity implements View.OnClickListener {
    private View mLoaderLayout;
    private View mContentLayout;
    private TextView mNextButton;
    private View mUserImageContainer;
    private AvatarHelper2 mAvatarHelper;

    private Animation mWiggle;
    private Bitmap mBitmap = null;
    private EditText mEditText;
    /**
     * True only when a picked picture was decoded and resized to a non-null bitmap. It is read
     * when the upload step runs.
     */
    private boolean mMustSendAvatar = false;
    private View mTosContainer;

    private Subscription mSubscription;


    public static void start(Context context) {
        Intent myIntent = new Intent(context, ProfileSetUpActivity.class);
        context.startActivity(myIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_set_up);

        mAvatarHelper = new AvatarHelper2(this);
        mWiggle = AnimationUtils.loadAnimation(this, R.anim.wiggle);

        mLoaderLayout = findViewById(R.id.loader_layout);
        mContentLayout = findViewById(R.id.content_layout);

        mNextButton = findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);

        mUserImageContainer = findViewById(R.id.user_image_container);

        mEditText = findViewById(R.id.user_name);

        mTosContainer = findViewById(R.id.tos_container);
        mTosContainer.setOnClickListener(this);

        findViewById(R.id.terms_button).setOnClickListener(this);
        findViewById(R.id.privacy_button).setOnClickListener(this);

        // The alphanumeric filter is put first, ahead of any filters the field already has, so
        // later filters see only its output.
        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(mEditText.getFilters()));
        filters.add(0, new InputHelper.AlphaNumericInputFilter());
        mEditText.setFilters(filters.toArray(new InputFilter[0]));

        mEditText.addTextChangedListener(new InputHelper.TextAfterWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Next is visible only while the field holds text; setLoading follows the same
                // rule when it brings the form back.
                mNextButton.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        mEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Done on the keyboard acts like Next, but only while Next is shown. The Done action
            // is consumed either way, and other actions are passed on.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Utils.hideKeyboard(this);
                if (mNextButton.getVisibility() == View.VISIBLE) {
                    requestProfileUpdate();
                }
                return true;
            }
            return false;
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An in-flight sign-up goes on while the screen is in the background; it is dropped only
        // with the screen.
        RetrofitRx.releaseSubscription(mSubscription);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // avatar picker result
            case AvatarHelper2.REQUEST_CHOOSER_INTENT:
                // Errors as well as Exceptions are caught, so a failed decode or resize leaves the
                // avatar unsent instead of ending the screen.
                try {
                    Uri uri = mAvatarHelper.getUriFromResult(requestCode, resultCode, intent);
                    if (uri != null) {
                        mBitmap = mAvatarHelper.obtainBitmapFromUri(uri);
                        mBitmap = Utils.resizeBitmap(mBitmap);
                        // A resize that yields null turns the upload off.
                        mMustSendAvatar = mBitmap != null;
                    }
                } catch (Error | Exception e) {
                    e.printStackTrace();
                    mMustSendAvatar = false;
                }

                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next_button:
                requestProfileUpdate();
                break;

            case R.id.user_image:
                mAvatarHelper.requestStoragePermission();
                break;

            case R.id.terms_button:
                Utils.startWebView(this, getString(R.string.yon_terms_of_service_url));
                break;

            case R.id.privacy_button:
                Utils.startWebView(this, getString(R.string.yon_privacy_url));
                break;
        }
    }

    private void setLoading(boolean active) {
        if (active) {
            // Swaps the form for the loader and hides the keyboard while the request runs.
            mContentLayout.setVisibility(View.GONE);
            mLoaderLayout.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.GONE);
            Utils.hideKeyboard(this);
        } else {
            mContentLayout.setVisibility(View.VISIBLE);
            mLoaderLayout.setVisibility(View.GONE);
            if(mEditText.getText().length() > 0) {
                mNextButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean areFieldsValid() {
        // Both checks always run, so a missing picture and an empty nickname can wiggle together.
        // A nickname of only spaces counts as empty.
        boolean result = true;

        if (mBitmap == null && mMustSendAvatar) {
            mUserImageContainer.startAnimation(mWiggle);
            result = false;
        }

        if (TextUtils.isEmpty(mEditText.getText().toString().trim())) {
            mEditText.startAnimation(mWiggle);
            result = false;
        }

        return result;
    }

    private void launchNextActivity() {
        // Reports whether a bitmap is held, not whether it was uploaded.
        TrackingManager.getInstance().trackSignupAccountCreate(mBitmap != null);

        FindMyFriendsActivity.start(this);
        finish();
    }

    private void requestProfileUpdate() {
        if (!areFieldsValid()) {
            Utils.hideKeyboard(this);
            return;
        }
        SessionManager sessionManager = SessionManager.getInstance();
        // The nickname is sent untrimmed; trimming is used only for the emptiness check.
        String nickname = mEditText.getText().toString();
        String language = getBaseContext().getString(R.string.language_code);
        String token = sessionManager.getAndroidToken();
        String branch = MainActivity.referralBranchId;

        setLoading(true);

        // Each later step is deferred, so it is built only after the step before it completes. The
        // session's user is fetched once the account exists, and the avatar flag and bitmap are
        // read at upload time rather than now. Any failing step stops the chain and goes to the
        // error handler.
        Completable completable = ApiManager.getYonService(this)
                .createUser(nickname, language, branch, token)
                .andThen(Completable.defer(() -> sessionManager.ensureUserReceived()))
                .andThen(Completable.defer(() -> {
                    if (mMustSendAvatar) {
                        return ApiManager.getYonFirebaseService()
                                .updateUserPicture(Utils.resizeBitmapToStream(mBitmap));
                    } else {
                        return Completable.complete();
                    }
                }));

        mSubscription = completable
                .compose(RetrofitRx.prepareCompletableForUi())
                .subscribe(this::launchNextActivity, error -> {
                    // The form comes back first. An error that maps to a YonAlert is shown through
                    // processAlerts as a one-item list; anything else goes to unknownError.
                    setLoading(false);
                    YonAlert alert = ApiError.from(error, YonAlert.class);
                    if (alert != null) {
                        processAlerts(Collections.singletonList(alert));
                    } else {
                        unknownError(error);
                    }
                });
    }
}
