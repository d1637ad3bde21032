/*
 * Defers a URI to its owning observer: when run, it hands the stored URI and the owner's target to
 * the owner's handleUri.
 */
package com.calrovia.plugin.ble.device.ancs;

import android.net.Uri;

class UriRunnable implements Runnable {
    final Uri uri;
    final AncsObserver owner;

    UriRunnable(AncsObserver owner, Uri uri) {
        this.owner = owner;
        this.uri = uri;
    }

    @Override
    public void run() {
        this.owner.handleUri(this.owner.target, this.uri);
    }
}
