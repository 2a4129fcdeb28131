/*
 * End-of-feed card that invites the user to bet on or share a contest. setContest stores the
 * contest and fills the four texts. setServiceProvider supplies the action service used by the two
 * buttons. Until both have been called, taps on the buttons do nothing.
 */
package com.melleria.and.ui.home.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melleria.and.R;
import com.melleria.and.common.YonServiceProvider;
import com.melleria.and.models.Contest;

public class EndOfFeedContestView extends LinearLayout {
    private Context mContext;
    private YonServiceProvider mServiceProvider;
    private TextView mMessageView, mShareView, mCreateView, mTitleView;
    private Contest mContest;

    public EndOfFeedContestView(Context context) {
        super(context);
        if (!isInEditMode())
            init(context);
    }

    public EndOfFeedContestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            init(context);
    }

    public EndOfFeedContestView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            init(context);
    }

    public EndOfFeedContestView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode())
            init(context);
    }

    private void init(Context context) {
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.view_end_of_feed_contest, this, true);
        mTitleView = findViewById(R.id.title);
        mMessageView = findViewById(R.id.message);
        mCreateView = findViewById(R.id.create_button);
        mShareView = findViewById(R.id.share_button);

        // Opens bet creation with the contest name and the literal "endoffeed", and is skipped
        // while the provider or the contest is unset.
        mCreateView.setOnClickListener(view -> {
            if (mServiceProvider != null && mContest != null) {
                mServiceProvider.getActionService().displayBetCreation(mContest.name, "endoffeed");
            }
        });

        // Passes the whole stored contest to shareContest.
        mShareView.setOnClickListener(view -> {
            if (mServiceProvider != null && mContest != null) {
                mServiceProvider.getActionService().shareContest(mContest);
            }
        });
    }

    /**
     * Can be called before or after setContest, because the click handlers read the field only
     * when tapped.
     */
    public void setServiceProvider(YonServiceProvider serviceProvider) {
        mServiceProvider = serviceProvider;
    }

    /**
     * contest must not be null. The create label is a format string filled with the contest name
     * without emoticons, while the other three texts are fixed resources.
     */
    public void setContest(Contest contest) {
        mContest = contest;
        mTitleView.setText(mContext.getString(R.string.endoffeed_contest_title));
        mMessageView.setText(mContext.getString(R.string.endoffeed_contest_message));
        mCreateView.setText(String.format(mContext.getString(R.string.endoffeed_contest_create), contest.getNameWithoutEmoticon()));
        mShareView.setText(mContext.getString(R.string.endoffeed_contest_share));
    }
}
