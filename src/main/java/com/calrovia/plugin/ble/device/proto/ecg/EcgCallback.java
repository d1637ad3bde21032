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
     * Reports the result of a push command.
     */
    void onPushResult(String cmd, boolean result);
}
