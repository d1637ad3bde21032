/*
 * Watches the phone's SMS provider and passes each newly received inbox message to one listener.
 * register records the newest inbox id as a baseline and subscribes a content observer that runs
 * on its own HandlerThread. Each checkNewMessage call reads only ids above the baseline, advances
 * it, and hands on each message, titled with the contact name or else the sender address.
 * unregister detaches the observer, stops the thread and drops the listener, while the context and
 * baseline stay set.
 */
package com.calrovia.plugin.ble.device.ancs;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.calrovia.plugin.ble.data.LSAppCategory;
import com.calrovia.plugin.ble.utils.ContactUtils;

/**
 * Picks up incoming messages on the phone (the SMS provider) and hands each new one, as an
 * AncsMessage, to the registered NotificationListener.
 */
public class AncsManager {
    /**
     * The observer watches the whole SMS tree, including descendants, while the queries read only
     * the inbox.
     */
    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");

    private static AncsManager instance;
    private Context context;
    private NotificationListener listener;
    private AncsObserver observer;
    private HandlerThread observerThread;
    /**
     * Id of the newest message already seen; only messages above it are handed on.
     */
    private long lastMessageId = -1;

    private AncsManager() {
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized AncsManager getInstance() {
        if (instance == null) {
            instance = new AncsManager();
        }
        return instance;
    }

    public synchronized void register(Context context, NotificationListener listener) {
        // Null arguments are ignored and leave any current registration in place.
        if (context == null || listener == null) {
            return;
        }
        // Tears down the previous observer and thread first, so at most one observer is
        // registered.
        if (this.observer != null) {
            unregister(context);
        }
        this.context = context;
        this.listener = listener;
        // Observer callbacks run on this thread's looper rather than the caller's.
        this.observerThread = new HandlerThread("AncsHandler");
        this.observerThread.start();
        this.observer = new AncsObserver(this, new Handler(this.observerThread.getLooper()));
        // Taken before subscribing so that messages already present are not delivered; it is -1
        // when the inbox is empty or the query fails. It needs the context set just above.
        this.lastMessageId = queryLatestMessageId();
        try {
            // A failure is printed and swallowed; the thread and listener stay set.
            context.getContentResolver().registerContentObserver(SMS_URI, true, this.observer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void unregister(Context context) {
        // Without a context the observer is not detached, but the thread and listener are still
        // cleared.
        if (context != null && this.observer != null) {
            try {
                context.getContentResolver().unregisterContentObserver(this.observer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.observerThread != null) {
            // quitSafely lets messages already queued run before the looper stops.
            this.observerThread.quitSafely();
            this.observerThread = null;
        }
        this.observer = null;
        this.listener = null;
    }

    /**
     * Reads the inbox messages newer than the last one seen and hands each on, oldest first.
     */
    void checkNewMessage(Uri uri) {
        // Read once, so the whole loop uses one target even if unregister clears the field
        // meanwhile.
        NotificationListener target = this.listener;
        if (target == null || context == null) {
            return;
        }
        Cursor cursor = null;
        try {
            // Ascending order hands messages on oldest first and lets the baseline rise row by
            // row.
            cursor = context.getContentResolver().query(SMS_INBOX_URI, new String[]{"_id", "address", "body"},
                    "_id > ?", new String[]{String.valueOf(lastMessageId)}, "_id ASC");
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String address = cursor.getString(1);
                String body = cursor.getString(2);
                if (id > lastMessageId) {
                    // The baseline advances before delivery, so a row whose listener call throws
                    // is not read again.
                    lastMessageId = id;
                }
                String title = address;
                // An empty address skips the contact lookup; a missing name keeps the address,
                // which may itself be null.
                if (!TextUtils.isEmpty(address)) {
                    String name = ContactUtils.getContactName(context, address);
                    if (!TextUtils.isEmpty(name)) {
                        title = name;
                    }
                }
                target.onNotification(new AncsMessage(title, body, LSAppCategory.Sms.getValue()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The first row of a descending sort is the newest id; an empty inbox, a null cursor or an
     * exception gives -1.
     */
    private long queryLatestMessageId() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SMS_INBOX_URI, new String[]{"_id"}, null, null, "_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }
}
