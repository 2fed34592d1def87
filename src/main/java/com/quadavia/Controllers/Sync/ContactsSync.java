/*
 * Keeps an in-memory copy of the contacts' names, phone numbers and e-mail addresses, rebuilt on a
 * worker thread by reloadPhonebook. ensureSync and pauseSync only add or remove the shared
 * schedule, and that schedule's run_secure is the one path into a reload. Each reload fills a
 * local map and only then replaces phonebookContacts and posts the event, so readers see either
 * the previous complete map or the new one, never a half-built one. Phone numbers are normalised
 * to E.164 for the user's country, so two spellings of one number become a single entry.
 */
package com.quadavia.Controllers.Sync;

import android.Manifest;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.quadavia.Model.Permissions;
import com.quadavia.Utils.AccountUtils;
import com.quadavia.Utils.LocationUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.WishExploreApp;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps an in-memory copy of the phone book (needs READ_CONTACTS), keyed by contact lookup key.
 * Each reload runs on a worker thread, swaps in a new map and posts PhonebookReloadedEvent.
 */
public class ContactsSync {
    public static class PBContact {
        public String name;
        /** E.164 where the number parses, else as stored */
        public List<String> phones = new ArrayList<>();
        public List<String> emails = new ArrayList<>();
    }

    public static class PhonebookReloadedEvent {
    }

    /**
     * Holds the result of the last completed reload and is empty until the first one. The shown
     * code replaces it as a whole and never changes it in place.
     */
    public static Map<String, PBContact> phonebookContacts = new HashMap<>();

    public static MyThreads.RunnableSchedule schedule = new MyThreads.RunnableSchedule() {
        {
            // The instance initializer sets the flag when the schedule is built, so the provider
            // query runs on a worker thread rather than the main thread.
            runInWorkerThread = true;
        }

        @Override
        public void run_secure() {
            reloadPhonebook();
        }
    };

    /**
     * Schedules a reload unless one is pending. Without the permission nothing is read.
     */
    public static void ensureSync() {
        if (Permissions.hasPermission(Manifest.permission.READ_CONTACTS))
            schedule.ensureScheduled();
    }

    public static void pauseSync() {
        schedule.unschedule();
    }

    static void reloadPhonebook() {
        // Checked again because the permission can be revoked between scheduling and running. In
        // that case the old map stays and no event is posted.
        if (!Permissions.hasPermission(Manifest.permission.READ_CONTACTS))
            return;
        Map<String, PBContact> contacts = new HashMap<>();
        // The upper-cased country is the default region for parse, so a number written without a
        // leading "+" is read as a national number of that country.
        String region = LocationUtils.getUserCountry(WishExploreApp.getApp()).toUpperCase();
        // One query over the Data table returns one row per phone or e-mail entry. The code below
        // reads the columns by index: 0 is the lookup key, 1 the display name, 2 the MIME type and
        // 3 the value.
        Cursor cursor = WishExploreApp.getApp().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1},
                ContactsContract.Data.MIMETYPE + " IN (?, ?)",
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(0);
                    String value = cursor.getString(3);
                    // Rows without a key or a value are skipped, so a contact is created only for
                    // a row that then adds a phone or an e-mail to it.
                    if (key == null || TextUtils.isEmpty(value))
                        continue;
                    PBContact contact = contacts.get(key);
                    if (contact == null) {
                        contact = new PBContact();
                        contacts.put(key, contact);
                    }
                    // The first non-empty display name among a contact's rows is kept, and later
                    // rows never overwrite it.
                    if (contact.name == null && !TextUtils.isEmpty(cursor.getString(1)))
                        contact.name = cursor.getString(1);
                    if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(2))) {
                        // Duplicates are checked after formatting, so two spellings that format to
                        // the same E.164 string are stored once.
                        String phone = toE164(value, region);
                        if (!contact.phones.contains(phone))
                            contact.phones.add(phone);
                    } else if (!contact.emails.contains(value)) {
                        contact.emails.add(value);
                    }
                }
            } finally {
                // The cursor is closed in finally, so it is released even if reading a row throws.
                cursor.close();
            }
        }
        // Contacts without a name are shown by their first phone number or e-mail.
        for (PBContact contact : contacts.values()) {
            // get(0) always finds an entry, because every contact was created for a row that added
            // at least one phone or e-mail.
            if (contact.name == null)
                contact.name = !contact.phones.isEmpty() ? contact.phones.get(0) : contact.emails.get(0);
        }
        // If the query returned a null cursor, an empty map replaces the previous one.
        phonebookContacts = contacts;
        EventBus.getDefault().post(new PhonebookReloadedEvent());
    }

    static String toE164(String number, String region) {
        try {
            return AccountUtils.phoneUtil.format(AccountUtils.phoneUtil.parse(number, region), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (Exception e) {
            return number;
        }
    }
}
