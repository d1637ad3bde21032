package com.calrovia.plugin.ble;

import com.calrovia.plugin.ble.data.tracker.ATImageInfo;

/**
 * Turns an image info read into exactly one onDeviceImageInfoUpdate call; a failed read, or a device
 * without the image characteristic (its answer is not an image info), gives the default (empty) info.
 */
class ImageReadingSettingListener extends OnSettingListener {

    final OnReadingListener listener;
    final String mac;

    ImageReadingSettingListener(OnReadingListener listener, String mac) {
        this.listener = listener;
        this.mac = mac;
    }

    @Override
    public void onFailure(int errorCode) {
        // The error code is dropped, so the listener cannot tell a failed read from an empty image
        // info.
        listener.onDeviceImageInfoUpdate(mac, new ATImageInfo(null));
    }

    @Override
    public void onDataUpdate(Object result) {
        // Any other result, null included, is taken as a device without the image characteristic.
        listener.onDeviceImageInfoUpdate(mac, result instanceof ATImageInfo ? (ATImageInfo) result : new ATImageInfo(null));
    }
}
