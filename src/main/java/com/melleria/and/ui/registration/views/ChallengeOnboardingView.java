/*
 * Onboarding card for one challenge at a time. setModel binds a Challenge, fills the card with the
 * challenge's level color, and shows its title, hashtag and author. It also requests the author's
 * picture asynchronously. Taps on the interested and ignored buttons go to a Listener with the
 * bound challenge, while taps on the power and star badges open explanation bubbles. Picture
 * requests are kept in mSubscriptions and released both on each new setModel and on detach.
 */
package com.melleria.and.ui.registration.views;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.melleria.and.R;
import com.melleria.and.common.views.BubblePopupWindow;
import com.melleria.and.helpers.HashtagHelper;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.Challenge;
import com.melleria.and.models.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class ChallengeOnboardingView extends RelativeLayout implements View.OnClickListener
{

    private Challenge                 mModel;
    private TextView                  mChallengePosition;
    private TextView                  mChallengeQuestion;
    private TextView                  mHashTag;
    private ImageView                      mUserImage;
    private TextView                  mUserName;
    private View                      mBackgroundView;
    private View                      mPowerUser;
    private View                      mStarUser;
    private TextView                  mInterestedText;
    private TextView                  mIgnoredText;
    private Listener                  mListener;
    /**
     * Holds pending picture requests; passed to RetrofitRx.releaseAllSubscription on setModel and
     * on detach.
     */
    private final List<Subscription> mSubscriptions = new ArrayList<>();

    public ChallengeOnboardingView(final Context context)
    {
        super(context);
        // Inflation and view lookup are skipped in the layout editor preview, so the child fields
        // stay null there.
        if (!isInEditMode())
        {
            init(context);
        }
    }

    public ChallengeOnboardingView(final Context context, @Nullable final AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode())
        {
            init(context);
        }
    }

    public ChallengeOnboardingView(final Context context, @Nullable final AttributeSet attrs,
            final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
        {
            init(context);
        }
    }

    public ChallengeOnboardingView(final Context context, final AttributeSet attrs,
            final int defStyleAttr, final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode())
        {
            init(context);
        }
    }

    /**
     * Inflates the card layout into this view and caches its children. The interested and ignored
     * buttons are only wired as click targets, while their labels are kept as fields so updateUI
     * can recolor them.
     */
    protected void init(final Context context)
    {
        LayoutInflater.from(context)
                      .inflate(R.layout.view_challenge_onboarding, this, true);
        mBackgroundView = findViewById(R.id.background_view);
        mUserImage = findViewById(R.id.user_image);
        mUserImage.setOnClickListener(this);
        mUserName = findViewById(R.id.user_name);
        mChallengeQuestion = findViewById(R.id.subtitle);
        // LinkMovementMethod makes clickable spans in the challenge title respond to taps.
        mChallengeQuestion.setMovementMethod(LinkMovementMethod.getInstance());
        mChallengePosition = findViewById(R.id.challenge_count);
        mHashTag = findViewById(R.id.hashtag);
        mHashTag.setOnClickListener(this);
        mPowerUser = findViewById(R.id.power_user);
        mStarUser = findViewById(R.id.star_user);

        mPowerUser.setOnClickListener(this);
        mStarUser.setOnClickListener(this);

        mInterestedText = findViewById(R.id.interested_text);
        View interestedButton = findViewById(R.id.interested_button);
        interestedButton.setOnClickListener(this);

        mIgnoredText = findViewById(R.id.ignored_text);
        View ignoredButton = findViewById(R.id.ignored_button);
        ignoredButton.setOnClickListener(this);

    }

    /**
     * Requests made for the previous model are released before the new one is stored, then the
     * whole card is redrawn from it. init must already have run for this to work.
     */
    public void setModel(final Challenge challenge)
    {
        RetrofitRx.releaseAllSubscription(mSubscriptions);
        mModel = challenge;
        updateUI();
    }

    /**
     * current is zero-based and shown one-based: setPosition(0, 5) formats the template with 1 and
     * 5.
     */
    public void setPosition(final int current, final int totalCount)
    {
        String template = getContext().getString(R.string.onboarding_challenge_position);
        mChallengePosition.setText(String.format(template, current + 1, totalCount));
    }

    /**
     * The level color is computed once and applied to the background, hashtag, position counter
     * and both button labels. HashtagHelper formats the hashtag text before display.
     */
    private void updateUI()
    {
        final HashtagHelper helper = new HashtagHelper(getContext());
        @ColorInt
        int levelColor = mModel.getYonColor()
                               .toColorInt();
        setLevel(levelColor);
        setUserInfo();
        mHashTag.setTextColor(levelColor);
        mChallengeQuestion.setText(mModel.getTitle());
        mHashTag.setText(helper.format(mModel.getHashtag()));
        mChallengePosition.setTextColor(levelColor);
        mInterestedText.setTextColor(levelColor);
        mIgnoredText.setTextColor(levelColor);
    }

    public void setChallengeListener(final Listener listener)
    {
        mListener = listener;
    }

    private void setUserInfo()
    {
        final User model = mModel.getUser();
        // A gray image shows until the request finishes. On success Picasso loads the URI, with
        // the default profile image as placeholder. On error the default profile image is set. The
        // request uses mModel.getUserId() even when getUser() is null.
        mUserImage.setImageResource(R.drawable.bg_gray);

        mSubscriptions.add(ApiManager.getYonFirebaseService()
                                     .getUserPictureUrl(mModel.getUserId())
                                     .compose(RetrofitRx.prepareSingleForUi())
                                     .subscribe(uri ->
                                     {
                                         // Update image
                                         Picasso.get()
                                                .load(uri)
                                                .placeholder(R.drawable.ic_profile_default)
                                                .fit()
                                                .centerCrop()
                                                .noFade()
                                                .into(mUserImage);
                                     }, error ->
                                     {
                                         // Error on download - use default image
                                         mUserImage.setImageResource(R.drawable.ic_profile_default);
                                     })
        );

        // With no User, the name shows the anonymous string and both badges are hidden. Otherwise
        // each badge is visible only when its profile flag is set.
        if (model != null)
        {
            mUserName.setText(model.getUsername());
            mPowerUser.setVisibility(model.getProfile()
                                          .isPower() ? VISIBLE : GONE);
            mStarUser.setVisibility(model.getProfile()
                                         .isStar() ? VISIBLE : GONE);
        }
        else
        {
            mUserName.setText(R.string.global_anonymous);
            mPowerUser.setVisibility(GONE);
            mStarUser.setVisibility(GONE);
        }

    }

    /**
     * The root layout and the inner background view both get the same color.
     */
    private void setLevel(@ColorInt final int color)
    {
        setBackgroundColor(color);
        mBackgroundView.setBackgroundColor(color);
    }

    @Override
    public void onClick(final View v)
    {
        // mListener is called without a null check, so setChallengeListener must be called before
        // the buttons can be tapped. Each badge bubble is anchored to the badge that was tapped.
        switch (v.getId())
        {
            case R.id.ignored_button:
                mListener.onChallengeIgnored(mModel);
                break;
            case R.id.interested_button:
                mListener.onChallengeInsterested(mModel);
                break;
            case R.id.power_user:
                BubblePopupWindow.show(mPowerUser, v.getContext()
                                                    .getString(R.string.bubble_user_power_description));
                break;
            case R.id.star_user:
                BubblePopupWindow.show(mStarUser, v.getContext()
                                                   .getString(R.string.bubble_user_star_description));
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Releases pending picture requests once the view is removed from the window.
        RetrofitRx.releaseAllSubscription(mSubscriptions);
    }

    /**
     * Implemented by the host to receive the user's choice for the bound challenge.
     */
    public interface Listener
    {
        void onChallengeInsterested(Challenge challenge);

        void onChallengeIgnored(Challenge challenge);
    }

}
