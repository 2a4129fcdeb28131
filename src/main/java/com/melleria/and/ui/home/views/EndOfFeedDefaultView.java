/*
 * Generic end-of-feed card with a title, a message and one button, whose texts the caller sets. A
 * tap on the button goes to the Listener given by setListener and is ignored while none is set.
 */
package com.melleria.and.ui.home.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melleria.and.R;

public class EndOfFeedDefaultView extends LinearLayout {
    private TextView mTitleView, mMessageView, mButtonView;
    private Listener mListener;

    public EndOfFeedDefaultView(Context context) {
        super(context);
        if (!isInEditMode())
            init(context);
    }

    public EndOfFeedDefaultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            init(context);
    }

    public EndOfFeedDefaultView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            init(context);
    }

    public EndOfFeedDefaultView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode())
            init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        // The views are found in the constructor outside edit mode, so the setters can be used
        // right after construction; in the layout editor they stay null.
        LayoutInflater.from(context).inflate(R.layout.view_end_of_feed_default, this, true);
        mTitleView = findViewById(R.id.title);
        mMessageView = findViewById(R.id.message);
        mButtonView = findViewById(R.id.button);

        mButtonView.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onEndOfFeedClick();
            }
        });
    }

    /**
     * Replaces any earlier listener, and null makes button taps do nothing again.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setTitleText(CharSequence charSequence) {
        mTitleView.setText(charSequence);
    }

    public void setMessageText(CharSequence charSequence) {
        mMessageView.setText(charSequence);
    }

    public void setButtonText(CharSequence charSequence) {
        mButtonView.setText(charSequence);
    }

    /**
     * Callback for the card's single button.
     */
    public interface Listener {
        void onEndOfFeedClick();
    }
}
