package com.calrovia.plugin.ble.device.proto.sync;

import com.calrovia.plugin.ble.data.tracker.ATDataProfile;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.device.proto.ProtoListener;
import com.calrovia.plugin.ble.device.proto.ProtoPacket;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5ProtoDecoder;

import java.util.UUID;

/**
 * Conversion of decoded A5 packets into device data. (The firmware update of the A5 trackers runs
 * through the shared Apollo DFU plugin, ecg/OtaWorker.)
 */
public class DeviceDataConverter {

    /**
     * The device data of a decoded A5 packet (its content).
     */
    public static ATDeviceData toDeviceData(ProtoPacket packet) {
        // A null packet and a packet without content both give null.
        byte[] content = packet == null ? null : packet.getContentData();
        if (content == null) {
            return null;
        }
        return ATDataProfile.parseData(content, null);
    }

    /**
     * A notice on the DFU service outside an update is an A5 packet (without command version); it
     * is decoded and handed to the listener's onValueReceived.
     */
    public static void handleDfuNotify(UUID characteristic, byte[] value, final ProtoListener listener) {
        // Without a listener the notice is not decoded at all.
        if (listener == null) {
            return;
        }
        // A new decoder is made for every notice, so no decoder instance is shared between calls.
        A5ProtoDecoder decoder = new A5ProtoDecoder(null, new ProtoListener() {
            // Sent and received packets are both passed on the same way, through onValueReceived.
            @Override
            public void onPacketSent(String deviceId, ProtoPacket packet) {
                listener.onValueReceived(deviceId, packet);
            }

            @Override
            public void onPacketReceived(String deviceId, ProtoPacket packet) {
                listener.onValueReceived(deviceId, packet);
            }
        });
        decoder.decodePackage(characteristic, value, null);
    }
}
