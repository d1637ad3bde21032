package com.calrovia.plugin.ble.link.gatt;

import com.calrovia.plugin.ble.data.LSErrorCode;

/**
 * Results of a pushed setting or file, handed from the device handler up to whoever pushed it.
 */
public interface SettingPushCallback {

    /**
     * Each callback carries the device MAC and the key of the push it reports on.
     */
    void onSettingPushResults(String macAddress, String msgKey, boolean success, LSErrorCode errorCode);

    void onSettingPushResponse(String macAddress, String msgKey, Object obj);

    void onFilePushProgressChanged(String macAddress, String msgKey, int progress);

    void onFilePushStateChanged(String macAddress, String msgKey, int state, int errorCode);
}
