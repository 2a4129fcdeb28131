/*
 * Shows a ranking screen as a RecyclerView list whose row 0 is a header with the user's global
 * points and display name, followed by one row per Ranking. Each ranking row shows its general and
 * following positions as "position/total", with the position in bold black. Rows store their
 * adapter position in view tags. The adapter itself is the shared click listener: it maps that
 * position back to a Ranking and forwards it to the Listener. setModel swaps the user and the list
 * and redraws every row.
 */
package com.melleria.and.ui.ranking.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.R;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.SessionManager;
import com.melleria.and.models.Ranking;
import com.melleria.and.models.User;

import java.util.List;

public class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.ViewHolder> implements View.OnClickListener{

    private static final int ITEM_TYPE_RANKING = 1;
    private static final int ITEM_TYPE_HEADER = 2;

    public interface Listener {
        void onShareContestRequested(Ranking ranking);

        void onLoadRankingRequested(Ranking ranking, boolean isFromFollowedUsers);
    }
    private final Context mContext;
    /**
     * Arrow icons are loaded once here and reused as the end-edge compound drawable by every
     * ranking row in setUserRanking.
     */
    private final Drawable mProgressIncreasing;
    private final Drawable mProgressDecreasing;
    private List<Ranking> mRankings;
    private User mUser;
    /**
     * Invite label that is applied to the invite button when each ViewHolder is constructed.
     */
    private String mInviteFriends;
    private Listener mListener;
    private final String mUserId;

    public RankingAdapter(Context context, String userId, User user) {
        mContext = context;
        mProgressIncreasing = ContextCompat.getDrawable(context, R.drawable.ic_rank_increasing);
        mProgressDecreasing = ContextCompat.getDrawable(context, R.drawable.ic_rank_decreasing);
        mUser = user;
        mUserId = userId;

        updateInviteFriends(context);
    }

    public void updateInviteFriends(Context context) {
        mInviteFriends = context.getString(R.string.activity_invite_friends_and_bonus);

        notifyDataSetChanged();
    }

    /**
     * Replaces both the header's user and the ranking list; the list is kept by reference, and a
     * null list leaves only the header row.
     */
    public void setModel(User user, List<Ranking> rankings) {
        mUser = user;
        mRankings = rankings;
        notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public RankingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resource;
        if (viewType == ITEM_TYPE_HEADER) {
            resource = R.layout.item_ranking_header;
        } else {
            resource = R.layout.item_ranking;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RankingAdapter.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case ITEM_TYPE_RANKING:
                // Row 0 is the header, so adapter position p maps to list index p - 1; for
                // example, row 3 shows mRankings.get(2).
                holder.bind(mRankings.get(position - 1), position);
                break;
            case ITEM_TYPE_HEADER:
                holder.bindHeader(mRankings);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the header; with a null list the header is the only row.
        return (mRankings == null) ? 1 : mRankings.size() + 1;
    }

    @Override
    public void onClick(View v) {
        // The tag is the adapter position stored by bind, so subtracting one gives the list index,
        // as in onBindViewHolder.
        int position = (int) v.getTag();
        Ranking ranking = mRankings.get(position - 1);

        // With no listener set, clicks are ignored; the view id tells which of the three clickable
        // views was tapped, and so whether the following-users ranking is wanted.
        if (mListener != null) {
            if (v.getId() == R.id.invite_button) {
                mListener.onShareContestRequested(ranking);
            } else if (v.getId() == R.id.general_layout) {
                mListener.onLoadRankingRequested(ranking, false);
            } else if (v.getId() == R.id.following_layout) {
                mListener.onLoadRankingRequested(ranking, true);
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView mPoints;
        private final ImageView mProgress;
        private final TextView mUserNameLabel;
        private final TextView mTitle;
        private final TextView mRankingGeneral;
        private final TextView mRankingFollowing;
        private final TextView mInviteButton;
        private final View mFollowingLayout;
        private final View mGeneralLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            mPoints = itemView.findViewById(R.id.points);
            mProgress = itemView.findViewById(R.id.ic_progress);
            mUserNameLabel = itemView.findViewById(R.id.user_name);

            mTitle = itemView.findViewById(R.id.title);
            mRankingGeneral = itemView.findViewById(R.id.rank_general);
            mRankingFollowing = itemView.findViewById(R.id.rank_following);
            mInviteButton = itemView.findViewById(R.id.invite_button);

            if (mInviteButton != null) mInviteButton.setText(itemView.getContext().getString(R.string.activity_invite_friends_and_bonus));
            if (mInviteButton != null) {
                // All three clickable views report to the adapter's single onClick, which tells
                // them apart by id; the null checks let both layouts pass through this
                // constructor.
                mInviteButton.setOnClickListener(RankingAdapter.this);
                mInviteButton.setText(mInviteFriends);
            }

            mFollowingLayout = itemView.findViewById(R.id.following_layout);
            if (mFollowingLayout != null) mFollowingLayout.setOnClickListener(RankingAdapter.this);

            mGeneralLayout = itemView.findViewById(R.id.general_layout);
            if (mGeneralLayout != null) mGeneralLayout.setOnClickListener(RankingAdapter.this);
        }

        public void bind(Ranking ranking, int position) {
            mTitle.setText(ranking.getRankingName(mContext, false));

            setUserRanking(mRankingGeneral, ranking.getGlobalPosition(), ranking.getGlobalPosition(), ranking.getGlobalTotal());
            setUserRanking(mRankingFollowing, ranking.getFollowingPosition(), ranking.getFollowingPosition(), ranking.getFollowingTotal());

            // The invite button shows only for a non-global ranking when the session user is the
            // user id this adapter was built with; otherwise GONE hides it so it takes no space.
            boolean myself = SessionManager.getInstance().userIs(mUserId);
            mInviteButton.setVisibility(ranking.isGlobal() ||!myself ? View.GONE : View.VISIBLE);

            // Tags carry the adapter position back to onClick, and they are reset on every bind
            // because holders are recycled across positions.
            mInviteButton.setTag(position);
            mGeneralLayout.setTag(position);
            mFollowingLayout.setTag(position);
        }

        private void bindHeader(List<Ranking> rankings) {
            setRankingsInfo(mPoints, mProgress, rankings);
            // mUser must be non-null by the time the header binds, since its username here and its
            // points in setRankingsInfo are read without a check.
            if (mUserNameLabel != null) mUserNameLabel.setText(Utils.getUserDisplayName(mUser.getUsername()));
        }

        /**
         * Builds text like "12/340" for ranking 12 of 340 and styles only the first two
         * characters, the ranking's digits. The arrow goes on the end edge: decreasing when
         * progress is below ranking, increasing when above, and none when they are equal. The
         * equal case also clears any arrow left on a recycled row.
         */
        private void setUserRanking(TextView rankingTextView, int ranking, int progress, int maxScore) {
            final String text = String.valueOf(ranking);
            final String fullText = ranking + "/" + maxScore;

            final Spannable sb = new SpannableString(fullText);
            final StyleSpan bss = new StyleSpan(Typeface.BOLD);
            final ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLACK);
            sb.setSpan(bss, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(fcs, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            rankingTextView.setText(sb);

            if (progress < ranking) {
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(rankingTextView, null, null, mProgressDecreasing, null);
            } else if (progress > ranking) {
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(rankingTextView, null, null, mProgressIncreasing, null);
            } else {
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(rankingTextView, null, null, null, null);
            }
        }
        /**
         * Points come from the user's global points. The icon is set INVISIBLE, keeping its space,
         * when any non-null ranking in the list is global; otherwise it is left as it is.
         */
        private void setRankingsInfo(TextView points, ImageView completedIcon, List<Ranking> rankings) {
            points.setText(String.valueOf(mUser.getPoints().getGlobal().getPoints()));
            if (rankings != null && rankings.size() != 0) {
                for (Ranking ranking: rankings) {
                    if (ranking != null && ranking.isGlobal()) {
                        completedIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ITEM_TYPE_HEADER;
        } else {
            return ITEM_TYPE_RANKING;
        }
    }
}
