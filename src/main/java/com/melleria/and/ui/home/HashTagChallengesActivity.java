/*
 * Opens a screen for one hashtag's challenges. start() puts the hashtag in the intent, and
 * onCreate reads it back and fills the layout's container with a fragment built from it.
 */
package com.melleria.and.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.ui.home.fragments.ChallengesHashTagFragment;

public class HashTagChallengesActivity extends YonBaseActivity {

    // Intent extras
    private final static String EXTRA_HASH_TAG = "EXTRA_HASH_TAG";

    /**
     * Start this activity.
     *
     * @param context    The context
     * @param hashTag    The hashTag
     */
    public static void start(final Context context, final String hashTag) {
        final Intent intent = new Intent(context, HashTagChallengesActivity.class);
        intent.putExtra(EXTRA_HASH_TAG, hashTag);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hashtag_challenges);

        // This is null when the activity was launched without start(); the value is passed to the
        // fragment unchecked.
        final String hashTag = getIntent().getStringExtra(EXTRA_HASH_TAG);

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace() removes whatever the container holds. After a recreation, the fragment the
        // manager restored is swapped for a fresh one built from the same extra.
        transaction.replace(R.id.fragment_container, ChallengesHashTagFragment.newInstance(hashTag));
        transaction.commit();
    }

}
