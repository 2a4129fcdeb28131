/*
 * Shows one user's created challenges, created stories or played challenges by hosting a single
 * ChallengesUserFragment. Callers open it through one of the two start methods, which put the user
 * id and a Type into the intent. onCreate reads both back, falls back to CREATED_CHALLENGES when
 * no type was sent, builds the matching fragment with its localized title and places it in the
 * layout's fragment container. The up button closes the screen.
 */
package com.melleria.and.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.ui.home.fragments.ChallengesUserFragment;

public class UserChallengesActivity extends YonBaseActivity {

    /**
     * Intent extra keys shared by the start methods and onCreate; both sides must use these same
     * constants.
     */
    private static final String EXTRA_USER_ID = "EXTRA_USER_ID";
    private static final String EXTRA_TYPE = "EXTRA_CHALLENGE_TYPE";

    public static final int RESULT_FEATURED_USERS_REQUESTED = 89;
    public static final int RESULT_SOON_CHALLENGES_REQUESTED = 90;

    public enum Type {
        CREATED_CHALLENGES,
        CREATED_STORIES,
        PLAYED_CHALLENGES,
    }

    /**
     * Opens the screen without expecting a result back.
     */
    public static void start(Activity activity, String userId, Type type) {
        Intent intent = new Intent(activity, UserChallengesActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_TYPE, type);
        activity.startActivity(intent);
    }

    /**
     * Same extras as the other start method, but launched for a result so the caller's
     * onActivityResult receives requestCode.
     */
    public static void start(Activity activity, String userId, Type type, int requestCode) {
        Intent intent = new Intent(activity, UserChallengesActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_TYPE, type);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String userId = getIntent().getStringExtra(EXTRA_USER_ID);
        // Enums are Serializable, so putExtra stored the Type through the Serializable overload
        // and it is cast back here.
        Type type = (Type) getIntent().getSerializableExtra(EXTRA_TYPE);
        // A missing extra comes back as null, which would make the switch below throw, so the
        // first tab is used instead.
        if (type == null) {
            type = Type.CREATED_CHALLENGES;
        }

        Fragment fragment = null;
        // Every Type value has a case, so with the default above a fragment is always built.
        switch (type) {
            case CREATED_CHALLENGES:
                fragment = ChallengesUserFragment.newCreatedChallengesInstance(userId, getString(R.string.profile_created_challenges_title));
                break;
            case CREATED_STORIES:
                fragment = ChallengesUserFragment.newCreatedStoriesInstance(userId, getString(R.string.profile_created_stories_title));
                break;
            case PLAYED_CHALLENGES:
                fragment = ChallengesUserFragment.newPlayedChallengesInstance(userId, getString(R.string.profile_played_challenges_title));
                break;
        }

        // The content view must be set before the transaction so that fragment_container exists
        // when the fragment is attached.
        setContentView(R.layout.activity_user_challenges);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the container, such as one restored by
        // super.onCreate, so only one list is shown.
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Consumes the toolbar up arrow by closing this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
