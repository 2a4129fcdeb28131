/*
 * Hosts the settings screen: a vertical list fed by SettingsAdapter, which calls back into this
 * activity through OnSettingsChangedListener for each user action. On each resume the signed-in
 * user's notification settings are handed to the adapter. Toggling a switch sends every
 * notification flag to the server. Log-out and account deletion run network calls, then clear the
 * local session and close the screen. Each request keeps its Subscription in a field so that
 * onPause can release it and a new save can replace a pending one.
 */
package com.melleria.and.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration;

import com.melleria.and.R;
import com.melleria.and.YonApplication;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.common.fragments.PopupDialogFragment;
import com.melleria.and.helpers.DialogHelper;
import com.melleria.and.helpers.SettingsHelper;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.io.SessionManager;
import com.melleria.and.models.User;
import com.melleria.and.models.UserNotification;
import com.melleria.and.models.YonAlert;
import com.melleria.and.ui.settings.adapter.SettingsAdapter;

import okhttp3.ResponseBody;

import rx.Single;
import rx.Subscriber;
import rx.Subscription;

public class UserSettingsActivity extends YonBaseActivity implements SettingsAdapter.OnSettingsChangedListener {

    private RecyclerView mRecyclerView;

    private SettingsAdapter mAdapter;

    /**
     * Each in-flight request's handle is kept so that onPause, or a later request of the same
     * kind, can release it; the callbacks also release their own handle when they end.
     */
    private Subscription mSaveSubscription;
    private Subscription mDeleteSubscription;

    private Subscription mLogOutSubscription;

    /**
     * Needs no extras, because the screen reads everything it shows from SessionManager on resume.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, UserSettingsActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_title);
        }

        mRecyclerView = findViewById(R.id.recycler_view);
        // Created with null data, so the switch rows first bind hidden and unclickable until
        // onResume calls refresh and supplies the settings.
        mAdapter = new SettingsAdapter(this, null);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The decoration reads its header ids and header views from the same adapter; index 0 puts
        // it first among the list's decorations.
        mRecyclerView.addItemDecoration(new StickyHeaderDecoration(mAdapter), 0);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate means the settings are re-read from the session
        // each time the screen returns to the foreground.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here keeps network callbacks from reaching a paused activity; a request cut
        // off this way is not restarted on resume.
        RetrofitRx.releaseSubscription(mLogOutSubscription);
        RetrofitRx.releaseSubscription(mSaveSubscription);
        RetrofitRx.releaseSubscription(mDeleteSubscription);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void refresh() {
        // Without a signed-in user the adapter keeps whatever data it had, which is null on first
        // show; once an id exists, the user and its notification object are used without null
        // checks.
        if (SessionManager.getInstance().getUserId() != null) {
            User user = SessionManager.getInstance().getUser();
            // The adapter writes switch changes straight into the object it is given, so it
            // receives the result of copy() and not the session's object directly.
            mAdapter.setData(user.getNotification().copy());
        }
    }

    private void saveSettings(final UserNotification source) {
        // Dropping the previous save first means that rapid toggles leave only the newest request
        // subscribed; each request carries every flag, so the last one sent holds the full current
        // state.
        RetrofitRx.releaseSubscription(mSaveSubscription);

        mSaveSubscription = ApiManager.getYonService(this)
                .patchUserNotification(
                        source.getDailyTime() != null ? source.getDailyTime().getValue() : null,
                        source.isContestNewChallenge(),
                        source.isContestEnded(),
                        source.isContestNewSimilar(),
                        source.isFriendFirstChallenge(),
                        source.isBadgeObtained(),
                        source.isBadgeAlmostObtained())
                .compose(RetrofitRx.prepareForUi())
                .subscribe(new Subscriber<UserNotification>() {
                    @Override
                    public void onCompleted() {
                        RetrofitRx.releaseSubscription(mSaveSubscription);
                    }

                    @Override
                    public void onError(Throwable e) {
                        RetrofitRx.releaseSubscription(mSaveSubscription);
                    }

                    // The server's returned settings are not applied to the list, which already
                    // shows the user's choice.
                    @Override
                    public void onNext(UserNotification userNotification) {
                        // nothing
                    }
                });
    }

    private void deleteAccount() {
        RetrofitRx.releaseSubscription(mSaveSubscription);

        // Zipping the remote logout with the account deletion means onNext fires only when both
        // succeed, and it passes the deletion response through; if either call fails, onError
        // fires instead.
        mDeleteSubscription = Single
                .zip(
                    ApiManager.getYonFirebaseService().logout(),
                    ApiManager.getYonService(this).deleteUser(),
                    (logoutResult, body) -> body
                )
                .compose(RetrofitRx.prepareSingleForUi())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                        RetrofitRx.releaseSubscription(mDeleteSubscription);
                    }

                    // On failure the error is reported, but the user is still signed out locally
                    // and the screen closes, the same end state as the success path in onNext.
                    @Override
                    public void onError(Throwable e) {
                        RetrofitRx.releaseSubscription(mDeleteSubscription);
                        unknownError(e);
                        YonApplication.logout(UserSettingsActivity.this);
                        UserSettingsActivity.this.finish();
                    }

                    @Override
                    public void onNext(ResponseBody body) {
                        YonApplication.logout(UserSettingsActivity.this);
                        UserSettingsActivity.this.finish();
                    }
                });
    }

    private void logOut() {
        // Success and failure are handled alike, so the local session is cleared and the screen
        // closes whether or not the remote logout succeeds.
        mLogOutSubscription = ApiManager.getYonFirebaseService()
                .logout()
                .compose(RetrofitRx.prepareSingleForUi())
                .subscribe(logoutResult -> {
                    YonApplication.logout(this);
                    RetrofitRx.releaseSubscription(mLogOutSubscription);
                    finish();
                }, error -> {
                    YonApplication.logout(this);
                    RetrofitRx.releaseSubscription(mLogOutSubscription);
                    finish();
                });
    }

    @Override
    public void onSettingsChanged(UserNotification source) {
        saveSettings(source);
    }

    @Override
    public void onBillingRequested(String assetName) {
        // Only the "star" asset opens a popup; any other asset name is ignored.
        if ("star".equals(assetName)) {
            DialogHelper.showActivityPopup(this, SettingsHelper.getInstance().getActivity("IN_APP_STAR_POPUP"));
        }
    }

    @Override
    public void onLogOutRequested() {
        // Asks for confirmation first; logOut runs only from the dialog's button listener.
        DialogHelper.showAlertDialog(this, R.string.settings_are_you_sure_log_out, (dialog, which) -> logOut());
    }

    @Override
    public void onDeleteAccountRequested() {
        YonAlert alert = SettingsHelper.getInstance().getActivity("USER_DELETE_POPUP");
        PopupDialogFragment.Builder builder = new PopupDialogFragment.Builder(alert);
        // Only the button at index 0 starts deletion; the other buttons trigger nothing here.
        builder.setListener((popup, buttonIndex, inputReturned) -> {
            if (buttonIndex == 0) {
                deleteAccount();
            }
        });

        DialogHelper.showPopup(this, builder);
    }

    @Override
    public void onTermsOfServiceRequested() {
        Utils.startWebView(this, getString(R.string.yon_terms_of_service_url));
    }

    @Override
    public void onSupportRequested() {
        Resources res = getResources();
        // ACTION_SENDTO with a "mailto:" URI limits the chooser to apps that handle email. No MIME
        // type is set: mail apps declare the scheme alone, so a type would match none of them.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ res.getString(R.string.yon_support_email) });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.settings_support));

        // The chooser title reuses the support label, which is also set as the email subject.
        startActivity(Intent.createChooser(emailIntent, res.getString(R.string.settings_support)));
    }

}
