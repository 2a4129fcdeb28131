package com.melleria.and.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;

public class SubFragmentActivity extends YonBaseActivity {
    /**
     * Carries the fragment from start() to onCreate. It is cleared once applied, so each start()
     * feeds exactly one onCreate; a recreated screen gets its fragment back from its saved state.
     */
    private static Fragment mFragment = null;

    public static void start(final Context context, final Fragment fragment) {
        mFragment = fragment;
        context.startActivity(new Intent(context, SubFragmentActivity.class));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        if (mFragment != null)
            applyFragment(mFragment);
        mFragment = null;
    }

    /**
     * Replace keeps a single fragment in the container.
     */
    private void applyFragment(final Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

}
