/*
 * install() builds and registers the provider. add() then writes each row through the context's
 * ContentResolver, so it arrives in insert() the way a real insert would. insert() and query()
 * share one row list under a lock, and query() filters it and projects it into a cursor. Updates,
 * deletes and type lookups change nothing and report nothing.
 */
package com.quadavia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's contacts for the tests. Robolectric has no contacts provider, so this one is
 * registered for ContactsContract's authority: it holds ContactsContract.Data rows (lookup key,
 * display name, mime type, data1) as a phone's contacts app stores them and answers queries of
 * Data.CONTENT_URI with a MatrixCursor, keeping the rows whose mime type is among the selection's
 * arguments ("mimetype IN (?, ...)", the form ContactsSync asks).
 */
public class PhoneBook extends ContentProvider {
    /**
     * Every inserted ContentValues, in insertion order. insert and query both lock on it before
     * touching it.
     */
    final List<ContentValues> rows = new ArrayList<>();

    /** Registers an empty phone book. */
    public static PhoneBook install() {
        // Creating the provider under ContactsContract.AUTHORITY makes the resolver route
        // Data.CONTENT_URI to this instance.
        return Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY).get();
    }

    /** A person with phone numbers and e-mail addresses (an address holds an '@'). */
    public PhoneBook add(String name, String... numbersAndAddresses) {
        for (String value : numbersAndAddresses) {
            ContentValues row = new ContentValues();
            row.put(Data.LOOKUP_KEY, "key-" + name);
            row.put(Data.DISPLAY_NAME, name);
            row.put(Data.MIMETYPE, value.contains("@") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
            row.put(Data.DATA1, value);
            getContext().getContentResolver().insert(Data.CONTENT_URI, row);
        }
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Requires a non-null projection, since its length sizes every row.
        MatrixCursor cursor = new MatrixCursor(projection);
        synchronized (rows) {
            for (ContentValues row : rows) {
                // The selection string itself is ignored and only its arguments count. Null
                // arguments keep every row, and {Email.CONTENT_ITEM_TYPE} keeps only the address
                // rows.
                if (selectionArgs != null && !Arrays.asList(selectionArgs).contains(row.getAsString(Data.MIMETYPE)))
                    continue;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (rows) {
            rows.add(values);
        }
        // Gives back the URI it was called with rather than a URI for the new row.
        return uri;
    }

    @Override
    public String getType(Uri uri) {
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
