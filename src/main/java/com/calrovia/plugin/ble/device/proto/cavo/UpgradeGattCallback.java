/*
 * Routes GATT events for the firmware upgrade back into the FirmwareUpdater it was built with. An
 * MTU change resends the current block, DFU write acknowledgements go to handleWriteResponse, and
 * DFU notifications go to handleOtaPacket. Once the updater is cancelled, write and notification
 * events are logged and dropped.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

import android.bluetooth.BluetoothGatt;

import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattCallbackAdapter;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.GattPacket;

import java.util.UUID;

class UpgradeGattCallback extends GattCallbackAdapter {
    final FirmwareUpdater upgrader;

    UpgradeGattCallback(FirmwareUpdater upgrader) {
        this.upgrader = upgrader;
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int status, int newState) {
        // The first int argument is taken as the MTU: for 247, 244 is passed to sendFileBlock,
        // which only logs it.
        String str = "CavoOtaPlugin.onMtuChanged:" + status + "; staus=" + newState;
        upgrader.printLogMessage(upgrader.getGeneralLogInfo(upgrader.mac, str, LogType.Warning_Message, null, true));
        // 3 bytes of the MTU are taken by the ATT header
        int maxLength = status - 3;
        upgrader.sendFileBlock(maxLength);
    }

    @Override
    public void onCharacteristicWrite(UUID serviceUUID, UUID characteristicUUID, byte[] value, GattPacket packet) {

        // Events lacking either UUID are dropped before the cancel check and without logging.
        if (serviceUUID == null || characteristicUUID == null) {
            return;
        }
        if (upgrader.cancelled) {
            upgrader.printLogMessage(upgrader.getGeneralLogInfo(upgrader.mac, "onCharacteristicWrite.Task canceled", LogType.Warning_Message, null, true));
            return;
        }
        // On the OTA service, only a write made in WRITE_UPGRADE_MODE_TO_DEVICE advances the flow;
        // other OTA writes are ignored.
        if (serviceUUID.equals(GattUuids.SERVICE_UUID_M6_OTA)) {
            if (upgrader.currentStep == DeviceOperationState.WRITE_UPGRADE_MODE_TO_DEVICE) {
                upgrader.runStep(upgrader.advanceStep());
            }
        } else if (serviceUUID.equals(GattUuids.SERVICE_UUID_M6_DFU)) {

            upgrader.handleWriteResponse(value, characteristicUUID);
        }

    }

    @Override
    public void onCharacteristicChanged(UUID serviceUUID, UUID characteristicUUID, byte[] packetBytes) {
        if (serviceUUID == null || characteristicUUID == null || packetBytes == null) {
            upgrader.printLogMessage(upgrader.getGeneralLogInfo(upgrader.mac, "onCharacteristicChange.exception", LogType.Warning_Message, null, true));
            return;
        }

        if (upgrader.cancelled) {
            upgrader.printLogMessage(upgrader.getGeneralLogInfo(upgrader.mac, "plugin.onCharacteristicChange,canceled", LogType.Warning_Message, null, true));
            return;
        }
        // Notifications from any other service are only logged; the characteristic UUID is passed
        // to handleOtaPacket as its request type.
        if (serviceUUID.equals(GattUuids.SERVICE_UUID_M6_DFU)) {

            upgrader.handleOtaPacket(serviceUUID, characteristicUUID, packetBytes);
        } else {
            String str = "plugin.onCharacteristicChange,no service=" + serviceUUID;
            upgrader.printLogMessage(upgrader.getGeneralLogInfo(upgrader.mac, str, LogType.Warning_Message, null, true));
        }
    }


}
