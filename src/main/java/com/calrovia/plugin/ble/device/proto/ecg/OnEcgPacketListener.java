/*
 * Callback for each unpacked ECG packet and for debug text with a show flag.
 */
package com.calrovia.plugin.ble.device.proto.ecg;

public interface OnEcgPacketListener {


    void onUnpackResult(EcgPacket packet);

    void onDebugMessage(String message, boolean show);
}
