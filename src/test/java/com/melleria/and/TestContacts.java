/*
 * Serves an in-memory address book to the app. fill stores the contacts in a static list and
 * registers this provider under the contacts authority. Each query then returns one row per stored
 * contact, built from the columns asked for. The list is shared by all instances and replaced by
 * each fill, and the write methods change nothing.
 */
package com.melleria.and;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's address book for tests: a contacts provider registered under ContactsContract's
 * authority, answering phone rows (ContactsContract.CommonDataKinds.Phone) for the contacts given.
 */
public class TestContacts extends ContentProvider {

    /**
     * Static so that the provider instance Robolectric creates sees what fill stored; each entry
     * is {name, number}.
     */
    private static final List<String[]> sContacts = new ArrayList<>();

    /** Registers the provider with these contacts, each {name, phone number}. */
    public static void fill(String[]... contacts) {
        // Clearing first makes a later fill replace an earlier one rather than extend it.
        sContacts.clear();
        for (String[] contact : contacts) {
            sContacts.add(contact);
        }
        // Registers an instance under ContactsContract.AUTHORITY, so content resolver queries on
        // that authority reach this provider.
        Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The projection must not be null, since its length sizes every row.
        MatrixCursor cursor = new MatrixCursor(projection);
        // Selection, its arguments and the sort order are ignored: every contact is returned, in
        // fill order.
        for (int i = 0; i < sContacts.size(); i++) {
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                switch (projection[c]) {
                    case ContactsContract.CommonDataKinds.Phone._ID:
                        // Ids start at 10, so the second contact gets 11; they stay distinct and
                        // never zero.
                        row[c] = (long) (i + 10);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME:
                        row[c] = sContacts.get(i)[0];
                        break;
                    case ContactsContract.CommonDataKinds.Phone.NUMBER:
                        row[c] = sContacts.get(i)[1];
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE:
                        // Every number is reported as a mobile number.
                        row[c] = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                        break;
                    default:
                        // Columns this provider does not know come back as null.
                        row[c] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
