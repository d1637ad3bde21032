package com.calrovia.plugin.ble.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Contact look-ups for call reminders.
 */
public class ContactUtils {

    /**
     * The display name of the contact with that phone number, or null when there is none or the
     * app may not read contacts.
     */
    public static String getContactName(Context context, String phoneNumber) {
        if (context == null || phoneNumber == null || phoneNumber.length() == 0) {
            return null;
        }
        // Without READ_CONTACTS the query would throw, so a missing permission gives the same null
        // as no match.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // Uri.encode keeps characters such as '+' or spaces from breaking the path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // A failing query is only logged and gives null.
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the early return of a match.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
