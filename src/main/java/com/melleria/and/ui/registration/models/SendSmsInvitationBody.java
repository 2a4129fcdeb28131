/*
 * Builds the request body for sending SMS invitations. It holds the chosen contacts, copied as
 * name/phone pairs, plus a link, a message and the sender's first name. Gson serializes these
 * under the keys given in the annotations.
 */
package com.melleria.and.ui.registration.models;

import com.melleria.and.helpers.ContactsHelper;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SendSmsInvitationBody
{

    @SerializedName("contacts")
    private final List<Contact> mContacts;

    @SerializedName("link")
    private final String mLink;

    @SerializedName("message")
    private final String mMessage;

    @SerializedName("firstname")
    private final String mFirstName;

    public SendSmsInvitationBody(final List<ContactsHelper.Contact> contacts,
            final String link, final String message, final String firstName)
    {
        // A null contacts argument gives an empty list, so mContacts is never null and serializes
        // as an array.
        this.mContacts = new ArrayList<>();
        if (contacts != null)
        {
            for (ContactsHelper.Contact contact : contacts)
            {
                this.mContacts.add(new Contact(contact.name, contact.phoneNumber));
            }
        }
        mLink = link;
        mMessage = message;
        mFirstName = firstName;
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
            // Strips every space from the number, so "06 12 34 56 78" becomes "0612345678". A null
            // phone stays null.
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
