package com.melleria.and.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

import com.melleria.and.io.ApiManager;
import com.melleria.and.ui.registration.models.FindFriendBody;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Reads the phone numbers of the address book. Every read needs READ_CONTACTS.
 */
public class ContactsHelper {

    /**
     * One phone number of a contact: a contact with two numbers gives two entries. id is the
     * number's row id, so it is numeric and unique.
     */
    public static class Contact {
        public String id;
        public String name;
        public String phoneNumber;
        public String phoneType;
        public Uri thumbnail;
    }

    private static final String[] PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
    };

    // Entries without a name or a number are left out.
    private static final String SELECTION = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " IS NOT NULL AND "
            + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL";

    /**
     * Reads the contacts on the calling thread, sorted by name.
     */
    public static List<Contact> retrieveContacts(Context context) {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION,
                SELECTION,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor == null) {
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                Contact contact = new Contact();
                contact.id = String.valueOf(cursor.getLong(0));
                contact.name = cursor.getString(1);
                contact.phoneNumber = cursor.getString(2);
                // The type label is the localized one, e.g. "Mobile", or the custom label.
                contact.phoneType = cursor.isNull(3) ? null : ContactsContract.CommonDataKinds.Phone
                        .getTypeLabel(context.getResources(), cursor.getInt(3), cursor.getString(4)).toString();
                String thumbnail = cursor.getString(5);
                contact.thumbnail = thumbnail != null ? Uri.parse(thumbnail) : null;
                contacts.add(contact);
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    /**
     * The same contacts as retrieveContacts, read when subscribed, on the subscribing scheduler.
     */
    public static Observable<List<Contact>> getPhoneNumbersFromContacts(Context context) {
        return Observable.fromCallable(() -> retrieveContacts(context));
    }

    /**
     * The phone numbers separated by ';', the separator of an smsto: address list. An empty
     * selection gives an empty string.
     */
    public static String toStringList(List<Contact> contacts) {
        List<String> numbers = new ArrayList<>();
        for (Contact contact : contacts) {
            numbers.add(contact.phoneNumber);
        }
        return TextUtils.join(";", numbers);
    }

    /**
     * At most once a day, sends the address book to the server, which links the contacts who
     * joined. Does nothing without READ_CONTACTS; errors are ignored.
     */
    public static void checkIfContactsJoinedYesOrNo(Context context) {
        final Context appContext = context.getApplicationContext();
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Date lastCheck = SharedPreferencesHelper.getLastContactCheck(appContext);
        if (new Date().getTime() - lastCheck.getTime() <= DateUtils.DAY_IN_MILLIS) {
            return;
        }
        getPhoneNumbersFromContacts(appContext)
                .flatMap(contacts -> ApiManager.getYonService(appContext).findFriends(new FindFriendBody(contacts)))
                .subscribeOn(Schedulers.io())
                .subscribe(users -> SharedPreferencesHelper.setLastContactCheck(appContext, new Date()), e -> {
                });
    }
}
