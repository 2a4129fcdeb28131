/*
 * Shows four SwitchRowView rows from its layout as a single-choice picker for the daily time held
 * in a UserNotification model. setModel draws the model's current time onto the rows, or hides the
 * switches and blocks taps when given null. A tap comes back through onCheckedChanged, which makes
 * that row the only checked one, writes the matching DailyTime into the same model object and
 * passes the model to the hosting Context if it is an OnSettingsChangedListener. A model must be
 * set before any row is tapped, since the tap handler writes into it.
 */
package com.melleria.and.ui.settings.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.melleria.and.R;
import com.melleria.and.models.UserNotification;
import com.melleria.and.ui.settings.adapter.SettingsAdapter;

import java.util.ArrayList;

public class DailyPushView extends LinearLayout implements SwitchRowView.OnCheckedChangedListener {
    /**
     * Holds the same four rows as the fields below, so setChecked and setModel can treat them
     * alike.
     */
    private ArrayList<SwitchRowView> mRows;
    private SwitchRowView mDaily8;
    private SwitchRowView mDaily12;
    private SwitchRowView mDaily18;
    private SwitchRowView mDaily20;
    private UserNotification mSettings;

    public DailyPushView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public DailyPushView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public DailyPushView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public DailyPushView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode()) {
            init(context);
        }
    }

    protected void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_settings_daily_push, this, true);

        mRows = new ArrayList<>();

        mDaily8 = findViewById(R.id.daily8);
        mDaily8.setOnCheckedChangedListener(this);

        mDaily12 = findViewById(R.id.daily12);
        mDaily12.setOnCheckedChangedListener(this);

        mDaily18 = findViewById(R.id.daily18);
        mDaily18.setOnCheckedChangedListener(this);

        mDaily20 = findViewById(R.id.daily20);
        mDaily20.setOnCheckedChangedListener(this);

        mRows.add(mDaily8);
        mRows.add(mDaily12);
        mRows.add(mDaily18);
        mRows.add(mDaily20);
    }

    /**
     * Checks and disables only the row whose view id equals id, and unchecks and enables every
     * other row. A disabled row ignores taps, so the chosen time cannot be cleared by tapping it
     * again. For example, R.id.daily12 leaves daily12 on and locked, and the other three off and
     * tappable; an id matching no row unchecks all four.
     */
    private void setChecked(int id) {
        for (SwitchRowView row : mRows) {
            row.setChecked(row.getId() == id);
            row.setEnabled(row.getId() != id);
        }
    }

    public void setModel(UserNotification settings) {
        mSettings = settings;
        if (mSettings != null) {
            for (SwitchRowView row : mRows) {
                row.displaySwitch(true);
                row.setClickable(true);
            }
            UserNotification.DailyTime dailyTime = settings.getDailyTime();
            // The time's label id is compared with the row view ids, so it must be one of the four
            // row ids for a row to show as checked.
            if (dailyTime != null) {
                setChecked(dailyTime.getLabelId());
            }
        } else {
            for (SwitchRowView row : mRows) {
                row.displaySwitch(false);
                row.setClickable(false);
            }
        }
    }

    @Override
    public void onCheckedChanged(View view, boolean checked) {
        // SwitchRowView.setChecked does not call the listener, so the loop in setChecked cannot
        // re-enter this method.
        if (checked) {
            setChecked(view.getId());
        }

        // The DailyTime comes from whichever row is now on, tested in this order, and null is
        // stored when no row is on.
        if (mDaily8.isChecked()) {
            mSettings.setDailyTime(UserNotification.DailyTime.AT_08);
        } else if (mDaily12.isChecked()) {
            mSettings.setDailyTime(UserNotification.DailyTime.AT_12);
        } else if (mDaily18.isChecked()) {
            mSettings.setDailyTime(UserNotification.DailyTime.AT_18);
        } else if (mDaily20.isChecked()) {
            mSettings.setDailyTime(UserNotification.DailyTime.AT_20);
        } else {
            mSettings.setDailyTime(null);
        }

        if (getContext() instanceof SettingsAdapter.OnSettingsChangedListener) {
            ((SettingsAdapter.OnSettingsChangedListener) getContext()).onSettingsChanged(mSettings);
        }
    }
}
