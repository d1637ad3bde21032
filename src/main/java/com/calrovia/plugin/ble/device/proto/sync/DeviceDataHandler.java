/*
 * Turns values delivered to an A5SyncWorker into device data records, adds the worker's broadcast
 * ID and model number, and hands each record to the worker callback.
 */
package com.calrovia.plugin.ble.device.proto.sync;

import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.device.proto.ProtoPacket;
import com.calrovia.plugin.ble.device.proto.ProtoListener;

/**
 * 解析设备同步数据
 *
 */
class DeviceDataHandler extends ProtoListener {

    final A5SyncWorker worker;

    DeviceDataHandler(A5SyncWorker worker) {
        this.worker = worker;
    }

    @Override
    public void onValueReceived(String macAddress, Object value) {

        // Anything not a ProtoPacket, null included, is dropped, and so is a packet the converter
        // maps to null; neither reaches the callback.
        if (value != null && value instanceof ProtoPacket) {
            ProtoPacket protoPacket = (ProtoPacket) value;
            ATDeviceData deviceData = DeviceDataConverter.toDeviceData(protoPacket);
            if (deviceData != null) {
                //broadcast id
                deviceData.setBroadcastId(worker.mDeviceInfo.getBroadcastID());
                deviceData.setDeviceModel(worker.mDeviceInfo.getModelNumber());
                //callback
                worker.callbackDeviceData(deviceData);
            }
        }

    }
}
