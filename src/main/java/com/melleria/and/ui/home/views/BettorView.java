/*
 * Shows a user row built by the inherited user view, with a label giving that user's bet as yes in
 * green or no in red; getLayoutId supplies view_bettor as the layout.
 */
package com.melleria.and.ui.home.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melleria.and.R;
import com.melleria.and.models.User;
import com.melleria.and.ui.registration.views.InviteUserView;

public class BettorView extends InviteUserView {
    private TextView mBetAnswer;
    private int mNoColor;
    private int mYesColor;

    public BettorView(Context context) {
        super(context);
    }

    public BettorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BettorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BettorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        // The inherited setup runs first, and bet_answer and the two colours are looked up only
        // after it.
        super.init(context, attrs);
        mBetAnswer = findViewById(R.id.bet_answer);
        mNoColor = ContextCompat.getColor(context, R.color.red);
        mYesColor = ContextCompat.getColor(context, R.color.green);
    }

    public void setModel(User user) {
        // Fills the inherited part with a null second argument and both flags off, then sets the
        // answer; user must not be null because getBet is called on it.
        setModel(user, null, false, false);
        if (user.getBet()) {
            mBetAnswer.setText(R.string.user_list_yes);
            mBetAnswer.setTextColor(mYesColor);
        } else {
            mBetAnswer.setText(R.string.user_list_no);
            mBetAnswer.setTextColor(mNoColor);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_bettor;
    }
}
