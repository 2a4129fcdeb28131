/*
 * List row for choosing contacts to invite: an avatar, name and phone next to a checkbox.
 * setContact rebinds the row, sets its initial checked state, and picks onboarding or default
 * colors. Every check change is reported to the Listener together with the bound contact. Tapping
 * the click area toggles the checkbox, which goes through the same listener path.
 */
package com.melleria.and.ui.registration.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.melleria.and.R;
import com.melleria.and.helpers.ContactsHelper;

import de.hdodenhof.circleimageview.CircleImageView;

public class InviteContactListItemView extends ConstraintLayout implements
        CompoundButton.OnCheckedChangeListener
{

    protected Listener mListener;
    private ContactsHelper.Contact mContact;
    CircleImageView            mAvatar;
    AppCompatTextView          mName;
    AppCompatTextView          mPhone;
    AppCompatCheckBox          mCheckBox;

    public InviteContactListItemView(final Context context)
    {
        super(context);
        init();
    }

    public InviteContactListItemView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public InviteContactListItemView(final Context context, final AttributeSet attrs,
            final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Unlike the other views here, init also runs in the layout editor preview.
     */
    protected void init()
    {
        LayoutInflater.from(getContext())
                      .inflate(R.layout.list_item_view_invite_contact, this, true);
        mAvatar = findViewById(R.id.list_item_view_invite_contact_avatar);
        mName = findViewById(R.id.list_item_view_invite_contact_name);
        mPhone = findViewById(R.id.list_item_view_invite_contact_phone);
        mCheckBox = findViewById(R.id.list_item_view_invite_contact_checkbox);
        mCheckBox.setOnCheckedChangeListener(this);
        // The click area toggles the checkbox instead of notifying directly, so every selection
        // change is reported from onCheckedChanged.
        findViewById(R.id.list_item_view_invite_contact_click_area).setOnClickListener((View v) -> {
            onToggleCheckboxRequested();
        });
    }

    public void setListener(final Listener listener)
    {
        mListener = listener;
    }

    public void setContact(final ContactsHelper.Contact contact, final boolean isOnboardingColor,
            final boolean selected)
    {
        // mContact is cleared before setChecked, so this programmatic change reaches
        // onCheckedChanged with no contact and is not reported. The contact is bound only after
        // the checkbox matches selected, which matters when a row is reused for another contact.
        mContact = null;
        mCheckBox.setChecked(selected);
        mContact = contact;
        // A null thumbnail falls back to the default profile drawable.
        if (contact.thumbnail != null)
        {
            mAvatar.setImageURI(contact.thumbnail);
        }
        else
        {
            mAvatar.setImageResource(R.drawable.ic_profile_default);
        }
        mName.setText(contact.name);
        // With a phone type the line reads, for example, "0612345678 (Mobile)"; without one, it
        // shows just the number.
        if (contact.phoneType != null)
        {
            mPhone.setText(String.format("%s (%s)", contact.phoneNumber, contact.phoneType));
        }
        else
        {
            mPhone.setText(contact.phoneNumber);
        }

        // Onboarding rows get a coral background with white text and checkbox tint; other rows get
        // white with light grey.
        setBackgroundResource(isOnboardingColor ? R.color.coral_60 : R.color.white);
        int textColor = ContextCompat.getColor(getContext(), isOnboardingColor
                                                             ? R.color.white
                                                             : R.color.grey_light);
        mName.setTextColor(textColor);
        mPhone.setTextColor(textColor);
        mCheckBox.setButtonTintList(ColorStateList.valueOf(textColor));
    }

    /**
     * Package-private, so the click-area lambda and code in the same package can toggle the row.
     */
    void onToggleCheckboxRequested()
    {
        mCheckBox.setChecked(!mCheckBox.isChecked());
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
    {
        // Skipped while no contact is bound, during setContact's reset, and when no listener is
        // set.
        if (mContact != null && mListener != null)
        {
            mListener.onSelectContactChanged(mContact, isChecked);
        }
    }

    public interface Listener
    {
        void onSelectContactChanged(ContactsHelper.Contact contact, boolean isChecked);
    }
}
