/*
 * Text view used as the country field of the phone form. It styles itself in code with the text
 * size, padding, centering, a two-line cap with an end ellipsis, and a minimum width, all taken
 * from resources. setModel shows a Country's name.
 */
package com.melleria.and.ui.registration.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.melleria.and.R;
import com.melleria.and.ui.registration.models.Country;

public class CountryDropdownView extends AppCompatTextView
{

    public CountryDropdownView(final Context context)
    {
        super(context);
        // Styling is skipped in the layout editor preview.
        if (!isInEditMode())
        {
            init(context);
        }
    }

    public CountryDropdownView(final Context context,
            @Nullable final AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode())
        {
            init(context);
        }
    }

    public CountryDropdownView(final Context context,
            @Nullable final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
        {
            init(context);
        }
    }

    private void init(final Context context)
    {
        final Resources resources = context.getResources();
        // getDimensionPixelSize already returns pixels, so the unit is COMPLEX_UNIT_PX to keep the
        // size from being scaled a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.default_text_size));
        final int padding = resources.getDimensionPixelSize(R.dimen.default_padding_half);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        // Multi-line text is allowed but capped at two lines. A longer name wraps once and the
        // remainder is cut with an ellipsis.
        setSingleLine(false);
        setMaxLines(2);
        setEllipsize(TextUtils.TruncateAt.END);
        setMinWidth(resources.getDimensionPixelSize(R.dimen.phone_country_dropdown_min_width));
    }

    public void setModel(final Country country)
    {
        setText(country.getCountryName());
    }

}
