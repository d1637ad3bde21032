/*
 * Tracks GATT write results during an app-to-device push to learn when all frames of the current
 * block are written. It then sends one AppSendFileConfirm with the block's size, CRC, offset and
 * session id, so the device can check the block. Characteristic change events are only screened
 * for null values and cancellation.
 */
package com.calrovia.plugin.ble.device.proto.sync;

import com.calrovia.plugin.ble.data.tracker.file.ATFileCmd;
import com.calrovia.plugin.ble.data.tracker.file.ATFileConfirm;
import com.calrovia.plugin.ble.data.tracker.file.ATFileSyncSetting;
import com.calrovia.plugin.ble.device.proto.GattCallbackAdapter;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.GattPacket;

import java.util.UUID;

class FileWriteCallback extends GattCallbackAdapter {

    final FileSyncSession owner;

    FileWriteCallback(FileSyncSession owner) {
        this.owner = owner;
    }

    @Override
    public void onCharacteristicWrite(UUID sUUID, UUID cUUID, byte[] value, GattPacket gattPacket) {
        // Events missing the service, characteristic or packet are ignored.
        if (sUUID == null || cUUID == null || gattPacket == null) {
            return;
        }
        // After cancelSync, further writes are neither counted nor confirmed.
        if (this.owner.cancelled) {
            this.owner.printLogMessage(this.owner.getGeneralLogInfo(this.owner.deviceId, "#FileSync.OnCharacteristicWriteTask=Canceled", LogType.File_Message, null, true));
            return;
        }
        // sendBlock starts the count at 1, so the confirm goes out on the last frame's write
        // callback: for 3 frames, callbacks one and two raise the count to 3, and callback three
        // sends the confirm.
        if (!this.owner.confirmSent && this.owner.isAllBlocksWritten()) {
            this.owner.confirmSent = true;
            ATFileConfirm fileConfirm = new ATFileConfirm(ATFileCmd.AppSendFileConfirm);
            fileConfirm.setBlockSize(this.owner.currentBlock.getSize());
            fileConfirm.setBlockCrc(this.owner.currentBlock.getCrc32());
            fileConfirm.setSessionId(this.owner.fileSummary.getSessionId());
            // The block's own offset is sent; the device answers with the offset of the next block
            // to send.
            fileConfirm.setFileOffset(this.owner.currentBlock.getBlockOffset());
            ATFileSyncSetting syncSetting = new ATFileSyncSetting();
            syncSetting.setFileData(fileConfirm);
            this.owner.sendSetting(syncSetting, null);
        } else if (cUUID.equals(GattUuids.PEDOMETER_A5_WRITE_FILE_CHARACTERISTIC_UUID)) {
            this.owner.writtenBlocks++;
        }
    }

    @Override
    public void onCharacteristicChanged(UUID sUUID, UUID cUUID, byte[] value) {
        if (sUUID == null || cUUID == null || value == null) {
            return;
        }
        if (this.owner.cancelled) {
            this.owner.printLogMessage(this.owner.getGeneralLogInfo(this.owner.deviceId, "onCharacteristicChange.Task canceled", LogType.Warning_Message, null, true));
            return;
        }
    }
}
