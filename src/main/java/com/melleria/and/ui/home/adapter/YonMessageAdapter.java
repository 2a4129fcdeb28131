/*
 * Shows a list of YonMessage rows in a RecyclerView, where a single adapter uses one row layout
 * chosen from the YonMessage.Type given at construction rather than from each item.
 * onCreateViewHolder picks one of four holder subclasses, and onBindViewHolder hands each holder
 * its message and position. The base holder stores that position as the row tag, so click handlers
 * can look the message up again in mData. Taps go to the OnActivityClickListener, and for unread
 * play, news and message rows they also post a read mark to the Yon service through ApiManager.
 * The adapter-level mOpenedMessages list records which message rows are expanded so the state
 * survives view recycling, while news and chat avatars are fetched asynchronously through
 * User.getPictureUrl.
 */
package com.melleria.and.ui.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.R;
import com.melleria.and.helpers.HashtagHelper;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.io.SessionManager;
import com.melleria.and.models.User;
import com.melleria.and.models.YonMessage;
import com.melleria.and.ui.home.HomeActivity;
import com.melleria.and.ui.home.views.AvatarsView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rx.Single;

/**
 * Every position gets the same view type, derived from mType, so one adapter instance never mixes
 * layouts.
 */
public class YonMessageAdapter extends RecyclerView.Adapter<YonMessageAdapter.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; they only
     * need to differ from each other.
     */
    private static final int ITEM_TYPE_PLAYS = 1;
    private static final int ITEM_TYPE_NEWS = 2;
    private static final int ITEM_TYPE_CHAT = 3;
    private static final int ITEM_TYPE_MESSAGES = 4;

    /**
     * Row click callback: onActivityClicked gets the message, a source tag ("activities" for a
     * whole-row tap, "message" for a message button) and the link to open; onProfileClicked gets
     * the one user id behind a single-user news or chat avatar.
     */
    public interface OnActivityClickListener {
        void onActivityClicked(YonMessage message, String source, String link);

        void onProfileClicked(String userId);
    }

    /**
     * Decides the view type of every row; see getItemViewType.
     */
    private YonMessage.Type mType;
    /**
     * Held by reference: setData stores the caller's list and getData returns this same object, so
     * later changes through either one show up at the next notify.
     */
    private List<YonMessage> mData;
    private final OnActivityClickListener mListener;
    private final Context mContext;
    /**
     * Read rows use the grey colour resource and unread rows use black; both are resolved once
     * here so bind does no lookup per row.
     */
    private final int mColorRead;
    private final int mColorUnread;
    private final HashtagHelper mHashtagHelper;
    /**
     * Id of a message that MessagesViewHolder always shows expanded, with the understand button
     * visible; may be null.
     */
    private final String mHighLightItemId;
    /**
     * While true, getItemCount shows at most one row.
     */
    private boolean mLoading;

    // ids of the messages whose content is currently expanded
    private final List<String> mOpenedMessages = new ArrayList<>();

    /**
     * Starts with an empty list, so nothing shows until setData is called; the context supplies
     * colours, the hashtag formatter and the service used for read marks.
     */
    public YonMessageAdapter(FragmentActivity context, YonMessage.Type type, OnActivityClickListener listener, String highLightItemId) {
        super();
        mContext = context;
        mType = type;
        mHighLightItemId = highLightItemId;
        mData = new ArrayList<>();
        mColorRead = ContextCompat.getColor(context, R.color.grey);
        mColorUnread = Color.BLACK;
        mListener = listener;
        mHashtagHelper = new HashtagHelper(context);
    }

    public YonMessage.Type getType() {
        return mType;
    }

    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Rebinds every row because the flag changes what getItemCount returns.
     */
    public void setLoading(boolean loading) {
        mLoading = loading;
        notifyDataSetChanged();
    }

    public List<YonMessage> getData() {
        return mData;
    }

    /**
     * Replaces the list as a whole and refreshes every row; there are no per-item notifications,
     * so RecyclerView cannot animate single inserts or removals.
     */
    public void setData(List<YonMessage> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each case inflates its own layout and wraps it in the matching holder; an unknown view
        // type falls through to the message layout.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (viewType) {
            case ITEM_TYPE_PLAYS:
                view = inflater.inflate(R.layout.item_activity_play, parent, false);
                return new PlaysViewHolder(view, YonMessage.Type.PLAYS);

            case ITEM_TYPE_NEWS:
                view = inflater.inflate(R.layout.item_activity_news, parent, false);
                return new NewsViewHolder(view, YonMessage.Type.NEWS);

            case ITEM_TYPE_CHAT:
                view = inflater.inflate(R.layout.item_activity_chat, parent, false);
                return new ChatViewHolder(view, YonMessage.Type.NEWS);

            case ITEM_TYPE_MESSAGES:
            default:
                view = inflater.inflate(R.layout.item_activity_message, parent, false);
                return new MessagesViewHolder(view, YonMessage.Type.MESSAGES);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position indexes mData directly; getItemCount never exceeds mData.size(), so the
        // lookup stays in range.
        YonMessage message = mData.get(position);
        int viewType = getItemViewType(position);
        // getItemViewType returns only these four constants, so this check always passes and bind
        // runs for every bound row.
        if (viewType == ITEM_TYPE_PLAYS ||
                viewType == ITEM_TYPE_NEWS ||
                viewType == ITEM_TYPE_CHAT ||
                viewType == ITEM_TYPE_MESSAGES) {
            holder.bind(message, position);
        }
    }

    /**
     * Null-safe size of mData that ignores the loading flag.
     */
    public int getDataCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public int getItemCount() {
        // While loading, the count is pinned to at most one row, and to none while mData is
        // empty. getDataCount gives the real list size.
        return mLoading ? Math.min(1, getDataCount()) : (mData != null ? mData.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored, e.g. an adapter built with NEWS returns 2 for every row.
        switch (mType) {
            case PLAYS:
                return ITEM_TYPE_PLAYS;

            case NEWS:
                return ITEM_TYPE_NEWS;

            case CHAT:
                return ITEM_TYPE_CHAT;

            case MESSAGES:
            default:
                return ITEM_TYPE_MESSAGES;
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        // clear is empty in the base holder and no holder here overrides it, so detaching runs
        // only the superclass hook.
        super.onViewDetachedFromWindow(holder);
        holder.clear();
    }

    /**
     * Base holder that registers itself as the row click listener; through dynamic dispatch a
     * subclass onClick override is what runs on a tap.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        YonMessage.Type viewType;

        public ViewHolder(View itemView, YonMessage.Type type) {
            super(itemView);
            viewType = type;
            itemView.setOnClickListener(this);
        }

        public void bind(YonMessage item, int position) {
            // Saves the position so getItem can find the message later; each subclass calls this
            // before binding its own views.
            itemView.setTag(position);
        }

        public void clear() {
        }

        /**
         * @return the item bound to this holder, or null if it has not been bound yet
         */
        YonMessage getItem() {
            // The tag is null until bind has run once; after that it indexes into whatever mData
            // holds at click time.
            if (itemView.getTag() == null) return null;
            return mData.get((Integer) itemView.getTag());
        }

        @Override
        public void onClick(View view) {

            // A tap on a row that was never bound does nothing.
            YonMessage item = getItem();
            if (item == null) return;

            if (mListener != null) {
                // A whole-row tap reports source "activities" with the message's own link.
                mListener.onActivityClicked(item, "activities", item.link);
            }
        }
    }

    // region VIEW HOLDERS
    public class PlaysViewHolder extends ViewHolder {

        private final TextView mBettorsCount;
        private final View mBettorsIcon;
        private final TextView mTitle;
        private final TextView mYourBet;
        private final TextView mPoints;
        private final TextView mWinStatus;
        private final TextView mDate;
        private final TextView mChallenge;

        PlaysViewHolder(View view, YonMessage.Type type) {
            super(view, type);
            view.setOnClickListener(this);
            mType = type;

            mBettorsCount = view.findViewById(R.id.bettors_count);
            mBettorsIcon = view.findViewById(R.id.bettors_icon);
            mTitle = view.findViewById(R.id.title);
            mYourBet = view.findViewById(R.id.your_bet);
            mPoints = view.findViewById(R.id.points);
            mWinStatus = view.findViewById(R.id.win_status);
            mDate = view.findViewById(R.id.date);
            mChallenge = view.findViewById(R.id.challenge);
        }

        @Override
        public void onClick(View view) {
            // The listener is notified first, then the read mark is sent; success and errors are
            // both ignored, and item.read is not changed here, so the row keeps its unread colour
            // until the data is rebound.
            super.onClick(view);
            // mark message ad read
            YonMessage item = getItem();
            if (item != null && !item.read) {
                ApiManager.getYonService(mContext).postActivitiesPlaysRead(item.id)
                        .compose(RetrofitRx.prepareCompletableForUi())
                        .subscribe(
                                () -> {
                                    // everything ok
                                },
                                e -> {
                                    // some error happened :S
                                });
            }
        }

        @Override
        public void bind(YonMessage item, int position) {
            super.bind(item, position);

            // Without a challenge nothing but the base tag is updated for this row.
            if (item.challenge != null) {
                mTitle.setText(item.challenge.title);
                // Title, hashtag and date share one colour: grey once read, black while unread.
                mTitle.setTextColor(item.read ? mColorRead : mColorUnread);
                mChallenge.setTextColor(item.read ? mColorRead : mColorUnread);
                mDate.setTextColor(item.read ? mColorRead : mColorUnread);

                // hashtag
                if (!TextUtils.isEmpty(item.challenge.hashtag)) {
                    // Whatever the helper returns is shown after a " | " separator; an empty
                    // hashtag hides the view with GONE so the line collapses.
                    String hashtag = mHashtagHelper.format(item.challenge.hashtag);
                    mChallenge.setText(String.format(" | %s", hashtag));
                    mChallenge.setVisibility(View.VISIBLE);
                } else {
                    mChallenge.setVisibility(View.GONE);
                }

                // date information
                CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(
                        item.getCreatedTimestamp(), Calendar.getInstance().getTimeInMillis(), 0L);
                // Relative time is measured against now with a 0 ms minimum resolution; when the
                // challenge has an author the date reads, in English, like "5 minutes ago, par
                // @abc", otherwise the relative time alone.
                String username = "";
                if (item.challenge.user != null) {
                    username = item.challenge.user.getUsername("");
                }
                if (TextUtils.isEmpty(username)) {
                    mDate.setText(relativeTime);
                } else {
                    mDate.setText(String.format("%s, par @%s", relativeTime, username));
                }

                // possible points and win status
                mWinStatus.setVisibility(View.GONE);
                mYourBet.setVisibility(View.GONE);
                mPoints.setVisibility(View.GONE);

                // The three outcome views were just hidden so a recycled row drops the last
                // message's outcome, and the branches below show at most one. The arrow is the
                // marker: "↗ +50" loses its arrow and shows "+50" in green, "↘" makes the text
                // red, and any other non-empty text is shown as the user's bet. "↗" is tested
                // first, so a message with both arrows counts as a win.
                if (item.message != null && item.message.contains("↗")) {
                    // winning status message, wo have to parse it
                    String points = item.message.replaceAll("↗", "").trim();
                    mWinStatus.setVisibility(View.VISIBLE);
                    mWinStatus.setText(points);
                    mWinStatus.setTextColor(ContextCompat.getColor(mContext, R.color.green));
                } else if (item.message != null && item.message.contains("↘")) {
                    // losing status message, wo have to parse it
                    String points = item.message.replaceAll("↘", "").trim();
                    mWinStatus.setVisibility(View.VISIBLE);
                    mWinStatus.setText(points);
                    mWinStatus.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                } else if (!TextUtils.isEmpty(item.message)) {
                    // just a simple bet
                    mYourBet.setVisibility(View.VISIBLE);
                    mYourBet.setText(item.message);
                }

                // bettors count
                mBettorsCount.setText(String.valueOf(item.challenge.bets_count));
                // The count and its icon are made visible on every bind that has a challenge.
                mBettorsCount.setVisibility(View.VISIBLE);
                mBettorsIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    public class NewsViewHolder extends ViewHolder implements View.OnClickListener {
        private final TextView mTitle;
        private final TextView mDate;
        private final AvatarsView mImage;

        NewsViewHolder(View view, YonMessage.Type type) {
            super(view, type);
            mTitle = view.findViewById(R.id.title);
            mDate = view.findViewById(R.id.date);
            mImage = view.findViewById(R.id.image);
        }

        @Override
        public void onClick(View view) {
            // Same flow as the play row: listener first, then a read mark to the news endpoint,
            // with the result ignored and item.read left as it was.
            super.onClick(view);

            // mark message ad read
            YonMessage item = getItem();
            if (!item.read) {
                ApiManager.getYonService(mContext).postActivitiesNewsRead(item.id)
                        .compose(RetrofitRx.prepareCompletableForUi())
                        .subscribe(
                                () -> {
                                    // everything ok
                                },
                                e -> {
                                    // some error happened :S
                                });
            }
        }

        @Override
        public void bind(YonMessage item, int position) {
            super.bind(item, position);
            // Reset first so a recycled row never keeps the profile click of an earlier
            // single-user item; only the one-user branch sets it again.
            mImage.setOnClickListener(null);
            // With no user ids the message icon, or the default drawable when the icon is empty,
            // is shown; with ids, pictures of at most the first three users are fetched
            // asynchronously.
            if (item.usersId == null || item.usersId.size() == 0) {
                if (!TextUtils.isEmpty(item.icon)) {
                    mImage.setImageUrl(item.icon);
                } else {
                    mImage.setImageResource(R.drawable.ic_profile_default);
                }
            } else {
                // Emptied before the request so old avatars vanish while pictures load; each
                // success callback clears again before adding, so its result replaces the avatars
                // instead of appending.
                mImage.clear();
                if (item.usersId.size() == 1) {
                    User.getPictureUrl(item.usersId.get(0))
                            .onErrorReturn(throwable -> null)
                            .compose(RetrofitRx.prepareSingleForUi())
                            .subscribe(
                                    pictureUri -> {
                                        mImage.clear();
                                        if (pictureUri != null) {
                                            mImage.addImageUrl(pictureUri);
                                        }
                                    },
                                    e -> {
                                        // some error happened :S
                                    });
                    // Profile taps exist only for a single user; the listener gets that user's id.
                    mImage.setOnClickListener(view -> mListener.onProfileClicked(item.usersId.get(0)));
                } else if (item.usersId.size() == 2) {
                    // onErrorReturn turns a failed lookup into null so zip still emits; null
                    // entries are skipped, e.g. when the second lookup fails only the first
                    // picture is added.
                    Single.zip(
                            User.getPictureUrl(item.usersId.get(0)).onErrorReturn(throwable -> null),
                            User.getPictureUrl(item.usersId.get(1)).onErrorReturn(throwable -> null),
                            (s, s2) -> new Uri[]{s, s2}
                    )
                            .compose(RetrofitRx.prepareSingleForUi())
                            .subscribe(
                                    pictureUri -> {
                                        mImage.clear();
                                        if (pictureUri[0] != null) {
                                            mImage.addImageUrl(pictureUri[0]);
                                        }
                                        if (pictureUri[1] != null) {
                                            mImage.addImageUrl(pictureUri[1]);
                                        }
                                    },
                                    e -> {
                                        // some error happened :S
                                    });
                } else if (item.usersId.size() > 2) {
                    // With more than two ids only the first three pictures are fetched; the
                    // remaining users are not shown.
                    Single.zip(
                            User.getPictureUrl(item.usersId.get(0)).onErrorReturn(throwable -> null),
                            User.getPictureUrl(item.usersId.get(1)).onErrorReturn(throwable -> null),
                            User.getPictureUrl(item.usersId.get(2)).onErrorReturn(throwable -> null),
                            (s, s2, s3) -> new Uri[]{s, s2, s3}
                    )
                            .compose(RetrofitRx.prepareSingleForUi())
                            .subscribe(
                                    pictureUri -> {
                                        mImage.clear();
                                        if (pictureUri[0] != null) {
                                            mImage.addImageUrl(pictureUri[0]);
                                        }
                                        if (pictureUri[1] != null) {
                                            mImage.addImageUrl(pictureUri[1]);
                                        }
                                        if (pictureUri[2] != null) {
                                            mImage.addImageUrl(pictureUri[2]);
                                        }
                                    },
                                    e -> {
                                        // some error happened :S
                                    });
                }
            }

            // Read rows get normal grey text and unread rows bold black, on both title and date.
            if (item.read) {
                mTitle.setTypeface(null, Typeface.NORMAL);
                mTitle.setTextColor(mColorRead);
                mDate.setTypeface(null, Typeface.NORMAL);
                mDate.setTextColor(mColorRead);
            } else {
                mTitle.setTypeface(null, Typeface.BOLD);
                mTitle.setTextColor(mColorUnread);
                mDate.setTypeface(null, Typeface.BOLD);
                mDate.setTextColor(mColorUnread);
            }

            // The message text itself is the row title; the date below uses the same 0 ms
            // relative-time form as the other rows.
            mTitle.setText(item.message);
            mDate.setText(DateUtils.getRelativeTimeSpanString(item.getCreatedTimestamp(),
                    Calendar.getInstance().getTimeInMillis(), 0L));
        }
    }

    public class ChatViewHolder extends ViewHolder implements View.OnClickListener {
        private final View mLayout;
        private final AvatarsView mImage;
        private final TextView mPastille;
        private final TextView mTitle;
        private final TextView mMessage;

        ChatViewHolder(View view, YonMessage.Type type) {
            super(view, type);
            mLayout = view.findViewById(R.id.item_layout);
            mImage = view.findViewById(R.id.image);
            mPastille = view.findViewById(R.id.pastille);
            mTitle = view.findViewById(R.id.title);
            mMessage = view.findViewById(R.id.message);
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);
        }

        @Override
        public void bind(YonMessage item, int position) {
            super.bind(item, position);

            // Avatar handling matches NewsViewHolder.bind: reset listener, icon or default without
            // user ids, otherwise up to three fetched pictures with failed lookups skipped.
            mImage.setOnClickListener(null);
            if (item.usersId == null || item.usersId.size() == 0) {
                if (!TextUtils.isEmpty(item.icon)) {
                    mImage.setImageUrl(item.icon);
                } else {
                    mImage.setImageResource(R.drawable.ic_profile_default);
                }
            } else {
                mImage.clear();
                if (item.usersId.size() == 1) {
                    User.getPictureUrl(item.usersId.get(0))
                            .onErrorReturn(throwable -> null)
                            .compose(RetrofitRx.prepareSingleForUi())
                            .subscribe(
                                    pictureUri -> {
                                        mImage.clear();
                                        if (pictureUri != null) {
                                            mImage.addImageUrl(pictureUri);
                                        }
                                    },
                                    e -> {
                                        // some error happened :S
                                    });
                    mImage.setOnClickListener(view -> mListener.onProfileClicked(item.usersId.get(0)));
                } else if (item.usersId.size() == 2) {
                    Single.zip(
                            User.getPictureUrl(item.usersId.get(0)).onErrorReturn(throwable -> null),
                            User.getPictureUrl(item.usersId.get(1)).onErrorReturn(throwable -> null),
                            (s, s2) -> new Uri[]{s, s2}
                    )
                            .compose(RetrofitRx.prepareSingleForUi())
                            .subscribe(
                                    pictureUri -> {
                                        mImage.clear();
                                        if (pictureUri[0] != null) {
                                            mImage.addImageUrl(pictureUri[0]);
                                        }
                                        if (pictureUri[1] != null) {
                                            mImage.addImageUrl(pictureUri[1]);
                                        }
                                    },
                                    e -> {
                                        // some error happened :S
                                    });
                } else if (item.usersId.size() > 2) {
                    Single.zip(
                            User.getPictureUrl(item.usersId.get(0)).onErrorReturn(throwable -> null),
                            User.getPictureUrl(item.usersId.get(1)).onErrorReturn(throwable -> null),
                            User.getPictureUrl(item.usersId.get(2)).onErrorReturn(throwable -> null),
                            (s, s2, s3) -> new Uri[]{s, s2, s3}
                    )
                            .compose(RetrofitRx.prepareSingleForUi())
                            .subscribe(
                                    pictureUri -> {
                                        mImage.clear();
                                        if (pictureUri[0] != null) {
                                            mImage.addImageUrl(pictureUri[0]);
                                        }
                                        if (pictureUri[1] != null) {
                                            mImage.addImageUrl(pictureUri[1]);
                                        }
                                        if (pictureUri[2] != null) {
                                            mImage.addImageUrl(pictureUri[2]);
                                        }
                                    },
                                    e -> {
                                        // some error happened :S
                                    });
                }
            }

            // color status
            mTitle.setTextColor(item.read ? mColorRead : mColorUnread);
            mMessage.setTextColor(item.read ? mColorRead : mColorUnread);

            // The pastille shows only on unread rows; its text is set to a single space on every
            // bind.
            mPastille.setVisibility(item.read ? View.GONE : View.VISIBLE);
            mPastille.setText(" ");

            // mark your challenges differently
            if (item.id.startsWith("challenge;")) {
                // For ids starting with "challenge;" the first user id is taken as owner and
                // compared case-insensitively with the session user id: a match gets the orange
                // background, any other value the silver one.
                String ownerId = item.usersId != null && !item.usersId.isEmpty() ? item.usersId.get(0) : "";
                String userId = SessionManager.getInstance().getUserId();
                mLayout.setBackgroundResource(ownerId.equalsIgnoreCase(userId) ? R.drawable.bg_ripple_orange : R.drawable.bg_ripple_silver);
            } else {
                // Other ids always get silver, which also resets a recycled row that was orange.
                mLayout.setBackgroundResource(R.drawable.bg_ripple_silver);
            }

            CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(
                    item.getCreatedTimestamp(),
                    Calendar.getInstance().getTimeInMillis(),
                    0L
            );
            // The title comes from item.title, and the message line joins text and relative time,
            // e.g. "hello - 2 hours ago".
            mTitle.setText(item.title);
            mMessage.setText(String.format("%s - %s", item.message, relativeTime));
        }
    }

    public class MessagesViewHolder extends ViewHolder implements View.OnClickListener {

        private final TextView mTitle;
        private final ImageView mImage;
        private final TextView mDate;
        private final TextView mMessage;
        private final TextView mLinkButton1;
        private final TextView mLinkButton2;
        private final TextView mLinkButton3;
        private final View mMessageContainer;
        private final View mUndertandBt;

        MessagesViewHolder(View view, YonMessage.Type type) {
            super(view, type);
            mTitle = view.findViewById(R.id.title);
            mImage = view.findViewById(R.id.image);
            mDate = view.findViewById(R.id.date);
            mMessage = view.findViewById(R.id.message);
            mLinkButton1 = view.findViewById(R.id.link_button_one);
            mLinkButton2 = view.findViewById(R.id.link_button_two);
            mLinkButton3 = view.findViewById(R.id.link_button_three);
            mMessageContainer = view.findViewById(R.id.message_container);
            mUndertandBt = view.findViewById(R.id.link_understand);
        }

        /**
         * Does not call super, so a row tap never reaches onActivityClicked here; it toggles
         * expansion, keeping the id in the adapter's mOpenedMessages so bind can restore the state
         * after recycling.
         */
        @Override
        public void onClick(View view) {

            // toggle message view
            YonMessage item = getItem();
            if (item == null) {
                return;
            }

            if (mOpenedMessages.contains(item.id)) {
                mOpenedMessages.remove(item.id);
                mMessageContainer.setVisibility(View.GONE);
            } else {
                mOpenedMessages.add(item.id);
                mMessageContainer.setVisibility(View.VISIBLE);
            }

            // The read mark is sent on every tap while item.read is false, including a tap that
            // collapses the row, since item.read is not updated here.
            if (item.read == false) {
                // mark as read only if it wasn't
                ApiManager.getYonService(mContext).postActivitiesMessagesRead(item.id)
                        .compose(RetrofitRx.prepareCompletableForUi())
                        .subscribe(
                                () -> {
                                    // everything ok
                                },
                                e -> {
                                    // some error happened :S
                                });
            }
        }

        @Override
        public void bind(YonMessage item, int position) {
            // super.bind runs first so the tag is current; expansion is then restored from
            // mOpenedMessages, keyed by message id rather than position, so it follows the message
            // if the list order changes.
            super.bind(item, position);

            // message visibility
            if (mOpenedMessages.contains(item.id)) {
                mMessageContainer.setVisibility(View.VISIBLE);
            } else {
                mMessageContainer.setVisibility(View.GONE);
            }

            // The image is always made visible; Picasso loads only when icon is non-empty, fitting
            // and center-cropping it, with the default profile drawable as placeholder and on
            // error.
            mImage.setVisibility(View.VISIBLE);
            String url = item.icon;
            if (!TextUtils.isEmpty(url)) {
                Picasso.get().load(url).fit().centerCrop()
                        .placeholder(R.drawable.ic_profile_default)
                        .error(R.drawable.ic_profile_default)
                        .into(mImage);
            }

            // Both the clamped timestamp and the reference time come from fresh Calendar reads, so
            // a future timestamp ends up roughly equal to now.
            mDate.setText(DateUtils.getRelativeTimeSpanString(
                    Math.min( // timestamps in the future are shown as now
                            item.getCreatedTimestamp(), Calendar.getInstance().getTimeInMillis()),
                    Calendar.getInstance().getTimeInMillis(),
                    0L));
            mTitle.setText(item.title);

            // message
            if (!TextUtils.isEmpty(item.message)) {
                mMessage.setText(item.message);

                if (item.button != null && item.button.size() > 0) {
                    mLinkButton1.setVisibility(View.VISIBLE);
                    mLinkButton1.setText(item.button.get(0).title);
                    mLinkButton1.setOnClickListener(view -> {
                        if (mListener != null) {
                            if ("yesorno://close".equals(item.link)) {
                                mMessageContainer.setVisibility(View.GONE);
                            } else {
                                mListener.onActivityClicked(item, "message", item.button.get(0).url);
                            }
                        }
                    });
                } else {
                    mLinkButton1.setVisibility(View.GONE);
                }

                // The second button follows the same rule using item.button.get(1).
                if (item.button != null && item.button.size() > 1) {
                    mLinkButton2.setVisibility(View.VISIBLE);
                    mLinkButton2.setText(item.button.get(1).title);
                    mLinkButton2.setOnClickListener(view -> {
                        if ("yesorno://close".equals(item.link)) {
                            mMessageContainer.setVisibility(View.GONE);
                        } else {
                            mListener.onActivityClicked(item, "message", item.button.get(1).url);
                        }
                    });
                } else {
                    mLinkButton2.setVisibility(View.GONE);
                }

                // The third button follows the same rule using item.button.get(2); entries past
                // the third are never shown.
                if (item.button != null && item.button.size() > 2) {
                    mLinkButton3.setVisibility(View.VISIBLE);
                    mLinkButton3.setText(item.button.get(2).title);
                    mLinkButton3.setOnClickListener(view -> {
                        if ("yesorno://close".equals(item.link)) {
                            mMessageContainer.setVisibility(View.GONE);
                        } else {
                            mListener.onActivityClicked(item, "message", item.button.get(2).url);
                        }
                    });
                } else {
                    mLinkButton3.setVisibility(View.GONE);
                }
            }

            // Only the title reflects read state in this row: normal grey when read, bold black
            // when unread.
            if (item.read) {
                mTitle.setTypeface(null, Typeface.NORMAL);
                mTitle.setTextColor(mColorRead);
            } else {
                mTitle.setTypeface(null, Typeface.BOLD);
                mTitle.setTextColor(mColorUnread);
            }

            // highlighted item: expand it and show the button that leaves this screen
            if (mHighLightItemId != null && mHighLightItemId.equals(item.id)) {
                // The highlighted message is expanded on every bind, whatever its state in
                // mOpenedMessages.
                mMessageContainer.setVisibility(View.VISIBLE);
                mUndertandBt.setVisibility(View.VISIBLE);
                // The back stack is popped only when the view's context is the HomeActivity
                // itself; with any other context the tap does nothing.
                mUndertandBt.setOnClickListener(view -> {
                    if (view.getContext() instanceof HomeActivity) {
                        ((HomeActivity) view.getContext()).getSupportFragmentManager().popBackStack();
                    }
                });
            }
        }
    }
    // endregion
}
