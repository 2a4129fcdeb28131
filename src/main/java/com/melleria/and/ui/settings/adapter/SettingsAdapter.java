/*
 * Drives the settings list as a fixed ten-row layout whose only data is one UserNotification
 * object. The row position decides everything: it is also the view type, it selects the layout,
 * and it picks the sticky header shown above rows 1 to 5. Switch rows write user changes straight
 * into that shared object and then pass it to the hosting activity. The activity also receives
 * each click on the action rows. All such callbacks go through an instanceof check on mContext, so
 * nothing happens if the context does not implement OnSettingsChangedListener.
 */
package com.melleria.and.ui.settings.adapter;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter;

import com.melleria.and.R;
import com.melleria.and.common.recycler.BaseRecyclerAdapter;
import com.melleria.and.common.recycler.BaseViewHolder;
import com.melleria.and.models.UserNotification;
import com.melleria.and.ui.settings.ui.BillingView;
import com.melleria.and.ui.settings.ui.DailyPushView;
import com.melleria.and.ui.settings.ui.SubHeaderView;
import com.melleria.and.ui.settings.ui.SwitchRowView;

public class SettingsAdapter extends BaseRecyclerAdapter<UserNotification, BaseViewHolder> implements StickyHeaderAdapter<BaseViewHolder>, BillingView.Listener {

    /**
     * Each view type constant equals the row position it is used at, which lets getItemViewType
     * return the position itself.
     */
    private final static int VIEW_TYPE_NOTIFICATION_HEADER = 0;
    private final static int VIEW_TYPE_BILLING = 1;
    private final static int VIEW_TYPE_DAILY_PUSH = 2;
    private final static int VIEW_TYPE_SWITCH_ROW_NEW_BET_SAME_TYPE = 3;
    private final static int VIEW_TYPE_SWITCH_ROW_FIRST_BET_TYPE = 4;
    private final static int VIEW_TYPE_TERMS_OF_SERVICE = 5;
    private final static int VIEW_TYPE_SUPPORT = 6;
    private final static int VIEW_TYPE_LOGOUT = 7;
    private final static int VIEW_TYPE_DELETE_ACCOUNT = 8;
    private final static int VIEW_TYPE_VERSION = 9;

    /**
     * Each header id belongs to exactly one row, positions 1 to 5 in order, so every sticky header
     * covers a single row.
     */
    private static final long BILLING_HEADER = 1;
    private static final long DAILY_PUSH_HEADER = 2;
    private static final long CONTEST_PUSH_HEADER = 3;
    private static final long CONTEST_PUSH_FRIEND_HEADER = 4;
    private static final long PUSH_SETTINGS_HEADER = 5;

    /**
     * Resolved once here so that binding does not look the colors up for every row.
     */
    private final int mRedColor;
    private final int mVersionColor;

    public SettingsAdapter(Activity context, UserNotification data) {
        super(context, data);

        mRedColor = ContextCompat.getColor(context, R.color.red);
        mVersionColor = ContextCompat.getColor(context, R.color.grey_hint);
    }

    @Override
    public long getHeaderId(int position) {
        // The top row at position 0 gets no sticky header.
        int type = getItemViewType(position);
        if (type == VIEW_TYPE_NOTIFICATION_HEADER) {
            return -1;
        }

        // Header ids map one-to-one from positions 1 to 5. For example, position 3, the contest
        // switch row, gets CONTEST_PUSH_HEADER, while positions 6 to 9 fall through to -1 like the
        // top row.
        long id = position;

        if (id == 1) {
            return BILLING_HEADER;
        }

        if (id == 2) {
            return DAILY_PUSH_HEADER;
        }

        if (id == 3) {
            return CONTEST_PUSH_HEADER;
        }

        if (id == 4) {
            return CONTEST_PUSH_FRIEND_HEADER;
        }

        if (id == 5) {
            return PUSH_SETTINGS_HEADER;
        }

        return -1;
    }

    @Override
    public BaseViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // Every header uses the same sub-header layout; only the text set in
        // onBindHeaderViewHolder differs.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_settings_sub_header_list, parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int position) {
        SubHeaderView view = (SubHeaderView) holder.itemView;

        // The id is recomputed from the position rather than passed in, so this method must stay
        // in step with getHeaderId.
        long headerId = getHeaderId(position);
        if (headerId == BILLING_HEADER) {
            view.setModel(R.string.settings_billing_header, 0);
            return;
        }
        if (headerId == DAILY_PUSH_HEADER) {
            view.setModel(R.string.settings_my_daily_yon, R.string.settings_my_daily_yon_desc);
            return;
        }
        if (headerId == CONTEST_PUSH_HEADER) {
            view.setModel(R.string.settings_contest_notification_header, 0);
            return;
        }

        if (headerId == CONTEST_PUSH_FRIEND_HEADER) {
            view.setModel(R.string.settings_friends_notification_header, 0);
            return;
        }

        // The header above the terms row at position 5 gets 0 for both its title and its
        // description.
        if (headerId == PUSH_SETTINGS_HEADER) {
            view.setModel(0, 0);
            return;
        }
    }

    @Override
    protected void onBindViewHolder(BaseViewHolder holder, UserNotification data, int position, int viewType) {
        // Since viewType equals the position, each case binds one fixed row.
        switch (viewType) {
            case VIEW_TYPE_NOTIFICATION_HEADER:
                // nothing
                break;
            case VIEW_TYPE_BILLING:
                ((BillingView) holder.itemView).setModel(data);
                ((BillingView) holder.itemView).setListener(this);
                break;
            case VIEW_TYPE_DAILY_PUSH:
                ((DailyPushView) holder.itemView).setModel(data);
                break;
            case VIEW_TYPE_SWITCH_ROW_NEW_BET_SAME_TYPE: {
                SwitchRowView view = (SwitchRowView) holder.itemView;
                view.setTitle(R.string.settings_notification_contest_new_similar);
                view.setSubTitle(0);

                // Null data means setData has not run yet; the switch is hidden and the row
                // ignores clicks, so no change can be written into a missing object.
                if (data == null) {
                    // First initialization
                    view.setClickable(false);
                    view.displaySwitch(false);
                } else {
                    view.setClickable(true);
                    view.displaySwitch(true);
                    view.setChecked(data.isContestNewSimilar());
                    // The listener captures the object bound here and mutates it before notifying,
                    // so the activity receives the whole object with this one flag changed; it is
                    // set again on every bind, including the rebind that setData triggers.
                    view.setOnCheckedChangedListener((switchRowView, isChecked) -> {
                        data.setContestNewSimilar(isChecked);
                        notifySettingsChanged(data);
                    });
                }
                break;
            }
            case VIEW_TYPE_SWITCH_ROW_FIRST_BET_TYPE: {
                SwitchRowView view = (SwitchRowView) holder.itemView;
                view.setTitle(R.string.settings_notification_friends_first_challenge);
                view.setSubTitle(0);

                if (data == null) {
                    // First initialization
                    view.setClickable(false);
                    view.displaySwitch(false);
                } else {
                    view.setClickable(true);
                    view.displaySwitch(true);
                    view.setChecked(data.isFriendFirstChallenge());
                    // Same pattern as the row above, applied to the friends' first-challenge flag.
                    view.setOnCheckedChangedListener((switchRowView, isChecked) -> {
                        data.setFriendFirstChallenge(isChecked);
                        notifySettingsChanged(data);
                    });
                }
                break;
            }
            case VIEW_TYPE_TERMS_OF_SERVICE: {
                SwitchRowView view = (SwitchRowView) holder.itemView;
                view.setTitle(R.string.settings_terms);
                view.displaySwitch(false);
                view.setOnClickListener(v -> {
                    if (mContext instanceof OnSettingsChangedListener) {
                        ((OnSettingsChangedListener) mContext).onTermsOfServiceRequested();
                    }
                });
                break;
            }
            case VIEW_TYPE_SUPPORT: {
                SwitchRowView view = (SwitchRowView) holder.itemView;
                view.setTitle(R.string.settings_support);
                view.displaySwitch(false);
                view.setOnClickListener(v -> {
                    if (mContext instanceof OnSettingsChangedListener) {
                        ((OnSettingsChangedListener) mContext).onSupportRequested();
                    }
                });
                break;
            }
            case VIEW_TYPE_LOGOUT: {
                SwitchRowView view = (SwitchRowView) holder.itemView;
                view.setTitle(R.string.settings_logout);
                // The log-out and delete-account rows are the only ones tinted red.
                view.setTextColor(mRedColor);
                view.displaySwitch(false);
                view.setOnClickListener(v -> {
                    if (mContext instanceof OnSettingsChangedListener) {
                        ((OnSettingsChangedListener) mContext).onLogOutRequested();
                    }
                });
                break;
            }
            case VIEW_TYPE_DELETE_ACCOUNT: {
                SwitchRowView view = (SwitchRowView) holder.itemView;
                view.setTitle(R.string.settings_delete_account);
                view.setTextColor(mRedColor);
                view.displaySwitch(false);
                view.setOnClickListener(v -> {
                    if (mContext instanceof OnSettingsChangedListener) {
                        ((OnSettingsChangedListener) mContext).onDeleteAccountRequested();
                    }
                });
                break;
            }
            case VIEW_TYPE_VERSION: {
                // Stays "-" if the package lookup fails.
                String appVersion = "-";
                try {
                    PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    // Name and code are joined with a dash; for example, versionName "2.4.0" and
                    // versionCode 57 give "2.4.0-57".
                    appVersion = pInfo.versionName + '-' + pInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                SwitchRowView view = (SwitchRowView) holder.itemView;
                view.setTitle(mContext.getString(R.string.settings_version, appVersion));
                view.setTextColor(mVersionColor);
                view.displaySwitch(false);
                break;
            }
        }
    }

    @Override
    protected BaseViewHolder getViewHolderInstance(View row, int viewType) {
        return new BaseViewHolder(row);
    }

    @Override
    protected int getLayoutId(int viewType) {
        // Types 3 to 9 all share the switch-row layout, which is why each of those cases casts
        // itemView to SwitchRowView, even for rows that show no switch.
        switch (viewType) {
            case VIEW_TYPE_NOTIFICATION_HEADER:
                return R.layout.view_settings_header;
            case VIEW_TYPE_BILLING:
                return R.layout.view_settings_billing_list;
            case VIEW_TYPE_DAILY_PUSH:
                return R.layout.view_settings_daily_push_list;
            default:
                return R.layout.view_settings_switch_row_list;
        }
    }

    @Override
    protected boolean externalAdapterClick() {
        return true;
    }

    @Override
    public void setData(UserNotification data) {
        // Only positions 1 to 9 are rebound (start 1, count getItemCount() - 1 = 9), because the
        // top header row does not use the data.
        this.mDataSet = data;
        notifyItemRangeChanged(1, getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        // The row count is fixed, so every row exists even while the data is still null.
        return 10;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_NOTIFICATION_HEADER;
        }

        if (position == 1) {
            return VIEW_TYPE_BILLING;
        }

        if (position == 2) {
            return VIEW_TYPE_DAILY_PUSH;
        }

        // Positions 0 to 2 return their named types explicitly; from 3 on, the position itself is
        // returned as the type, matching constants 3 to 9.
        return position;
    }

    /**
     * Hands the mutated shared object to the activity, which sends it to the server.
     */
    private void notifySettingsChanged(final UserNotification data) {
        if (mContext instanceof OnSettingsChangedListener) {
            ((OnSettingsChangedListener)mContext).onSettingsChanged(data);
        }
    }

    @Override
    public void onBillingSelected(String assetName) {
        if (mContext instanceof OnSettingsChangedListener) {
            ((OnSettingsChangedListener)mContext).onBillingRequested(assetName);
        }
    }

    /**
     * Implemented by the hosting activity; the adapter reaches it by checking and casting mContext
     * rather than by holding a separate listener reference.
     */
    public interface OnSettingsChangedListener {
        void onSettingsChanged(UserNotification data);
        void onBillingRequested(String assetName);
        void onLogOutRequested();
        void onDeleteAccountRequested();
        void onTermsOfServiceRequested();
        void onSupportRequested();
    }

}
