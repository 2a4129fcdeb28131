/*
 * A variant of InviteUserView that inflates a ranking layout and also shows the user's rank
 * position. Its two-argument setModel passes the ranking's points instead of the global points,
 * never starts in the loading state and does not force the follow button hidden.
 */
package com.melleria.and.ui.registration.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melleria.and.R;
import com.melleria.and.models.User;

public class UserRankingView extends InviteUserView
{

    private TextView mRank;


    public UserRankingView(Context context)
    {
        super(context);
    }

    public UserRankingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UserRankingView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public UserRankingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs)
    {
        // The superclass constructor calls this, and getLayoutId already dispatches to this class,
        // so view_user_ranking is inflated and user_rank exists. mRank has no initializer, so the
        // value set during the superclass constructor is kept. In edit mode init is skipped and
        // mRank stays null.
        super.init(context, attrs);
        mRank = findViewById(R.id.user_rank);
        mRank.setVisibility(VISIBLE);
    }

    public void setModel(User user, String currentUserId)
    {
        // The rank text is set after the base setModel, which uses the ranking points for the coin
        // counter.
        super.setModel(user, currentUserId, false, false, user.getRanking().points);
        mRank.setText(user.getRanking().getPositionString());
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.view_user_ranking;
    }
}
