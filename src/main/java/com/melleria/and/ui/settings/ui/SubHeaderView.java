/*
 * Inflates a title and an optional subtitle into a vertical layout and lets callers fill both from
 * string resources through setModel.
 */
package com.melleria.and.ui.settings.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.melleria.and.R;

public class SubHeaderView extends LinearLayout {
    private TextView mTitle;
    private TextView mSubTitle;

    public SubHeaderView(Context context) {
        super(context);
        // Skipped in the layout editor preview, which leaves both text views null.
        if (!isInEditMode()) {
            init(context, null);
        }
    }

    public SubHeaderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    public SubHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    public SubHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    protected void init(Context context, @Nullable AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_settings_sub_header, this, true);
        mTitle = findViewById(R.id.title);
        mSubTitle = findViewById(R.id.sub_title);
    }

    /**
     * A resource id of 0 means no text. A 0 title keeps whatever the title showed before. A 0
     * subtitle hides the subtitle with GONE so it takes no space, and any other subtitle id sets
     * the text and makes it visible again.
     */
    public void setModel(@StringRes int titleId, @StringRes int subTitleId) {
        if (titleId != 0) {
            mTitle.setText(titleId);
        }
        if (subTitleId != 0) {
            mSubTitle.setText(subTitleId);
            mSubTitle.setVisibility(VISIBLE);
        } else {
            mSubTitle.setVisibility(GONE);
        }
    }
}
