/*
 * A ProgressBar that, outside the layout editor, switches itself to indeterminate mode and tints
 * its spinning drawable with one color. The color comes from the android:indeterminateTint
 * attribute when it names a color resource, otherwise from a default color resource. The
 * one-argument constructor skips this and keeps the stock look.
 */
package com.melleria.and.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.melleria.and.R;

public class ProgressBarCompatView extends ProgressBar {
    private int mIndeterminateColor = Color.WHITE;

    public ProgressBarCompatView(Context context) {
        super(context);
    }

    public ProgressBarCompatView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    public ProgressBarCompatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    @SuppressWarnings("deprecation")
    private void init(Context context, AttributeSet attrs) {
        // getAttributeResourceValue returns the fallback id when the attribute is absent or is not
        // a resource reference, so a literal color written in XML resolves to the default color.
        mIndeterminateColor = ContextCompat.getColor(context,
                attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "indeterminateTint",
                        R.color.progress_bar_color_default));

        setIndeterminate(true);

        // SRC_IN keeps the drawable's shape from its alpha and replaces every visible pixel with
        // the tint.
        getIndeterminateDrawable().setColorFilter(mIndeterminateColor, PorterDuff.Mode.SRC_IN);
    }
}
