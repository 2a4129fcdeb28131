/*
 * Shows the onboarding screen, which puts a new OnboardingFragment into its fragment container
 * each time it is created.
 */
package com.melleria.and.ui.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.ui.registration.fragments.OnboardingFragment;

public class OnboardingActivity extends YonBaseActivity {
    public static void start(Context context) {
        context.startActivity(new Intent(context, OnboardingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Using replace keeps a single fragment in the container.
        transaction.replace(R.id.fragment_container, OnboardingFragment.newInstance());
        transaction.commit();
    }
}
