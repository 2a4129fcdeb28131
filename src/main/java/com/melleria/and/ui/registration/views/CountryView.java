/*
 * Vertical, centered view that shows a Country's country code and phone code in the two text views
 * of its inflated layout. It sets its own orientation, gravity and layout params in code. The
 * child lookups only happen outside the layout editor preview.
 */
package com.melleria.and.ui.registration.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melleria.and.R;
import com.melleria.and.ui.registration.models.Country;

public class CountryView extends LinearLayout
{
    /**
     * Both text views come from the inflated layout and stay null in edit mode.
     */
    private TextView mCountryCode;
    private TextView mPhoneCode;

    public CountryView(final Context context)
    {
        super(context);
        if (!isInEditMode())
        {
            init(context, null);
        }
    }

    public CountryView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode())
        {
            init(context, attrs);
        }
    }

    public CountryView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
        {
            init(context, attrs);
        }
    }

    public CountryView(final Context context, final AttributeSet attrs, final int defStyleAttr,
            final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode())
        {
            init(context, attrs);
        }
    }

    private void init(final Context context, final AttributeSet attrs)
    {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        // Requests full width and content height. A parent that adds this view with its own params
        // replaces them.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Inflating with attachToRoot set to true puts the layout's content inside this
        // LinearLayout, so the orientation and gravity set above apply to it.
        LayoutInflater.from(context)
                      .inflate(R.layout.view_phone_country, this, true);
        mCountryCode = findViewById(R.id.country_code);
        mPhoneCode = findViewById(R.id.phone_code);
    }

    /**
     * country must be non-null; both texts are replaced on every call.
     */
    public void setModel(final Country country)
    {
        mCountryCode.setText(country.getCountryCode());
        mPhoneCode.setText(country.getPhoneCode());
    }
}
