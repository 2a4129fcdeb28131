/*
 * A row showing one user's name, picture, power and star badges and three counters, plus a
 * ViewFlipper action button that can follow, unfollow or boost a contest. setModel fills the
 * views, starts an asynchronous picture lookup and then calls setViewFlipper. setViewFlipper picks
 * the flipper child from the loading flag, the follow state, whether the user is the session user
 * and whether a contest id is set. Flipper clicks run requestBoost or requestToggleFollow, which
 * show the loading child, call the API and restore the button on success or failure. The hide
 * flags are read only inside setModel, so they must be set before it to take effect.
 */
package com.melleria.and.ui.registration.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.melleria.and.R;
import com.melleria.and.common.views.BubblePopupWindow;
import com.melleria.and.helpers.NumberHelper;
import com.melleria.and.helpers.TrackingManager;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.io.SessionManager;
import com.melleria.and.models.User;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.HashMap;

import rx.Subscription;

public class InviteUserView extends FrameLayout implements View.OnClickListener
{

	private ImageView mPowerUser;
	private ImageView mStarUser;
	private TextView mUserName;
	private TextView mUserFollowers;
	private View mUserFollowersImage;
	private TextView mUserCoins;
	private View mUserCoinsImage;
	private TextView mUserYon;
	private View mUserYonImage;
	private ImageView mUserImage;
	private ViewFlipper mViewFlipper;

	private boolean mHideCoins = false;
	private boolean mHideYon = false;
	private boolean mHideFollowers = false;
	private View mContainer;

	private User mUser;
	private String mAnonymous;
	private boolean mIsMe;
	private String mContestId;
	/**
	 * Holds the running picture request, so a later setModel or a detach can release it before a
	 * stale result reaches mUserImage.
	 */
	private Subscription mUserPictureSub;
	/**
	 * Set by setViewFlipper. While it is true, both request methods return at once, which blocks a
	 * second request while one is in flight.
	 */
	private boolean mIsLoading;

	public InviteUserView(Context context)
	{
		super(context);

		// In the layout editor preview init is skipped, so every child view field stays null
		// there.
		if (!isInEditMode())
		{
			init(context, null);
		}
	}

	public InviteUserView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		if (!isInEditMode())
		{
			init(context, attrs);
		}
	}

	public InviteUserView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		if (!isInEditMode())
		{
			init(context, attrs);
		}
	}

	public InviteUserView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		if (!isInEditMode())
		{
			init(context, attrs);
		}
	}

	protected void init(Context context, AttributeSet attrs)
	{
		Resources resources = context.getResources();

		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// getLayoutId can be overridden to inflate another layout. That layout must hold the same
		// ids, because every lookup except mContainer is used without a null check.
		LayoutInflater.from(context).inflate(getLayoutId(), this, true);

		mContainer = findViewById(R.id.view_user_container);
		mUserName = findViewById(R.id.user_name);
		mUserImage = findViewById(R.id.user_image);
		mUserCoins = findViewById(R.id.user_coins);
		mUserCoinsImage = findViewById(R.id.user_coins_image);
		mUserYon = findViewById(R.id.user_yon);
		mUserYonImage = findViewById(R.id.user_yon_image);
		mUserFollowers = findViewById(R.id.user_followers);
		mUserFollowersImage = findViewById(R.id.user_followers_image);
		mViewFlipper = findViewById(R.id.view_flipper);
		mViewFlipper.setOnClickListener(this);
		mAnonymous = resources.getString(R.string.global_anonymous);

		mPowerUser = findViewById(R.id.power_user);
		mStarUser = findViewById(R.id.star_user);

		mPowerUser.setOnClickListener(this);
		mStarUser.setOnClickListener(this);

		setForeground(ContextCompat.getDrawable(context, R.drawable.bg_selector_find_my_friends_row));
	}

	public void setHideCoins(boolean hideCoins)
	{
		this.mHideCoins = hideCoins;
	}

	public void setHideYon(boolean hideYon)
	{
		this.mHideYon = hideYon;
	}

	public void setHideFollowers(boolean hideFollowers)
	{
		this.mHideFollowers = hideFollowers;
	}

	public void setModel(User user, String currentUserId, boolean isLoading, boolean hideFollowers)
	{
		// This overload shows the user's global points; the other one lets a caller pass a
		// different score.
		setModel(user, currentUserId, isLoading, hideFollowers, user.getPoints().getGlobal().getPoints());
	}

	public void setModel(User user, String currentUserId, boolean isLoading, boolean hideFollowers, int points)
	{
		// Releasing the previous request first keeps a slow picture load for the user shown
		// earlier from overwriting this one when the row is reused.
		RetrofitRx.releaseSubscription(mUserPictureSub);
		mUser = user;

		if (mContainer != null)
		{
			// The row is tinted only when its user's id equals currentUserId. The check is skipped
			// if the layout has no view_user_container.
			mContainer.setBackgroundResource(user.getId()
					.equals(currentUserId) ? R.color.coral_30 : R.color.white);
		}

		mUserName.setText(mUser.getUsername(mAnonymous));
		mPowerUser.setVisibility(mUser.getProfile().isPower() ? View.VISIBLE : View.GONE);
		mStarUser.setVisibility(mUser.getProfile().isStar() ? View.VISIBLE : View.GONE);
		// On success Picasso loads the URL, falls back to the default drawable on a load error,
		// and the subscription then releases itself. If the URL lookup fails, the default drawable
		// is set directly.
		mUserPictureSub = ApiManager.getYonFirebaseService().getUserPictureUrl(user.getId())
				.compose(RetrofitRx.prepareSingleForUi())
				.subscribe(uri ->
				{
					Picasso.get().load(uri).noFade().fit().centerCrop().error(R.drawable.ic_profile_default).into(mUserImage);
					RetrofitRx.releaseSubscription(mUserPictureSub);
				}, e -> mUserImage.setImageResource(R.drawable.ic_profile_default));

		final int yon = mUser.getMetadata().getInteractionsCount();
		final int followers = mUser.getMetadata().getFollowerCount();
		mUserCoins.setText(NumberHelper.format(points));
		mUserYon.setText(String.valueOf(yon));
		mUserFollowers.setText(String.valueOf(followers));

		mUserCoins.setVisibility(mHideCoins ? GONE : VISIBLE);
		mUserCoinsImage.setVisibility(mHideCoins ? GONE : VISIBLE);
		mUserYon.setVisibility(mHideYon ? GONE : VISIBLE);
		mUserYonImage.setVisibility(mHideYon ? GONE : VISIBLE);
		mUserFollowers.setVisibility(mHideFollowers ? GONE : VISIBLE);
		mUserFollowersImage.setVisibility(mHideFollowers ? GONE : VISIBLE);

		// mIsMe compares against the session user id, separately from currentUserId, which only
		// affects the background.
		mIsMe = mUser.getId().equals(SessionManager.getInstance().getUserId());
		setViewFlipper(isLoading, hideFollowers);
	}

	/**
	 * The request methods use this overload, so after a request finishes the hideFollowers value
	 * given to setModel is not reapplied.
	 */
	private void setViewFlipper(boolean isLoading)
	{
		setViewFlipper(isLoading, false);
	}

	private void setViewFlipper(boolean isLoading, boolean hideFollowers)
	{
		mIsLoading = isLoading;

		if (isLoading)
		{
			mViewFlipper.setDisplayedChild(1);
			mViewFlipper.setVisibility(View.VISIBLE);
			mViewFlipper.setEnabled(false);

		} else
		{
			// The order of checks matters. A followed user, hideFollowers, or the user's own row
			// without a contest all give child 2, hidden and disabled. Only then does the user's
			// own row with a contest get child 3, and everyone else gets child 0. For example, the
			// user's own unfollowed row with contest id "c1" shows child 3, enabled.
			if (mUser.isFollowed() || hideFollowers || (mIsMe && mContestId == null))
			{
				mViewFlipper.setDisplayedChild(2);
				mViewFlipper.setVisibility(View.INVISIBLE);
				mViewFlipper.setEnabled(false);

			} else if (mIsMe)
			{
				mViewFlipper.setDisplayedChild(3);
				mViewFlipper.setVisibility(View.VISIBLE);
				mViewFlipper.setEnabled(true);

			} else
			{
				mViewFlipper.setDisplayedChild(0);
				mViewFlipper.setVisibility(View.VISIBLE);
				mViewFlipper.setEnabled(true);
			}
		}
	}

	public void setContestId(String contestId)
	{
		mContestId = contestId;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Releasing here keeps the picture callback from touching views after the row leaves the
		// window.
		RetrofitRx.releaseSubscription(mUserPictureSub);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.power_user:
				BubblePopupWindow.show(mPowerUser,
						v.getContext().getString(R.string.bubble_user_power_description));
				break;

			case R.id.star_user:
				BubblePopupWindow.show(mStarUser,
						v.getContext().getString(R.string.bubble_user_star_description));
				break;

			case R.id.view_flipper:
				// On the user's own row the flipper boosts only when a contest id is set and does
				// nothing otherwise. On any other user's row it toggles follow.
				if (mIsMe && mContestId != null)
				{
					requestBoost();

				} else if (!mIsMe)
				{
					requestToggleFollow();
				}
				break;
		}
	}

	private void requestBoost()
	{
		if (mIsLoading || mUser == null)
		{
			return;
		}

		HashMap<String, Object> options = new HashMap<>();
		// The session user's raw metadata goes to the boost call under the "metadata" key.
		final Object metadata = SessionManager.getInstance().getUser().getRawMetadata();
		options.put("metadata", metadata);

		TrackingManager.getInstance().trackBoostClick(mContestId);
		// The loading child is shown before the call, and both the success and error paths call
		// setViewFlipper(false), so the button never stays disabled after a reply.
		setViewFlipper(true);

		ApiManager.getYonService(getContext()).boostContest(mContestId, options)
				.compose(RetrofitRx.prepareCompletableForUi())
				.subscribe(() ->
				{
					TrackingManager.getInstance().trackBoostFree(mContestId);
					setViewFlipper(false);

				}, e -> setViewFlipper(false));
	}

	private void requestToggleFollow()
	{
		if (mIsLoading || mUser == null)
		{
			return;
		}

		setViewFlipper(true);

		// The local followed flag changes only on success. After a follow, the button moves to the
		// hidden child 2; after an unfollow it returns to child 0.
		if (mUser.isFollowed())
		{
			ApiManager.getYonService(getContext()).unfollow(Collections.singletonList(mUser.getId()))
					.compose(RetrofitRx.prepareForUi())
					.subscribe(response ->
					{
						mUser.setFollowed(false);
						setViewFlipper(false);

					}, e -> setViewFlipper(false));
		} else
		{
			ApiManager.getYonService(getContext()).follow(Collections.singletonList(mUser.getId()))
					.compose(RetrofitRx.prepareForUi())
					.subscribe(response ->
					{
						mUser.setFollowed(true);
						setViewFlipper(false);

					}, e -> setViewFlipper(false));
		}
	}

	protected int getLayoutId()
	{
		return R.layout.view_invite_user;
	}

}
