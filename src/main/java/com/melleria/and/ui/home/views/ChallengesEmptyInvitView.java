/*
 * Empty-state panel with an invite label and two buttons whose clicks call HomeActivity: one asks
 * for the end-of-feed share and the other returns home. Both clicks do nothing when the view's
 * context is not itself a HomeActivity.
 */
package com.melleria.and.ui.home.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melleria.and.R;
import com.melleria.and.ui.home.HomeActivity;

public class ChallengesEmptyInvitView extends LinearLayout implements View.OnClickListener {
    public ChallengesEmptyInvitView(Context context) {
        super(context);
        if (!isInEditMode())
            init(context, null);
    }

    public ChallengesEmptyInvitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            init(context, attrs);
    }

    public ChallengesEmptyInvitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            init(context, attrs);
    }

    public ChallengesEmptyInvitView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode())
            init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        // Asks to fill its parent and centres the inflated content; a parent that supplies its own
        // layout params when adding this view replaces these.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setGravity(Gravity.CENTER);

        LayoutInflater.from(context).inflate(R.layout.view_challenge_empty_invit, this, true);
        TextView label = findViewById(R.id.invit_label);
        // The label text is set in code from challenge_invite_friends_and_won.
        label.setText(getContext().getString(R.string.challenge_invite_friends_and_won));
        findViewById(R.id.create_bet_button).setOnClickListener(this);
        findViewById(R.id.view_challenges_empty_no_ty_bt).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // One handler serves both buttons and picks the action by view id; clicks from any other
        // id are ignored.
        if (view.getId() == R.id.create_bet_button) {
            if (getContext() instanceof HomeActivity) {
                ((HomeActivity) getContext()).onHomeEndOfFeedShareRequested();
            }
        } else if (view.getId() == R.id.view_challenges_empty_no_ty_bt) {
            if (getContext() instanceof HomeActivity) {
                ((HomeActivity) getContext()).goToHome();
            }
        }
    }
}
