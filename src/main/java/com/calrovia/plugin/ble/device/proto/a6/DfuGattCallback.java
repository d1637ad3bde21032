/*
 * Forwards GATT callbacks for one DfuUpgradeTask into its handlers, reading the task's
 * package-visible cancelled flag and deviceAddress directly. Callbacks that lack a service or
 * characteristic UUID are ignored, as are notifications without data. Traffic from other services
 * passes through silently, while everything arriving after cancellation is logged and dropped. MTU
 * changes are only logged.
 */
package com.calrovia.plugin.ble.device.proto.a6;

import android.bluetooth.BluetoothGatt;

import com.calrovia.plugin.ble.device.proto.GattCallbackAdapter;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.GattPacket;

import java.util.UUID;

/**
 * Routes DFU-service traffic to the task and drops it after cancellation. Write results go to
 * handleResponse and notifications go to handleNotification.
 */
class DfuGattCallback extends GattCallbackAdapter {
    /**
     * The task creates this callback in its own field initializer, so each task has exactly one
     * callback bound to it.
     */
    final DfuUpgradeTask upgradeTask;

    DfuGattCallback(DfuUpgradeTask upgradeTask) {
        this.upgradeTask = upgradeTask;
    }

    @Override
    public void onCharacteristicWrite(UUID serviceUUID, UUID notifyUUID, byte[] data, GattPacket packet) {
        // Write results may carry null data; handleResponse accepts that, and at the activate step
        // a null result counts as success.
        if(serviceUUID != null && notifyUUID != null) {
            if(this.upgradeTask.cancelled) {
                this.upgradeTask.printLogMessage(this.upgradeTask.getGeneralLogInfo(this.upgradeTask.deviceAddress, "onCharacteristicWrite.Task canceled", LogType.Warning_Message, null, true));
            } else if(serviceUUID.equals(GattUuids.DEVICE_DFU_SERVICE_UUID)) {
                this.upgradeTask.handleResponse(data, notifyUUID);
            }

        }
    }

    @Override
    public void onCharacteristicChanged(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        // The null check on data matters here because handleNotification indexes the array without
        // checking it.
        if(serviceUUID != null && characteristicUUID != null && data != null) {
            if(this.upgradeTask.cancelled) {
                this.upgradeTask.printLogMessage(this.upgradeTask.getGeneralLogInfo(this.upgradeTask.deviceAddress, "onCharacteristicChange.Task canceled", LogType.Warning_Message, null, true));
            } else if(serviceUUID.equals(GattUuids.DEVICE_DFU_SERVICE_UUID)) {
                this.upgradeTask.handleNotification(serviceUUID, characteristicUUID, data);
            }

        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int state) {
        String logInfo = "A6OtaPlugin.onMtuChanged:" + mtu + "; staus=" + state;
        this.upgradeTask.printLogMessage(this.upgradeTask.getGeneralLogInfo(this.upgradeTask.deviceAddress, logInfo, LogType.Warning_Message, null, true));
    }
}
