package com.melleria.and;

import android.net.Uri;
import android.os.Bundle;

import com.melleria.and.common.BaseAppCompatActivity;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.io.SessionManager;
import com.melleria.and.ui.home.HomeActivity;
import com.melleria.and.ui.introduction.IntroductionActivity;
import com.melleria.and.ui.registration.ProfileSetUpActivity;

import org.json.JSONObject;

import io.branch.referral.Branch;

/**
 * Launcher without a screen of its own: routes to the introduction, the profile set-up or Home,
 * then finishes.
 */
public class MainActivity extends BaseAppCompatActivity {

    /**
     * Referring params of the latest Branch session (read by HomeActivity, e.g.
     * "boostContestId"). Never null: empty until a session brings some.
     */
    public static JSONObject branchParams = new JSONObject();
    /**
     * The Branch link that referred this install, sent when the account is created. Null without
     * one.
     */
    public static String referralBranchId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback may come after the routing; the profile set-up reads the referral later on.
        Branch.sessionBuilder(this).withCallback((referringParams, error) -> {
            if (error == null && referringParams != null && referringParams.length() > 0) {
                branchParams = referringParams;
                referralBranchId = referringParams.optString("~referring_link", null);
            }
        }).withData(getIntent().getData()).init();
        startNextActivity();
    }

    private void startNextActivity() {
        SessionManager sessionManager = SessionManager.getInstance();
        if (!sessionManager.isAuthenticated()) {
            IntroductionActivity.start(this);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        } else if (!ApiManager.getYonFirebaseService().isUserCompleted()) {
            // Signed in but without a display name: the account was never set up.
            ProfileSetUpActivity.start(this);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        } else {
            // Home reads the loaded user as soon as it is created, so it opens only once the user
            // is received.
            sessionManager.ensureUserReceived()
                    .compose(RetrofitRx.prepareCompletableForUi())
                    .subscribe(() -> {
                        sessionManager.sendDeviceToken(this);
                        Uri link = getIntent().getData();
                        if (link != null) {
                            HomeActivity.start(this, link.toString());
                        } else {
                            HomeActivity.start(this);
                        }
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        finish();
                    }, error -> {
                        unknownError(error);
                        finish();
                    });
        }
    }
}
