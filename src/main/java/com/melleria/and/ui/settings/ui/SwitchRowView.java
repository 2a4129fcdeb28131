/*
 * A row with a title, a subtitle and a switch that toggles when the row is tapped anywhere. The
 * switch itself takes no taps, so onClick is the single entry point: it flips the switch and
 * reports the new state to the one registered OnCheckedChangedListener. Title and subtitle can
 * come from the SettingsSwitchView XML attributes at inflation or from the setters later.
 * setChecked changes the switch without any callback.
 */
package com.melleria.and.ui.settings.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;

import com.melleria.and.R;

public class SwitchRowView extends RelativeLayout implements View.OnClickListener {
    private TextView mTitle;
    private TextView mSubTitle;
    private SwitchCompat mSwitch;
    private OnCheckedChangedListener mListener;

    public SwitchRowView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context, null);
        }
    }

    public SwitchRowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    public SwitchRowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    public SwitchRowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    protected void init(Context context, @Nullable AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_settings_switch_row, this, true);
        mTitle = findViewById(R.id.title);
        mSubTitle = findViewById(R.id.sub_title);
        mSwitch = findViewById(R.id.switch_view);
        // If the switch took taps itself, it would toggle without passing through onClick and the
        // listener would miss the change.
        mSwitch.setClickable(false);
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.SettingsSwitchView, 0, 0);
            mTitle.setText(a.getString(R.styleable.SettingsSwitchView_rowTitle));
            String subTitle = a.getString(R.styleable.SettingsSwitchView_rowSubtitle);
            mSubTitle.setText(subTitle);
            // An empty or missing subtitle attribute leaves the subtitle's visibility as the
            // layout declares it.
            if (!TextUtils.isEmpty(subTitle)) {
                mSubTitle.setVisibility(VISIBLE);
            }
            a.recycle();
        }
        // Registering the click listener also makes the row clickable.
        setOnClickListener(this);
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        mListener = listener;
    }

    /**
     * Does not notify the listener; only a tap on the row does.
     */
    public void setChecked(boolean checked) {
        mSwitch.setChecked(checked);
    }

    /**
     * 0 is ignored and the current title stays, unlike setTitle(CharSequence), which sets whatever
     * it gets.
     */
    public void setTitle(@StringRes int titleId) {
        if (titleId != 0) {
            mTitle.setText(titleId);
        }
    }
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void displaySwitch(boolean visible) {
        mSwitch.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTextColor(@ColorInt int color) {
        mTitle.setTextColor(color);
    }

    /**
     * 0 hides the subtitle with GONE; any other id sets the text and shows it.
     */
    public void setSubTitle(@StringRes int subTitleId) {
        if (subTitleId != 0) {
            mSubTitle.setText(subTitleId);
            mSubTitle.setVisibility(VISIBLE);
        } else {
            mSubTitle.setVisibility(GONE);
        }
    }

    public boolean isChecked() {
        return mSwitch.isChecked();
    }

    @Override
    public void onClick(View view) {
        // The listener gets the state after the flip, so a tap on an unchecked row reports true.
        mSwitch.setChecked(!mSwitch.isChecked());
        if (mListener != null) {
            mListener.onCheckedChanged(this, mSwitch.isChecked());
        }
    }

    public interface OnCheckedChangedListener {
        void onCheckedChanged(View view, boolean checked);
    }
}
