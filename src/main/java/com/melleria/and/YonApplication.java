package com.melleria.and;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.melleria.and.helpers.PermissionsHelper;
import com.melleria.and.helpers.TrackingManager;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.SessionManager;
import com.melleria.and.ui.introduction.IntroductionActivity;

import io.branch.referral.Branch;

public class YonApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Options come from the google_app_id, google_api_key and project_id strings. Returns the
        // existing app when one is already set up.
        FirebaseApp.initializeApp(this);
        ApiManager.init(getString(R.string.project_id), getString(R.string.yon_api_base_url), this);
        PermissionsHelper.init();
        // Branch first: TrackingManager.init hands the Mixpanel id to Branch.getInstance().
        Branch.getAutoInstance(this);
        TrackingManager.getInstance().init(this, getString(R.string.mixpanel_token));
    }

    /**
     * Local log-out, back to the introduction in a new task. Safe off the main thread
     * (AuthInterceptor calls it from a network thread with the application context).
     */
    public static void logout(Context context) {
        FirebaseAuth.getInstance().signOut();
        SessionManager.getInstance().logOut();
        IntroductionActivity.startNewTask(context);
    }
}
