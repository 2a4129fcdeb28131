/*
 * A coral-backed onboarding panel whose start button passes a tap on to an optional listener.
 * Clicks anywhere else on the panel are not handled.
 */
package com.melleria.and.ui.registration.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.melleria.and.R;

public class MoreChallengeOnbordingView extends ConstraintLayout implements View.OnClickListener
{

    /**
     * Implemented by whoever hosts the panel to learn that the start button was tapped.
     */
    public interface MoreChallengeClickListener
    {
        void onStartRequested();
    }

    private MoreChallengeClickListener mListener;

    public MoreChallengeOnbordingView(Context context)
    {
        super(context);
        init(context);
    }

    public MoreChallengeOnbordingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public MoreChallengeOnbordingView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setListener(MoreChallengeClickListener listener)
    {
        this.mListener = listener;
    }

    protected void init(Context context)
    {
        // The background color is set in code, before inflating, instead of coming from the
        // inflated layout.
        setBackgroundColor(ContextCompat.getColor(context, R.color.coral));

        LayoutInflater.from(context)
                .inflate(R.layout.view_more_challenge_onboarding, this, true);

        // Only start_button gets this click listener; the panel itself has no click listener.
        findViewById(R.id.start_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.start_button:
                // A tap made while no listener is set is dropped without any effect.
                if (mListener != null)
                {
                    mListener.onStartRequested();
                }
                break;
        }
    }

}
