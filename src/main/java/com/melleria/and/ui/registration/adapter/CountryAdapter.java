/*
 * Feeds Country models to a spinner-style widget: the closed selection is drawn as a CountryView
 * and each row of the open list as a CountryDropdownView. Both getters bind the item at the given
 * position through setModel.
 */
package com.melleria.and.ui.registration.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melleria.and.ui.registration.models.Country;
import com.melleria.and.ui.registration.views.CountryDropdownView;
import com.melleria.and.ui.registration.views.CountryView;

public class CountryAdapter extends ArrayAdapter<Country> {

    public CountryAdapter(Context context) {
        // Resource id 0 is passed because both view getters are overridden and build their views
        // in code, so no layout is inflated here.
        super(context, 0);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        CountryView countryView;
        // A recycled dropdown row is not reused as the closed view; a fresh CountryView is built
        // instead of casting it.
        if ( convertView == null || convertView instanceof CountryDropdownView ) {
            countryView = new CountryView(parent.getContext());
        } else {
            countryView = (CountryView) convertView;
        }
        countryView.setModel(getItem(position));
        return countryView;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        CountryDropdownView countryView;
        // Likewise a recycled closed view is replaced with a new dropdown row rather than cast.
        if ( convertView == null || convertView instanceof CountryView ) {
            countryView = new CountryDropdownView(parent.getContext());
        } else {
            countryView = (CountryDropdownView) convertView;
        }
        countryView.setModel(getItem(position));
        return countryView;
    }
}
