/*
 * Drives a firmware upgrade over BLE as a fixed queue of steps, each started by runStep and moved
 * on by device replies. The constructor takes the first chunk of the list, keeps everything after
 * its first 512 bytes as the image, and encrypts the 12-byte header found there into the payload
 * of the init command. Commands and file frames are not written here but handed to the protocol
 * object as response packets, followed by a request for its next GATT event. Write
 * acknowledgements come in through handleWriteResponse and device notifications through
 * handleOtaPacket, and both read and move the shared currentStep, offset and currentBlock. The
 * image goes out in blocks sized by the device's buffer report. Each block is split into frames
 * and confirmed with a checksum, and the device answers with the next offset until the last short
 * block; the image is then verified and completed.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattCallbackAdapter;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.device.proto.crypto.AesCipher;
import com.calrovia.plugin.ble.device.proto.A5.parser.OtaFileBlock;
import com.calrovia.plugin.ble.link.event.BaseLinkManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.event.Logger;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.ChecksumUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@SuppressLint("InlinedApi")
public class FirmwareUpdater extends BaseLinkManager {

    private int retryLimit = 9;
    private File firmwareFile;
    /**
     * Length of fileData, which is the first chunk's length minus MP_HEADER; it bounds every block
     * and is the denominator of progress.
     */
    private int fileSize;
    private BaseDeviceProtocol eventHandler;
    /**
     * Frame size in bytes, set to 240 when the device answers CheckBufferSize and passed to
     * buildBlock as its frameSize.
     */
    private int blockSize;
    /**
     * Block length limit taken from the device's reported buffer size; while it is still 0,
     * buildBlock returns null.
     */
    private int blockCount;
    /**
     * Set when the download-complete command is written; only then does that command's write
     * acknowledgement report success.
     */
    private boolean downloadComplete;
    private CavoOtaHeader header;
    /**
     * Block being streamed; its frames are polled one per write, and it is rebuilt at each new
     * offset.
     */
    private OtaFileBlock currentBlock;
    /**
     * Last percentage reported; reportProgress only moves it upward.
     */
    private int progress;
    /**
     * Value given to startUpgrade; when true, an OTA packet with status 5 is not treated as a
     * failure.
     */
    private boolean updateResponse;
    /**
     * Keeps the block confirm from being written twice for one block; cleared when the device
     * returns the next offset.
     */
    private boolean confirmSent;
    /**
     * Bytes at the start of the first chunk that come before the OTA header and are left out of
     * fileData.
     */
    public static final int MP_HEADER = 512;
    /**
     * Length of the OTA header at the start of fileData; streaming starts at this offset, so the
     * header is not sent again as file data.
     */
    public static final int OTA_HEADER = 12;
    /**
     * AES block length; encryptData works in chunks of this size.
     */
    public static final int LEN_OF_ENCRYPT = 16;

    String mac;
    private byte[] fileData;
    /**
     * Position in fileData of the block being sent. It is set to OTA_HEADER by the init step, then
     * taken from each block-confirm reply.
     */
    private int offset;
    /**
     * Remaining steps, with the current item at the head; advanceStep removes it before peeking at
     * the next.
     */
    private Queue<ProtoMessage> stepQueue;
    private ProtoMessage currentStepItem;
    DeviceOperationState currentStep;
    /**
     * Set by cancel; the GATT callback drops events while it is set, so the flow stops without
     * reporting a result.
     */
    boolean cancelled;
    /**
     * Unknown until startUpgrade, then Upgrading; once it is UpgradeFailure, notifyState ignores
     * all later states.
     */
    private LSUpgradeState upgradeState;

    /**
     * Routes GATT events back into this instance, reading its package-private fields.
     */
    private GattCallbackAdapter gattCallback = new UpgradeGattCallback(this);

    /**
     * The first chunk is removed from the caller's list and must be at least 524 bytes (MP_HEADER
     * plus OTA_HEADER) for the header copy to succeed.
     */
    public FirmwareUpdater(BaseDeviceProtocol protocol, String mac, File firmwareFile, List<byte[]> bytes) {
        byte[] headerBlock = bytes.remove(0);
        // Sixteen bytes: the 12 header bytes followed by 4 zero bytes, which gives one full AES
        // block for the ECB encryption below.
        byte[] headerData = new byte[OTA_HEADER + 4];
        System.arraycopy(headerBlock, MP_HEADER, headerData, 0, OTA_HEADER);
        header = new CavoOtaHeader(headerData);
        byte[] payload = AesCipher.encryptWithDefaultKey(headerData, "AES/ECB/NoPadding");
        header.setPayload(payload);
        // fileData begins with those same 12 header bytes; for example, a 10,512-byte chunk gives
        // a fileSize of 10,000, and bytes from offset 12 onward are streamed.
        fileData = new byte[headerBlock.length - MP_HEADER];
        System.arraycopy(headerBlock, MP_HEADER, fileData, 0, fileData.length);
        fileSize = fileData.length;
        this.mac = mac;
        this.firmwareFile = firmwareFile;

        downloadComplete = false;
        String str = "#Firmware.Updating=" + firmwareFile.getName() + "; fileSize=" + fileSize + "; Header=" + header.toString() + "; Mac=" + mac;
        printLogMessage(this.getGeneralLogInfo(mac, str, LogType.Upgrade_Message, null, true));
        confirmSent = false;
        this.eventHandler = protocol;
        upgradeState = LSUpgradeState.Unknown;

        // The first step is taken off the queue here, so the first advanceStep finds nothing to
        // remove and just peeks at the image-size step.
        stepQueue = buildStepQueue();
        currentStepItem = stepQueue.remove();
        currentStep = currentStepItem.getAction();
    }

    /**
     * Starts only from Unknown, so a second call, or a call after a result, only logs; the first
     * thing sent is the start-DFU command.
     */
    public void startUpgrade(boolean isUpdateRes) {
        this.updateResponse = isUpdateRes;
        if (upgradeState == LSUpgradeState.Unknown) {
            cancelled = false;
            upgradeState = LSUpgradeState.Upgrading;
            runStep(currentStep);
        } else {
            String str = "failed to start downloading,status error=" + upgradeState;
            printLogMessage(this.getGeneralLogInfo(mac, str, LogType.Warning_Message, null, true));
        }
    }

    /**
     * Only sets the flag: no command is written and no state is reported.
     */
    public void cancel() {
        printLogMessage(this.getGeneralLogInfo(mac, "cancel file downloading.", LogType.Warning_Message, null, true));
        cancelled = true;
    }

    /**
     * Accepts every packet whatever its arguments.
     */
    public boolean acceptsPacket(UUID serviceUUID, int dataType, byte[] packetBytes) {
        return true;
    }


    public GattCallbackAdapter getGattCallback() {
        return gattCallback;
    }

    /**
     * Fixed order of the upgrade. WAITING_TO_RECEIVE_DATA comes last, so advancing past it yields
     * null, which runStep reports as a failure.
     */
    private Queue<ProtoMessage> buildStepQueue() {
        Queue<ProtoMessage> syncQueue = new LinkedList<ProtoMessage>();
        ProtoMessage action1 = new ProtoMessage(DeviceOperationState.WRITE_START_DFU_COMMAND);
        ProtoMessage action12 = new ProtoMessage(DeviceOperationState.WRITE_IMAGE_SIZE_COMMAND);
        ProtoMessage action18 = new ProtoMessage(DeviceOperationState.WRITE_INIT_DFU_COMMAND);
        ProtoMessage action13 = new ProtoMessage(DeviceOperationState.WRITE_START_UPGRADING_NOTIFY_COMMAND);
        ProtoMessage action2 = new ProtoMessage(DeviceOperationState.WRITE_FILE_DATA_TO_DEVICE);
        ProtoMessage action16 = new ProtoMessage(DeviceOperationState.WRITE_START_VERIFY_COMMAND);
        ProtoMessage action17 = new ProtoMessage(DeviceOperationState.WRITE_FILE_DOWNLOAD_COMPLETE_COMMAND);
        ProtoMessage action3 = new ProtoMessage(DeviceOperationState.WAITING_TO_RECEIVE_DATA);
        syncQueue.add(action1);
        syncQueue.add(action12);
        syncQueue.add(action18);
        syncQueue.add(action13);
        syncQueue.add(action2);
        syncQueue.add(action16);
        syncQueue.add(action17);
        syncQueue.add(action3);
        return syncQueue;
    }

    /**
     * Drops the current item and makes the queue head current. It returns null once the queue is
     * empty, and in that case leaves the currentStep field as it was.
     */
    protected synchronized DeviceOperationState advanceStep() {
        DeviceOperationState nextState = null;
        if (stepQueue != null) {
            stepQueue.remove(currentStepItem);
            currentStepItem = stepQueue.peek();
            if (currentStepItem == null || currentStepItem.getAction() == null) {
                return nextState;
            }
            nextState = currentStepItem.getAction();
            currentStep = nextState;
            Logger.log(this, "next step is :" + nextState, 3);
        } else {
            currentStepItem = null;
            currentStep = null;
        }
        return nextState;
    }

    /**
     * Hands a control command to the protocol object instead of writing the characteristic here;
     * see onResponse.
     */
    @SuppressLint("InlinedApi")
    private synchronized void writeControl(
            byte[] bytes,
            UUID characteristicUUID, int writeType) {
        this.onResponse(bytes, characteristicUUID, writeType);
    }

    /**
     * Same as writeControl but for file frames, which are queued through addResponseBytes.
     */
    @SuppressLint("InlinedApi")
    private synchronized void writeFileData(
            byte[] bytes,
            UUID characteristicUUID, int writeType) {
        this.onResponseBytes(bytes, characteristicUUID, writeType);
    }

    /**
     * Rebuilds the block at the current offset, so any frames already polled from the old block
     * are sent again from its start; the mtu value is only logged. With no block left, the flow
     * moves on to the next step instead.
     */
    void sendFileBlock(int mtu) {
        currentBlock = buildBlock(offset, blockSize, blockCount);
        if (currentBlock == null || currentBlock.isBlockEnd()) {
            String strLog = "no file block to send,is over=" + currentStep + "; mtu=" + mtu;
            printLogMessage(FirmwareUpdater.this.getGeneralLogInfo(mac, strLog, LogType.Warning_Message, null, true));
            runStep(advanceStep());
        } else {
            if (currentStep == DeviceOperationState.WRITE_FILE_DATA_TO_DEVICE) {
                runStep(currentStep);
            } else {
                String strLog = "failed to send file block,state error=" + currentStep + "; mtu=" + mtu;
                printLogMessage(FirmwareUpdater.this.getGeneralLogInfo(mac, strLog, LogType.Warning_Message, null, true));
            }
        }
    }

    /**
     * Write acknowledgements pace the sending. After the upgrade-notify command the first frame
     * goes out, after each frame the next one, and after the last frame the block confirm.
     */
    void handleWriteResponse(byte[] bytes, UUID characteristicUUID) {
        if (currentStep == DeviceOperationState.WRITE_START_UPGRADING_NOTIFY_COMMAND) {
            notifyNextTask();
            currentStep = advanceStep();
            if (currentStep == DeviceOperationState.WRITE_FILE_DATA_TO_DEVICE) {
                if (currentBlock != null && !currentBlock.isBlockEnd()) {
                    runStep(currentStep);
                }
            }
        } else if (currentStep == DeviceOperationState.WRITE_FILE_DATA_TO_DEVICE) {
            // Once the block reports its end, the confirm is sent instead of another frame;
            // confirmSent keeps repeated acknowledgements from sending it twice.
            if (currentBlock == null || currentBlock.isBlockEnd()) {
                runStep(DeviceOperationState.WRITE_FILE_BLOCK_CONFIRM_COMMAND);
            } else {
                runStep(currentStep);
            }
        } else if (currentStep == DeviceOperationState.WRITE_FILE_DOWNLOAD_COMPLETE_COMMAND) {
            String str = "#WriteCmd.End=" + currentStep + "; Tag=" + downloadComplete;
            printLogMessage(this.getGeneralLogInfo(mac, str, LogType.Warning_Message, null, true));
            // Success is reported only for the acknowledgement that follows runStep writing the
            // complete command, which is what sets downloadComplete.
            if (downloadComplete) {
                currentStep = advanceStep();
                notifyState(LSUpgradeState.UpgradeSuccess, LSErrorCode.Unknown.getCode());
            }
        }
    }

    /**
     * Starts a block at the offset the device asked for. A null or ended block means the whole
     * image has been sent, so the flow moves on to the verify step.
     */
    private void onDownloadOffset(int offset) {
        this.offset = offset;
        confirmSent = false;
        currentBlock = buildBlock(this.offset, blockSize, blockCount);
        String nextBlockStr = "#";
        if (currentBlock != null) {
            nextBlockStr = currentBlock.getDataLength() + "; isEnd=" + currentBlock.isBlockEnd();
        }
        String str = "#Download.Offset=" + this.offset + "; State=" + currentStep + "; Next=" + nextBlockStr;
        printLogMessage(this.getGeneralLogInfo(mac, str, LogType.Warning_Message, null, true));
        if (currentStep == DeviceOperationState.WRITE_FILE_DATA_TO_DEVICE) {
            if (currentBlock == null || currentBlock.isBlockEnd()) {
                DeviceOperationState nextState = advanceStep();
                printLogMessage(this.getGeneralLogInfo(mac, "#Download.Done=" + this.offset + "; Next=" +
                        nextState, LogType.Upgrade_Message, null, true));
                runStep(nextState);
            } else {
                runStep(currentStep);
            }
        }

    }

    void handleOtaPacket(UUID serviceUUID, UUID requestType, byte[] packetBytes) {
        CavoOtaPacket otaPacket = new CavoOtaPacket(packetBytes);
        // Any status other than 1 fails the upgrade with FileVerificationFailed, except status 5
        // when startUpgrade was given true, which falls through to the command handling.
        if (otaPacket.getState() != 1) {
            String str = "#OtaPacket.State=" + otaPacket.getState() + ",isUpdateRes=" + updateResponse;
            printLogMessage(this.getGeneralLogInfo(mac, str, LogType.Warning_Message, null, true));
            if ((otaPacket.getState() == 5 && updateResponse)) {

            } else {
                notifyState(LSUpgradeState.UpgradeFailure, LSErrorCode.FileVerificationFailed.getCode());
                return;
            }
        }
        // The buffer-size reply fixes the frame size at 240 and the block limit at the reported
        // buffer size; the next replies mostly just advance the queue.
        if (otaPacket.getDfuCmd() == DfuCommand.CheckBufferSize.getCode()) {
            blockSize = 240;
            blockCount = otaPacket.getBufferSize();
            runStep(advanceStep());
        } else if (otaPacket.getDfuCmd() == DfuCommand.SetTargetImage.getCode()) {
            runStep(advanceStep());
        } else if (otaPacket.getDfuCmd() == DfuCommand.StartDfu.getCode()) {
            // Advances only from the init step, so a repeated StartDfu reply does not skip steps.
            if (currentStep == DeviceOperationState.WRITE_INIT_DFU_COMMAND) {
                runStep(advanceStep());
            }
        } else if (otaPacket.getDfuCmd() == DfuCommand.SetBlockConfirm.getCode()) {
            offset = otaPacket.getNextOffset();
            float progress = (offset / fileSize);
            // Progress is the confirmed offset as a percentage of fileSize, as computed by
            // ByteUtils.percentOf.
            reportProgress((int) ByteUtils.percentOf(offset, fileSize));
            onDownloadOffset(otaPacket.getNextOffset());
        } else if (otaPacket.getDfuCmd() == DfuCommand.SetValid.getCode()) {
            String str = "#FileValid.State=" + currentStep + "; Progress=" + progress;
            printLogMessage(this.getGeneralLogInfo(mac, str, LogType.Warning_Message, null, true));
            // SetValid is expected during verification; it moves on to the complete command and
            // sends it.
            if (currentStep == DeviceOperationState.WRITE_START_VERIFY_COMMAND) {
                currentStep = advanceStep();
            }
            if (currentStep == DeviceOperationState.WRITE_FILE_DOWNLOAD_COMPLETE_COMMAND) {
                runStep(currentStep);
            }
        }
    }

    /**
     * The parameter shadows the field, so the given step runs without becoming current; the block
     * confirm, for example, is sent while the field stays WRITE_FILE_DATA_TO_DEVICE.
     */
    void runStep(DeviceOperationState currentStep) {
        if (currentStep == null) {
            printLogMessage(this.getGeneralLogInfo(mac, "failed to handle working flow,program exception....", LogType.Upgrade_Message, null, false));
            notifyState(LSUpgradeState.UpgradeFailure, LSErrorCode.Unknown.getCode());
        } else {
            switch (currentStep) {
                case WRITE_START_DFU_COMMAND: {
                    byte[] data = new byte[1];
                    data[0] = 9;
                    // One-byte command written to the control characteristic with an acknowledged
                    // write.
                    writeControl(data,
                            GattUuids.CHARACTERISTIC_UUID_M6_OTA_CONTROL_WRITE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                break;
                case WRITE_IMAGE_SIZE_COMMAND: {
                    // Three bytes: the command byte, then the header version as a little-endian
                    // 16-bit value.
                    ByteBuffer buffer = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);
                    buffer.put((byte) 6);
                    buffer.putShort((short) header.getVersion());
                    writeControl(buffer.array(),
                            GattUuids.CHARACTERISTIC_UUID_M6_OTA_CONTROL_WRITE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                break;
                case WRITE_INIT_DFU_COMMAND: {
                    // Streaming starts after the 12 header bytes at the front of fileData, because
                    // the header itself travels encrypted in this command.
                    this.offset = OTA_HEADER;
                    byte[] payload = header.getPayload();
                    ByteBuffer buffer = ByteBuffer.allocate(payload.length + 1).order(ByteOrder.LITTLE_ENDIAN);
                    buffer.put((byte) 1);
                    buffer.put(payload);
                    writeControl(buffer.array(),
                            GattUuids.CHARACTERISTIC_UUID_M6_OTA_CONTROL_WRITE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                break;
                case WRITE_START_UPGRADING_NOTIFY_COMMAND: {
                    // Builds the first block now, so that handleWriteResponse can check it when
                    // this command is acknowledged.
                    currentBlock = buildBlock(offset, blockSize, blockCount);
                    // Seven bytes: the command byte, the 16-bit version, then the 32-bit start
                    // offset OTA_HEADER, all little-endian.
                    ByteBuffer buffer = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);
                    buffer.put((byte) 2);
                    buffer.putShort((short) header.getVersion());
                    buffer.putInt(OTA_HEADER);
                    writeControl(buffer.array(),
                            GattUuids.CHARACTERISTIC_UUID_M6_OTA_CONTROL_WRITE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                break;
                case WRITE_FILE_DATA_TO_DEVICE: {
                    // Sends one frame per call with write-without-response; the following frame is
                    // sent from handleWriteResponse.
                    writeFileData(currentBlock.pollFrame(),
                            GattUuids.CHARACTERISTIC_UUID_M6_OTA_FILE_WRITE, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }
                break;
                case WRITE_FILE_BLOCK_CONFIRM_COMMAND: {
                    Logger.trace();
                    if (confirmSent) {
                        printLogMessage(FirmwareUpdater.this.getGeneralLogInfo(mac, "no permission send block confirm again.", LogType.Warning_Message, null, true));
                    } else {

                        confirmSent = true;
                        // Only the first five bytes are written: the command byte, then the block
                        // length and checksum as little-endian shorts. A 512-byte block, for
                        // example, gives length bytes 0x00 0x02.
                        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
                        buffer.put((byte) 10);
                        buffer.putShort((short) currentBlock.dataLength);
                        buffer.putShort((short) currentBlock.getCrc32());
                        writeControl(Arrays.copyOf(buffer.array(), buffer.position()),
                                GattUuids.CHARACTERISTIC_UUID_M6_OTA_CONTROL_WRITE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    }
                }
                break;
                case WRITE_START_VERIFY_COMMAND: {
                    Logger.trace();
                    ByteBuffer buffer = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);
                    buffer.put((byte) 3);
                    buffer.putShort((short) header.getVersion());
                    writeControl(buffer.array(),
                            GattUuids.CHARACTERISTIC_UUID_M6_OTA_CONTROL_WRITE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                break;
                case WRITE_FILE_DOWNLOAD_COMPLETE_COMMAND: {
                    byte[] data = new byte[1];
                    data[0] = 4;
                    writeControl(data,
                            GattUuids.CHARACTERISTIC_UUID_M6_OTA_CONTROL_WRITE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // Set before the acknowledgement arrives, since handleWriteResponse needs it
                    // to report success.
                    downloadComplete = true;
                    reportProgress(100);
                }
                break;
                case WAITING_TO_RECEIVE_DATA:
                    Logger.log(this, "waiting for data.", 2);
                    break;
                default:
                    String strLog = "failed to handle this action,undefined." + currentStep;
                    printLogMessage(this.getGeneralLogInfo(mac, strLog, LogType.Warning_Message, null, true));
            }
        }
    }

    /**
     * Reports only increases, so a repeated or lower percentage is dropped. The handler is called
     * as a CavoSyncWorker when it is one and as an OtaProtocol otherwise.
     */
    private void reportProgress(int progress) {
        if (this.progress != progress && this.progress < progress) {
            this.progress = progress;
            if (eventHandler instanceof CavoSyncWorker) {
                ((CavoSyncWorker) eventHandler).reportUpgradeProgress(progress);
            } else {
                ((OtaProtocol) eventHandler).reportUpgradeProgress(progress);
            }
        }
    }

    /**
     * A failure is final: once upgradeState is UpgradeFailure, later states, success included, are
     * neither stored nor reported.
     */
    private void notifyState(final LSUpgradeState state, int errorCode) {
        if (LSUpgradeState.UpgradeFailure == this.upgradeState) {
            return;
        }
        if (LSUpgradeState.UpgradeFailure == state) {
            String str = "failed to upgrade device,progress =" + progress + ",offset=" + offset;
            printLogMessage(this.getGeneralLogInfo(mac, str, LogType.Upgrade_Message, null, false));
        }
        this.upgradeState = state;
        if (eventHandler instanceof CavoSyncWorker) {
            ((CavoSyncWorker) eventHandler).onUpgradeResult(state, errorCode);
        } else {
            ((OtaProtocol) eventHandler).handleUpgradeState(state, errorCode);
        }
    }

    // Encrypts every full 16-byte chunk; a trailing shorter chunk is copied as is.
    private byte[] encryptData(byte[] plainData, int maxLength) {
        // Input under 16 bytes is returned as is, with nothing encrypted.
        if (plainData.length < LEN_OF_ENCRYPT) {
            return plainData;
        }
        // buildBlock passes the input length as maxLength. For example, 40 bytes become two
        // encrypted 16-byte chunks followed by 8 unchanged bytes.
        ByteBuffer buffer = ByteBuffer.allocate(maxLength);
        ByteBuffer wrappedBuffer = ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN);
        do {
            if (wrappedBuffer.position() + LEN_OF_ENCRYPT <= plainData.length) {
                byte[] slice = new byte[LEN_OF_ENCRYPT];
                wrappedBuffer.get(slice, 0, slice.length);
                buffer.put(AesCipher.encryptWithDefaultKey(slice, "AES/ECB/NoPadding"));
            } else {
                byte[] slice = new byte[plainData.length - wrappedBuffer.position()];
                wrappedBuffer.get(slice, 0, slice.length);
                buffer.put(slice);
            }
        } while (wrappedBuffer.position() < plainData.length);
        return buffer.array();
    }


    /**
     * The third argument is the block length limit and the second the frame size. Returns null for
     * an offset outside fileData or a limit that is not positive.
     */
    private OtaFileBlock buildBlock(int start, int frameSize, int blockSize) {
        OtaFileBlock block = null;
        if (start < 0 || start >= fileSize || blockSize <= 0) {
            return block;
        }
        // The last block may be shorter. With a fileSize of 1000 and a limit of 512, offset 12
        // gives 512 bytes and offset 524 gives 476.
        byte[] data = new byte[Math.min(blockSize, fileSize - start)];
        System.arraycopy(fileData, start, data, 0, data.length);

        byte[] buffer = encryptData(data, data.length);


        List<byte[]> frames = ByteUtils.splitFrames(buffer, frameSize);
        // The checksum covers the encrypted bytes, which are what the device receives.
        short crc32 = ChecksumUtil.crc16(buffer, buffer.length);
        block = new OtaFileBlock(frames, buffer.length);
        block.setCrc32(crc32);
        // A block shorter than the limit marks the end of the file. A file ending exactly on a
        // block boundary gives a null block next, which callers treat the same way.
        block.setFileEnd(buffer.length != blockSize);
        return block;
    }

    /**
     * Asks the protocol object to process its next GATT event; called once the upgrade-notify
     * command is acknowledged.
     */
    public void notifyNextTask() {
        printLogMessage(this.getGeneralLogInfo(mac, "notify next task from plugin.", LogType.Warning_Message, null, true));
        eventHandler.handleNextBluetoothGattEvent();
    }


    /**
     * Queues the bytes with the protocol object under the DFU service UUID, keeping only the
     * default or no-response write type. It then asks the protocol object to process its next GATT
     * event.
     */
    public void onResponse(byte[] value, UUID characteristicUUID, int writeType) {
        int type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType) {
            type = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }
        UUID serviceUUID = GattUuids.SERVICE_UUID_M6_DFU;
        eventHandler.addRsponsePacket(value, serviceUUID, characteristicUUID, type, 0, null);

        eventHandler.handleNextBluetoothGattEvent();
    }

    /**
     * As onResponse, but queued through addResponseBytes.
     */
    public void onResponseBytes(byte[] value, UUID characteristicUUID, int writeType) {
        int type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType) {
            type = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }
        UUID serviceUUID = GattUuids.SERVICE_UUID_M6_DFU;
        eventHandler.addResponseBytes(value, serviceUUID, characteristicUUID, type, 0, null);

        eventHandler.handleNextBluetoothGattEvent();
    }
}
