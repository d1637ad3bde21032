package com.calrovia.plugin.ble.device.proto.ecg;

/**
 * Receives output from EcgPacketParser for one device.
 */
public interface EcgCallback {
    /**
     * Delivers a decoded ECG packet.
     */
    void onEcgPacket(EcgPacket ecgPkt);

    /**
     * Delivers a debug log line from the parser.
     */
    void onDebugMessage(String message, boolean save);
}
