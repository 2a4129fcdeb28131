/*
 * Lets the user pick phone contacts and either invite them through the server or send them a text
 * through the device's SMS app, with the mode chosen by which static starter opened the screen.
 * onCreate reads the mode, content and link from the intent, sets the header texts and calls
 * refresh, which asks for contacts permission. A grant loads contacts off the main thread into the
 * adapter, and a denial leaves the screen. The header button takes the adapter's selection: invite
 * mode goes through a popup, a first-name update and an SMS invitation request, while share mode
 * hands the numbers to the SMS app. mSubscription holds the latest network call and is released in
 * onDestroy.
 */
package com.melleria.and.ui.registration;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.common.fragments.PopupDialogFragment;
import com.melleria.and.helpers.ContactsHelper;
import com.melleria.and.helpers.DialogHelper;
import com.melleria.and.helpers.PermissionsHelper;
import com.melleria.and.helpers.SettingsHelper;
import com.melleria.and.helpers.SharedPreferencesHelper;
import com.melleria.and.helpers.TrackingManager;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.io.SessionManager;
import com.melleria.and.models.User;
import com.melleria.and.models.YonAlert;
import com.melleria.and.ui.home.HomeActivity;
import com.melleria.and.ui.registration.adapter.InviteContactsAdapter;
import com.melleria.and.ui.registration.models.SendSmsInvitationBody;
import com.geronimostudios.coffeescene.SceneCreator;
import com.geronimostudios.coffeescene.SceneManager;

import java.util.Date;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InviteFriendsActivity extends YonBaseActivity implements View.OnClickListener, InviteContactsAdapter.Listener, PermissionsHelper.OnPermissionsResultListener {
    private static final String CONTENT_EXTRA = "InviteFriendsActivity.CONTENT_EXTRA";
    private static final String LINK_EXTRA = "InviteFriendsActivity.LINK_EXTRA";
    /**
     * The mode flag is true for the invite flow and false for the share flow; the content and link
     * keys are filled only by startSharing.
     */
    private static final String INVITING_EXTRA = "InviteFriendsActivity.SHARE_EXTRA";
    /**
     * Matched in onActivityResult, where any result from the SMS app, whatever its result code,
     * ends the screen with RESULT_OK.
     */
    private static final int SMS_APP_REQUEST_CODE = 4567;
    private InviteContactsAdapter mAdapter;
    /**
     * Only the most recent request is kept: the name update and the invitation call each overwrite
     * it.
     */
    private Subscription mSubscription;
    /**
     * Null when opened through startInviting, since only startSharing puts these extras.
     */
    private String mContent;
    private String mLink;
    private boolean mInviting;

    /**
     * Starts invite mode without waiting for a result; the transition override is applied only
     * when the caller is an Activity, because that method exists only there.
     */
    public static void startInviting(Context callerContext) {
        Intent intent = new Intent(callerContext, InviteFriendsActivity.class);
        intent.putExtra(INVITING_EXTRA, true);
        if (callerContext instanceof Activity) {
            ((Activity) callerContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        callerContext.startActivity(intent);
    }

    /**
     * Opens share mode for a result: the caller gets RESULT_OK after the SMS app returns or an
     * invitation succeeds, otherwise RESULT_CANCELED.
     */
    public static void startSharing(Activity callerActivity, String content, String link, int requestCode) {
        Intent intent = new Intent(callerActivity, InviteFriendsActivity.class);
        intent.putExtra(CONTENT_EXTRA, content);
        intent.putExtra(LINK_EXTRA, link);
        intent.putExtra(INVITING_EXTRA, false);
        callerActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        callerActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        // Default result, so a back press, a skip or a denied permission reports RESULT_CANCELED
        // to a startSharing caller.
        setResult(Activity.RESULT_CANCELED);
        Intent intent = getIntent();
        mContent = intent.getStringExtra(CONTENT_EXTRA);
        mLink = intent.getStringExtra(LINK_EXTRA);
        // A missing flag defaults to false, so the screen then runs in share mode.
        mInviting = intent.getBooleanExtra(INVITING_EXTRA, false);
        // Scenes: 1056 = contact list, 1057 = loading spinner, 1059 = error placeholder
        SceneManager.create(SceneCreator
                .with(this)
                .add(1056, R.id.activity_invite_friends_recycler_view)
                .add(1057, R.id.activity_invite_friends_spinner)
                .add(1059, R.id.activity_invite_friends_placeholder)
                .first(1057)
        );
        RecyclerView recyclerView = findViewById(R.id.activity_invite_friends_recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        // The activity is the adapter's listener, but the selection is read from the adapter only
        // when the header button is tapped.
        mAdapter = new InviteContactsAdapter(this);
        recyclerView.setAdapter(mAdapter);

        AppCompatTextView title = findViewById(R.id.activity_invite_friends_header_title);
        AppCompatTextView subtitle = findViewById(R.id.activity_invite_friends_header_subtitle);
        AppCompatTextView shareButton = findViewById(R.id.activity_invite_friends_header_skip_bt);

        // The same header button reads "next" in invite mode and "share" in share mode; its
        // handler treats an empty selection as a skip in both.
        if (mInviting) {
            title.setText(R.string.invite_friends_header_title);
            subtitle.setText(R.string.invite_friends_header_subtitle);
            shareButton.setText(R.string.networks_next);
        } else {
            title.setText(R.string.invite_friends_sharing_title);
            subtitle.setText(R.string.invite_friends_sharing_subtitle);
            shareButton.setText(R.string.invite_friends_share_button);
        }


        findViewById(R.id.activity_invite_friends_placeholder).setOnClickListener(this);
        findViewById(R.id.activity_invite_friends_header_skip_bt).setOnClickListener(this);

        // The spinner scene is shown first, so the screen waits on the permission answer before
        // any list appears.
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RetrofitRx.releaseSubscription(mSubscription);
    }

    /**
     * Selection changes are ignored here; onClick pulls the current selection instead.
     */
    @Override
    public void onSelectedContactsChanged(List<ContactsHelper.Contact> contacts) {
    }

    @Override
    public void onPermissionsResult(String[] permissions, boolean granted) {
        // A denial counts as a skip: invite mode moves on to the home screen, share mode just
        // closes.
        if (!granted) {
            onSkipRequested();
            return;
        }
        // Shows the spinner again because this also runs on a retry from the error placeholder.
        SceneManager.scene(this, 1057);
        // Contacts are read on an IO thread and delivered on the main thread; any error switches
        // to the tappable error placeholder.
        ContactsHelper.getPhoneNumbersFromContacts(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onContactsReceived, e -> onPlaceholderError());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code from the SMS app counts as success; other request codes go to the base
        // class.
        if(requestCode == SMS_APP_REQUEST_CODE){
            setResult(Activity.RESULT_OK);
            finish();
        } else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_invite_friends_header_skip_bt:
                Utils.hideKeyboard(this);
                List<ContactsHelper.Contact> selection = mAdapter.getSelectedContacts();
                // No contact chosen means the button acts as a skip.
                if (selection.isEmpty()) {
                    onSkipRequested();
                } else {
                    if (mInviting) {
                        onShareWithContactsRequested(selection);
                    } else {
                        onShareContactsWthLocalAppRequested(selection);
                    }
                }
                break;
            case R.id.activity_invite_friends_placeholder:
                refresh();
                break;
        }
    }

    private void refresh() {
        String[] permissions = new String[]{
                Manifest.permission.READ_CONTACTS
        };
        PermissionsHelper.getInstance().requestPermissions(this, permissions, this);
    }

    private void onShareContactsWthLocalAppRequested(List<ContactsHelper.Contact> selection) {
        // If the selected contacts yield no address text, nothing is launched and the screen stays
        // open.
        String addresses = ContactsHelper.toStringList(selection);
        if(!TextUtils.isEmpty(addresses)){
            // Builds an "smsto:" URI followed by the joined addresses, so the SMS app opens with
            // all recipients filled in.
            Uri uri = Uri.parse(String.format("smsto:%s", addresses));
            // The message body is the content, a newline, then the link.
            String content = String.format("%s\n%s", mContent, mLink);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", content);
            startActivityForResult(intent, SMS_APP_REQUEST_CODE);
        }
    }

    private void onShareWithContactsRequested(List<ContactsHelper.Contact> selection) {
        User user = SessionManager.getInstance().getUser();
        // The popup's texts come from the settings entry under this key.
        YonAlert activity = SettingsHelper.getInstance().getActivity("INVITE_FRIENDS_POPUP");
        PopupDialogFragment.Builder alertBuilder = new PopupDialogFragment.Builder(activity);
        alertBuilder.setIconId(R.drawable.baseline_share_black_48dp);
        alertBuilder.setValueEnabled(true);
        // Button 0 takes the value typed in the popup, saves it as the user's first name and then
        // goes on to the invitation.
        alertBuilder.setListener((alert, button, value) -> {
            switch (button) {
                case 0: {
                    doUpdateProfileFirstName(value, selection);
                }
                break;
                case 1: {
                    if(!mInviting){
                        doShareWithContacts(selection, user.getUsername());
                    }
                }
                break;
            }
        });
        DialogHelper.showPopup(this, alertBuilder);
    }

    private void doUpdateProfileFirstName(String firstName, List<ContactsHelper.Contact> selection) {
        // On success the selection and the typed name move on to doShareWithContacts; any failure
        // goes to the base class error handler.
        mSubscription = ApiManager.getYonFirebaseService()
                .setUserFirstName(firstName)
                .compose(RetrofitRx.prepareCompletableForUi())
                .subscribe(() -> onProfileUpdateSuccess(selection, firstName), this::unknownError);
    }

    private void doShareWithContacts(List<ContactsHelper.Contact> selection, String firstName) {
        // Only invite mode sends the invitation; in share mode this reports an error instead.
        if(!mInviting){
            unknownError(new Error("Is not inviting so do not share"));
        } else{
            doSendSmsInvitation(selection, mContent, mLink, firstName);
        }
    }

    private void doSendSmsInvitation(List<ContactsHelper.Contact> contacts, String content, String link, String firstName) {
        // The body takes its arguments in a different order than this method: contacts, link,
        // content, first name.
        SendSmsInvitationBody body = new SendSmsInvitationBody(contacts, link, content, firstName);
        mSubscription = ApiManager.getYonService(InviteFriendsActivity.this).sendSmsInvitation(body)
                .compose(RetrofitRx.prepareForUi())
                .subscribe(message -> onInvitationSuccess(), this::unknownError);
    }
    /**
     * Invite mode opens the home screen before closing; share mode only closes, returning whatever
     * result was set.
     */
    private void onSkipRequested() {
        if (mInviting) {
            HomeActivity.start(this);
        }
        finish();
    }

    private void onPlaceholderError() {
        SceneManager.scene(this, 1059);
    }

    private void onProfileUpdateSuccess(List<ContactsHelper.Contact> selection, String firstName) {
        doShareWithContacts(selection, firstName);
    }


    /**
     * The result is set to RESULT_OK before onSkipRequested finishes the screen, so a startSharing
     * caller sees success.
     */
    private void onInvitationSuccess() {
        Toast.makeText(this, getString(mInviting ? R.string.invite_friends_success : R.string.invite_friends_sharing_success), Toast.LENGTH_LONG).show();
        TrackingManager.getInstance().trackSignupShareAdressbook();
        setResult(Activity.RESULT_OK);
        onSkipRequested();
    }

    private void onContactsReceived(List<ContactsHelper.Contact> contacts) {
        // The check time is stored before the list is shown, whether or not any contacts were
        // found.
        SharedPreferencesHelper.setLastContactCheck(this, new Date());
        SceneManager.scene(this, 1056);
        mAdapter.setContacts(contacts);
    }
}
