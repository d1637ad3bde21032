package com.calrovia.plugin.ble.device.ancs;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

/**
 * Watches a content URI (the SMS provider) and hands each change to its manager on the
 * observer's handler thread.
 */
class AncsObserver extends ContentObserver {
    final AncsManager target;
    private final Handler handler;

    AncsObserver(AncsManager target, Handler handler) {
        super(handler);
        this.target = target;
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        // This form has no URI, so null goes on to checkNewMessage.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // The check is queued on the handler, not run inside the callback.
        handler.post(new UriRunnable(this, uri));
    }

    void handleUri(AncsManager manager, Uri uri) {
        // A change with no manager is dropped.
        if (manager != null) {
            manager.checkNewMessage(uri);
        }
    }
}
