/*
 * Builds the request body for finding friends from address-book contacts. Each
 * ContactsHelper.Contact is copied into an inner Contact that Gson writes under the keys "name"
 * and "phone", and the device locale's country code is attached under "country".
 */
package com.melleria.and.ui.registration.models;

import com.melleria.and.helpers.ContactsHelper;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FindFriendBody
{

    @SerializedName("contacts")
    private final List<Contact> mContact;

    @SerializedName("country")
    private final String mCountry;

    /**
     * A null list yields an empty contacts list rather than a null field.
     */
    public FindFriendBody(final List<ContactsHelper.Contact> contacts)
    {
        this.mContact = new ArrayList<>();
        if (contacts != null)
        {
            for (ContactsHelper.Contact contact : contacts)
            {
                this.mContact.add(new Contact(contact.name, contact.phoneNumber));
            }
        }
        // Locale.getDefault().getCountry() gives the region part of the current locale, for
        // example "FR" for fr_FR.
        mCountry = Locale.getDefault()
                         .getCountry();
    }

    public List<Contact> getContact()
    {
        return mContact;
    }

    public class Contact
    {

        @SerializedName("name")
        private final String mName;

        @SerializedName("phone")
        private final String mPhone;

        public Contact(final String name, final String phone)
        {
            mName = name;
            // Removes every plain space character, so "+33 6 12 34 56" becomes "+336123456". A
            // null phone stays null.
            mPhone = phone != null ? phone.replace(" ", "") : null;
        }

        public String getName()
        {
            return mName;
        }

        public String getPhone()
        {
            return mPhone;
        }
    }
}
