/*
 * Runs one file transfer at a time over the A5 protocol in both directions: pushing a local file
 * to the device in CRC-checked blocks, and receiving a file the device pushes by appending its
 * bytes to a local file. App requests enter through handleSyncRequest. Device frames enter through
 * handleDeviceMessage, which routes device-side commands 0x20–0x25 to handleDevFileCmd and
 * app-side commands 0x40–0x45 to handleAppFileCmd. Outgoing commands all go through sendSetting,
 * which arms a 15 second timeout for app-initiated commands; handled incoming commands cancel it.
 * The write callback and timeout task read and change this session's package-visible fields, and
 * completion, failure, cancellation and timeout are reported through onFileCompleted.
 */
package com.calrovia.plugin.ble.device.proto.sync;

import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.file.ATFileCancel;
import com.calrovia.plugin.ble.data.tracker.file.ATFileCmd;
import com.calrovia.plugin.ble.data.tracker.file.ATFileCompleted;
import com.calrovia.plugin.ble.data.tracker.file.ATFileConfirm;
import com.calrovia.plugin.ble.data.tracker.file.ATFileData;
import com.calrovia.plugin.ble.data.tracker.file.ATFileDetails;
import com.calrovia.plugin.ble.data.tracker.file.ATFileProgress;
import com.calrovia.plugin.ble.data.tracker.file.ATFileRespState;
import com.calrovia.plugin.ble.data.tracker.file.ATFileSummary;
import com.calrovia.plugin.ble.data.tracker.file.ATFileSyncSetting;
import com.calrovia.plugin.ble.device.logic.PushManager;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.GattCallbackAdapter;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.ProtoPacket;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5ProtoDecoder;
import com.calrovia.plugin.ble.device.proto.A5.parser.OtaFileBlock;
import com.calrovia.plugin.ble.device.proto.A5.parser.OtaFileReader;
import com.calrovia.plugin.ble.link.event.BaseLinkManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.FileUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

/**
 * 文件同步会话包装
 */
public class FileSyncSession extends BaseLinkManager {

    /**
     * Write confirmations counted for the frames of currentBlock. sendBlock resets it to 1, and
     * isAllBlocksWritten compares it with the block's frame count.
     */
    int writtenBlocks;
    /**
     * Summary of the transfer in progress. Its command decides whether progress and the end are
     * reported as an app push (msgKey callbacks) or as device data.
     */
    ATFileSummary fileSummary;
    String deviceId;
    /**
     * Idle before any request, Syncing during a transfer, then the final state set by
     * onFileCompleted. The timeout task acts only while this is Syncing.
     */
    ATFileRespState fileState;
    /**
     * Outgoing block currently being written. FileWriteCallback reads its size, CRC and offset for
     * the confirm.
     */
    OtaFileBlock currentBlock;
    /**
     * Set once the confirm for currentBlock is sent, so later write callbacks for the same block
     * do not send a second one.
     */
    boolean confirmSent;
    /**
     * Set by cancelSync and cleared only by a new AppPushFile request. While it is set,
     * FileWriteCallback ignores write events.
     */
    boolean cancelled;
    /**
     * Zero means no session, and isSyncing then reports false.
     */
    private int sessionId;
    private File currentFile;
    /**
     * Key of the app push request. It is passed with push progress and state, and is used to
     * remove the PushManager listener at the end.
     */
    private String msgKey;
    private A5SyncWorker syncWorker;
    private A5ProtoDecoder protoDecoder;
    /**
     * Last device packet handled, kept so that handleSyncRequest can answer a DevGotFile with that
     * packet's serial number.
     */
    private ProtoPacket pendingRequest;
    private ATFileDetails fileDetails;
    /**
     * Bytes received for the current incoming block, kept so their CRC can be checked when the
     * device sends its block confirm.
     */
    private ByteBuffer blockBuffer;
    private GattCallbackAdapter writeCallback = new FileWriteCallback(this);
    private Runnable timeoutTask = new FileSyncTimeoutTask(this);
    /**
     * Path taken from an app ATFileDetails request, passed to FileUtils.createEmptyFile when the
     * device later pushes a file.
     */
    private String filePath;
    /**
     * Reads the outgoing file: it gives the length, the whole-file CRC and the blocks split by the
     * negotiated MTU and frame count.
     */
    private OtaFileReader fileParser;

    /**
     * The session starts Idle with no message key and session id 0, so isSyncing is false until a
     * request arrives.
     */
    public FileSyncSession(A5SyncWorker syncWorker, String deviceId) {

        this.deviceId = deviceId;
        this.syncWorker = syncWorker;
        this.protoDecoder = new A5ProtoDecoder(deviceId, null);
        this.fileState = ATFileRespState.Idle;
        this.msgKey = null;
        this.sessionId = 0;
    }

    /**
     * Sets the cancelled flag first so write callbacks stop at once. Only an active session also
     * sends AppCancel to the device and reports CancelByApp locally. The timeout armed by that
     * send is cleared again inside onFileCompleted.
     */
    public void cancelSync() {
        String msg = "#FilSyncCancel.State=" + this.fileState + "; MsgKey=" + this.msgKey + "; SessionId=" + this.sessionId;
        this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.Warning_Message, null, true));
        this.cancelled = true;
        if (isSyncing()) {
            ATFileData fileData = new ATFileCancel(ATFileCmd.AppCancel);
            fileData.setSessionId(this.sessionId);
            ATFileSyncSetting syncSetting = new ATFileSyncSetting();
            syncSetting.setFileData(fileData);
            this.sendSetting(syncSetting, null);
            ATFileCompleted completed = new ATFileCompleted(ATFileCmd.AppCancel);
            completed.setState(ATFileRespState.CancelByApp);
            completed.setFileCmd(ATFileCmd.AppCancel);
            this.onFileCompleted(completed);
        }

    }

    public boolean isSyncing() {
        // Both checks are needed: the state can be Syncing while sessionId is still 0, and a
        // finished session keeps its id.
        return this.fileState == ATFileRespState.Syncing && this.sessionId > 0;
    }

    public String getCurrentFilePath() {
        if (fileParser != null && fileParser.getFile() != null) {
            return fileParser.getFile().getAbsolutePath();
        }
        // The literal "NULL" string is returned instead of null when no file is being read.
        return "NULL";
    }

    /**
     * 保存文件分块数据
     */
    public void saveFileData(byte[] bytes) {
        // Empty or null chunks are ignored. Otherwise a chunk goes into the block buffer, if one
        // exists, and is always appended to the file.
        if (bytes == null || bytes.length == 0) {
            return;
        }
        if (blockBuffer != null && bytes != null) {
            blockBuffer.put(bytes);
        }
        // A null result from appendBytes means the append failed. It is only logged, and the
        // transfer carries on.
        File appended = FileUtils.appendBytes(bytes, currentFile);
        if (appended == null) {
            String message = "#OnFileDataSave.Exception=" + currentFile;
            this.printLogMessage(getGeneralLogInfo(deviceId, message, LogType.File_Message, null, true));
        }
    }

    /**
     * Handle device message
     */
    public void handleDeviceMessage(ATDeviceData fileData, ProtoPacket pPacket) {
        String msg = "";
        if (fileData == null || !(fileData instanceof ATFileData)) {
            msg = "failed to handle file msg,undefined=" + fileData;
            this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.Warning_Message, null, true));
            return;
        }
        // Stored before validation of the command so that a later DevGotFile answer can reuse this
        // packet's serial number.
        pendingRequest = pPacket;
        ATFileData atFileData = (ATFileData) fileData;
        // Device-initiated commands. Any state other than Success ends the session with the state
        // the device sent.
        if ((atFileData.getCmd() >= 0x20) && (atFileData.getCmd() <= 0x25)) {
            if (atFileData.getState() != ATFileRespState.Success) {
                msg = "#DevFileSyncFailed.State=" + atFileData.getState();
                this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.Warning_Message, null, true));
                ATFileCompleted atFileCompleted = new ATFileCompleted();
                atFileCompleted.setState(atFileData.getState());
                atFileCompleted.setFileCmd(atFileData.getFileCmd());
                atFileCompleted.setCmd(atFileData.getCmd());
                this.onFileCompleted(atFileCompleted);
                return;
            }
            // The enum command is filled in from the raw byte before dispatch, because the
            // handlers and later echoes use it.
            atFileData.setFileCmd(ATFileCmd.getFileCmd(atFileData.getCmd()));
            this.handleDevFileCmd(atFileData, pPacket);
        } else if ((atFileData.getCmd() >= 0x40) && (atFileData.getCmd() <= 0x45)) {
            // Device replies to app commands. An AppCancel echo also ends the session, and it is
            // reported as CancelByApp whatever state it carries.
            if (atFileData.getState() != ATFileRespState.Success || atFileData.getCmd() == ATFileCmd.AppCancel.getValue()) {
                msg = "#AppFileSyncFailed.State=" + atFileData.getState();
                this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.Warning_Message, null, true));
                ATFileCompleted atFileCompleted = new ATFileCompleted();
                atFileCompleted.setState(atFileData.getState());
                atFileCompleted.setFileCmd(ATFileCmd.getFileCmd(atFileData.getCmd()));
                atFileCompleted.setCmd(atFileData.getCmd());
                if (atFileData.getCmd() == ATFileCmd.AppCancel.getValue()) {
                    atFileCompleted.setState(ATFileRespState.CancelByApp);
                }
                this.onFileCompleted(atFileCompleted);
                return;
            }
            atFileData.setFileCmd(ATFileCmd.getFileCmd(atFileData.getCmd()));
            this.handleAppFileCmd(atFileData, pPacket);
        } else {
            // The unknown command is only logged as two hex digits, for example 0x30 becomes "30".
            // Session state is not changed.
            msg = "#FileCommand.Undefined=" + String.format("%02x", atFileData.getCmd());
            this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.File_Message, null, true));
        }

    }

    /**
     * Handle File Sync Request
     */
    public void handleSyncRequest(ATFileSyncSetting syncSetting) {
        // A request without file data is reported at once as a ParameterError completion. Nothing
        // is sent to the device.
        if (syncSetting == null || syncSetting.getFileData() == null) {
            ATFileCompleted fileCompleted = new ATFileCompleted(ATFileCmd.AppCancel);
            fileCompleted.setState(ATFileRespState.ParameterError);
            fileCompleted.setFileCmd(ATFileCmd.AppCancel);
            String msg = "#FileSyncFailed.State=" + fileCompleted.getState();
            this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.File_Message, null, true));
            this.onFileCompleted(fileCompleted);
            return;
        }
        String msg = "#FileSync.Request=" + syncSetting.getFileData().toString();
        this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.File_Message, null, true));

        // The app's answer to a device DevGotFile request. On Success the app replies, then starts
        // pushing the requested file under the device's session id.
        if (syncSetting.getCmd() == ATFileCmd.DevGotFile.getValue()) {
            this.fileDetails = (ATFileDetails) syncSetting.getFileData();
            if (fileDetails.getState() == ATFileRespState.Success) {
                this.fileState = ATFileRespState.Syncing;
                this.fileSummary = new ATFileSummary(ATFileCmd.AppPushFile, fileDetails.getFilePath());
                this.fileParser = new OtaFileReader(fileSummary.getFilePath(), fileSummary.getFileData());
                // An empty or unreadable file is answered with NotFound, and no push starts. The
                // state was already set to Syncing above.
                if (fileParser.getLength() == 0) {
                    msg = "#FileSyncFailed.No Data=" + fileSummary.getFilePath();
                    this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.File_Message, null, true));
                    this.fileDetails.setState(ATFileRespState.NotFound);
                    syncSetting.setFileData(this.fileDetails);
                    this.sendSetting(syncSetting, pendingRequest);
                    return;
                }
                // The device's request is answered first, on its own packet. Then an AppPushFile
                // summary is built with the device's session id, the file size, offset 0 and the
                // file type.
                this.sendSetting(syncSetting, pendingRequest);
                this.fileSummary.setSessionId(fileDetails.getSessionId());
                this.fileSummary.setFileSize(this.fileParser.getLength());
                this.fileSummary.setFileOffset(0);
                this.fileSummary.setType(this.fileDetails.getType());
                this.sessionId = fileSummary.getSessionId();
                ATFileSyncSetting pushFileSetting = new ATFileSyncSetting();
                pushFileSetting.setFileData(fileSummary);
                // Fed back through handleSyncRequest so the push starts through the app push path
                // as a new, timed command.
                this.handleSyncRequest(pushFileSetting);
            } else {
                this.sendSetting(syncSetting, pendingRequest);
            }
        } else if (isAppFileCmd(syncSetting.getCmd())) {
            // Starting an app push clears any earlier cancel. It also fills in the size and CRC
            // from the reader, so the device can check the whole file.
            if (syncSetting.getCmd() == ATFileCmd.AppPushFile.getValue() && syncSetting.getFileData() instanceof ATFileSummary) {
                this.fileState = ATFileRespState.Syncing;
                this.cancelled = false;
                this.fileSummary = (ATFileSummary) syncSetting.getFileData();
                this.fileParser = new OtaFileReader(this.fileSummary.getFilePath(), this.fileSummary.getFileData());
                this.fileSummary.setFileSize(this.fileParser.getLength());
                this.fileSummary.setCrc(this.fileParser.getCrc());
                this.sessionId = fileSummary.getSessionId();
                msg = "#FileSummary.Name=" + this.fileSummary.getFileName() + "; type=" + this.fileSummary.getType() + "; size=" + this.fileSummary.getFileSize() + "; sessionId=" + this.sessionId;
                this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.File_Message, null, true));
                syncSetting.setFileData(fileSummary);
            } else if (syncSetting.getFileData() instanceof ATFileDetails) {
                this.fileState = ATFileRespState.Syncing;
                this.fileDetails = (ATFileDetails) syncSetting.getFileData();
                this.sessionId = fileDetails.getSessionId();
                this.filePath = fileDetails.getFilePath();
            }
            // The message key is kept for the progress and end callbacks. Sending with no packet
            // makes this a new command, which arms the timeout.
            this.msgKey = syncSetting.getMsgKey();
            this.sendSetting(syncSetting, null);
        } else {
            msg = "#FileSyncRequest.Undefined=" + syncSetting.getCmd();
            this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.File_Message, null, true));
        }
    }

    public GattCallbackAdapter getWriteCallback() {
        return writeCallback;
    }

    public static boolean isFileCmd(int cmd) {
        // Both ranges are inclusive: 0x23 and 0x45 match, 0x26 and 0x30 do not.
        if ((cmd >= 0x20) && (cmd <= 0x25)) {
            return true;
        }
        if ((cmd >= 0x40) && (cmd <= 0x45)) {
            return true;
        }

        return false;
    }

    public static boolean isAppFileCmd(int cmd) {
        return (cmd >= 0x40) && (cmd <= 0x45);
    }

    public static boolean isWriteFileCharacteristic(UUID cUUID) {
        if (cUUID == null) {
            return false;
        }
        return cUUID.equals(GattUuids.PEDOMETER_A5_WRITE_FILE_CHARACTERISTIC_UUID);
    }

    private void handleDevFileCmd(ATFileData atFileData, ProtoPacket pPacket) {
        ATFileSyncSetting syncSetting;
        String msg;
        ATFileCmd cmd = ATFileCmd.getFileCmd(atFileData.getCmd());
        // The device is pushing a file to the app. A local file is created for it, then the
        // summary is passed to the listener and echoed back as the acknowledgement.
        if (cmd == ATFileCmd.DevPushFile) //Device Push File
        {
            this.cancelTimeout();
            this.fileState = ATFileRespState.Syncing;
            this.fileSummary = (ATFileSummary) atFileData;
            // Only the last path component of the device's name is used, so the file is created
            // under filePath.
            String localName = toLocalFileName(this.fileSummary.getFileName());
            this.currentFile = localName != null ? FileUtils.createEmptyFile(syncWorker.getContext(), filePath, localName) : null;
            if (this.currentFile != null && this.currentFile.getAbsolutePath() != null) {
                byte[] bytes = FileUtils.readBytes(this.currentFile);
                int msgLength = bytes != null ? bytes.length : 0;
                // Capacity is twice one block: for example 15 frames × 244 bytes × 2 = 7320 bytes.
                int blackSize = this.fileSummary.getMaxFrames() * this.fileSummary.getMtu() * 2;
                msg = String.format("#onFileCreate:%s,blockSize=%d,fileSize=%d", this.currentFile.getAbsolutePath(), blackSize, msgLength);
                this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.File_Message, null, true));
                this.blockBuffer = ByteBuffer.allocate(blackSize).order(ByteOrder.LITTLE_ENDIAN);
            }
            this.syncWorker.callbackDeviceData(atFileData);
            syncSetting = new ATFileSyncSetting();
            syncSetting.setFileData(this.fileSummary);
            this.sendSetting(syncSetting, pPacket);
        } else if (cmd == ATFileCmd.DevSendFileConfirm) //Device Send Confirm
        {
            this.cancelTimeout();
            ATFileConfirm fileConfirm = (ATFileConfirm) atFileData;
            fileConfirm.setState(ATFileRespState.VerifyError);
            if (this.verifyBlockCrc(fileConfirm.getBlockCrc())) {
                fileConfirm.setState(ATFileRespState.Success);
            }
            // A fresh buffer is allocated for the next block whether or not the check passed.
            blockBuffer = ByteBuffer.allocate(this.fileSummary.getMaxFrames() * this.fileSummary.getMtu() * 2).order(ByteOrder.LITTLE_ENDIAN);
            // The echoed offset is moved past this block, for example 0 + 7320 = 7320. The same
            // value drives the progress report.
            fileConfirm.setFileOffset(fileConfirm.getFileOffset() + fileConfirm.getBlockSize());
            syncSetting = new ATFileSyncSetting();
            syncSetting.setFileData(fileConfirm);
            this.sendSetting(syncSetting, pPacket);
            this.reportProgress(fileConfirm.getFileOffset());
        } else if (cmd == ATFileCmd.DevSendFileCompleted)   //Device Send Completed
        {
            this.cancelTimeout();
            ATFileCompleted atFileCompleted = (ATFileCompleted) atFileData;
            atFileCompleted.filePath = this.getSavedFilePath();
            atFileCompleted.setState(ATFileRespState.VerifyError);
            if (this.verifyFileCrc(this.getSavedFilePath(), atFileCompleted.fileCrc)) {
                atFileCompleted.setState(ATFileRespState.Success);
            }
            syncSetting = new ATFileSyncSetting();
            syncSetting.setFileData(atFileCompleted);
            this.sendSetting(syncSetting, pPacket);
            this.onFileCompleted(atFileCompleted);
        } else if (cmd == ATFileCmd.DevCancel) //Device Cancel
        {
            this.cancelTimeout();
            syncSetting = new ATFileSyncSetting();
            syncSetting.setFileData(atFileData);
            this.sendSetting(syncSetting, pPacket);
            ATFileCompleted atFileCompleted = new ATFileCompleted(cmd);
            atFileCompleted.setState(ATFileRespState.Cancel);
            atFileCompleted.setFileCmd(atFileData.getFileCmd());
            msg = "#onFileCancel.State=" + atFileCompleted.getState();
            this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.File_Message, null, true));
            this.onFileCompleted(atFileCompleted);
        } else if (cmd == ATFileCmd.DevGotFile) {
            this.cancelTimeout();
            this.fileDetails = (ATFileDetails) atFileData;
            this.syncWorker.callbackDeviceData(atFileData);
        } else {
            msg = "undefined dev to app request command=" + cmd;
            this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.File_Message, null, true));
        }
    }

    /**
     * Handles the device's replies to app commands during a push; each reply that is handled leads
     * to the next block or to the end.
     */
    private void handleAppFileCmd(ATFileData atFileData, ProtoPacket pPacket) {
        ATFileCmd cmd = ATFileCmd.getFileCmd(atFileData.getCmd());
        if (cmd == ATFileCmd.AppPushFile) {
            this.cancelTimeout();
            ATFileSummary fileSummary = (ATFileSummary) atFileData;
            // The device may leave MTU and frame count unset. Values of 0 or less fall back to 244
            // bytes and 15 frames.
            int mtu = fileSummary.getMtu() > 0 ? fileSummary.getMtu() : 244;
            int maxFrames = fileSummary.getMaxFrames() > 0 ? fileSummary.getMaxFrames() : 15;
            // The negotiated values are written into the stored summary, not the reply object, and
            // the reader is set up before getBlockAt so blocks are split with them.
            this.fileSummary.setMtu(mtu);
            this.fileSummary.setMaxFrames(maxFrames);
            this.fileParser.setPacketSize(this.fileSummary.getMtu());
            this.fileParser.setBlockFrames(this.fileSummary.getMaxFrames());
            int fileOffset = fileSummary.getFileOffset();
            this.currentBlock = this.fileParser.getBlockAt(fileOffset);
            String msg = "#FileSummary.Mtu=" + this.fileSummary.getMtu() + "; maxFrames=" + this.fileSummary.getMaxFrames() + "; offset=" + fileOffset + "; blockSize=" + this.currentBlock.getSize();
            this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.Warning_Message, null, true));
            this.reportProgress(fileOffset);
            this.sendBlock(this.currentBlock);
        } else if (cmd == ATFileCmd.AppSendFileConfirm) {
            this.cancelTimeout();
            ATFileConfirm fileConfirm = (ATFileConfirm) atFileData;
            this.reportProgress(fileConfirm.getFileOffset());
            this.currentBlock = this.fileParser.getBlockAt(fileConfirm.getFileOffset());
            this.sendBlock(this.currentBlock);
        } else if (cmd == ATFileCmd.AppSendFileCompleted) {
            this.cancelTimeout();
            ATFileCompleted atFileCompleted = (ATFileCompleted) atFileData;
            this.onFileCompleted(atFileCompleted);
        }
    }

    /**
     * A null packet means an app-initiated command: it arms the timeout and uses serial "8000"
     * with the fixed command version. A reply reuses the device packet's serial and version
     * instead, and arms no timeout.
     */
    void sendSetting(ATFileSyncSetting syncSetting, ProtoPacket pPacket) {
        byte[] frame = null;
        if (pPacket == null) {
            this.startTimeout();
            frame = this.protoDecoder.encodePackage("8000", syncSetting.encodeCmdBytes(), BaseDeviceProtocol.MOMBO_PLUS_COMMAND_VERSION);
            this.syncWorker.writeCommandToDevice(frame, false, syncSetting.getCmd(), null);
        } else if (pPacket != null) {
            String sn = pPacket.getPacketSerialNumber();
            frame = this.protoDecoder.encodePackage(sn, syncSetting.encodeCmdBytes(), pPacket.getCommandVersion());
            this.syncWorker.writeCommandToDevice(frame, false, syncSetting.getCmd(), null);
        }
    }

    private void sendBlock(OtaFileBlock block) {
        // The reader marks a block past the end. Then, instead of data, AppSendFileCompleted is
        // sent with the total length and CRC, which the device checks.
        if (block != null && block.isBlockEnd()) {
            String msg = "#onFileSendCompleted." + block.toString();
            this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.File_Message, null, true));
            ATFileCompleted fileCompleted = new ATFileCompleted(ATFileCmd.AppSendFileCompleted);
            fileCompleted.fileSize = this.fileParser.getLength();
            fileCompleted.fileCrc = this.fileParser.getCrc();
            fileCompleted.setSessionId(this.fileSummary.getSessionId());
            ATFileSyncSetting syncSetting = new ATFileSyncSetting();
            syncSetting.setFileData(fileCompleted);
            this.sendSetting(syncSetting, null);
        } else {
            // Counters are reset before any frame is written, because FileWriteCallback counts the
            // writes of these frames.
            this.confirmSent = false;
            this.writtenBlocks = 1;
            for (byte[] packet : block.frames) {
                syncWorker.writeFileData(packet);
            }
        }
    }

    private boolean verifyBlockCrc(int blockCrc) {
        boolean validated = false;
        int realBlockCrc = 0;
        if (blockBuffer != null) {
            // The backing array has the full capacity, so only bytes up to the buffer position are
            // hashed.
            byte[] filterdBuffer = Arrays.copyOf(blockBuffer.array(), blockBuffer.position());
            // CRC32 is narrowed to int so it matches the device's signed 32-bit value. With no
            // buffer the check fails and the actual CRC is logged as 0.
            realBlockCrc = (int) ByteUtils.crc32(filterdBuffer);
            if (realBlockCrc == blockCrc) {
                validated = true;
            }
        }
        if (!validated) {
            String msg = "#onBlockValidityCheck.fails,expect=" + String.format("%X", blockCrc) + "; actual=" + String.format("%X", realBlockCrc);
            this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.File_Message, null, true));
        }
        return validated;
    }

    private boolean verifyFileCrc(String filePath, int crc) {
        boolean validate = false;
        int realCrc = 0;
        int fileSize = 0;
        String msg = "#";
        // A missing path, or a file that reads as empty, fails the check.
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            byte[] fileData = FileUtils.readBytes(file);
            if (fileData != null && fileData.length > 0) {
                realCrc = (int) ByteUtils.crc32(fileData);
                if (crc == realCrc) {
                    validate = true;
                }
                fileSize = fileData.length;
            }
        }
        if (!validate) {
            msg = "#onFileValidityCheck.fails,expect=" + String.format("%X", crc) + "; actual=" + String.format("%X", realCrc) + "; size=" + fileSize;
            this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.File_Message, null, true));
        }
        return validate;
    }

    private void reportProgress(int offset) {
        // Float division keeps the fraction before truncation, for example offset 7320 of 29280
        // bytes gives 25.
        int percent = (int) (offset / (this.fileSummary.getFileSize() * 1.0F) * 100);
        String msg = String.format("#onFileProgressUpdated=%d,cmd=%02X", percent, this.fileSummary.getCmd());
        this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.File_Message, null, true));
        // App pushes report through the msgKey progress callback. Device pushes are passed up as
        // an ATFileProgress data object.
        if (isAppFileCmd(this.fileSummary.getCmd())) {
            this.syncWorker.onFilePushProgressChanged(this.deviceId, this.msgKey, percent);
        } else {
            ATFileProgress progress = new ATFileProgress(ATFileCmd.Unknown);
            progress.setProgress(percent);
            this.syncWorker.callbackDeviceData(progress);
        }
    }

    void onFileCompleted(ATFileCompleted fileCompleted) {
        String fileName = "NULL";
        String fileType = "#";
        String fileCmd = "#";
        if (fileSummary != null) {
            fileName = fileSummary.getFileName();
            fileType = (fileSummary.getType() != null ? fileSummary.getType().toString() : "#");
            fileCmd = String.format("%02x", fileSummary.getCmd());
        }
        // Storing the final state stops the timeout task from acting and makes isSyncing false.
        fileState = fileCompleted.getState();
        String msg = "#onFileStateUpdated=" + fileCompleted.getState() + "; fileName=" + fileName + "; fileType=" + fileType + "; cmd=" + fileCmd;
        this.printLogMessage(getGeneralLogInfo(deviceId, msg, LogType.File_Message, null, true));
        // App pushes end as an upgrade success or failure with a mapped error code. Any other
        // transfer passes the completion object itself to the listener.
        if (this.fileSummary != null && isAppFileCmd(this.fileSummary.getCmd())) {
            this.cancelTimeout();
            LSUpgradeState upgradeState = LSUpgradeState.UpgradeFailure;
            if (fileCompleted.getState() == ATFileRespState.Success) {
                upgradeState = LSUpgradeState.UpgradeSuccess;
            }
            LSErrorCode errorCode = this.toErrorCode(fileCompleted.getState());
            // the end may start the next push of the device's queue, which takes over this.msgKey
            String endedKey = this.msgKey;
            this.syncWorker.onFilePushStateChanged(this.deviceId, endedKey, upgradeState.getValue(), errorCode.getCode());
            PushManager.getInstance().removeListener(endedKey);
        } else {
            this.cancelTimeout();
            this.syncWorker.callbackDeviceData(fileCompleted);
        }

    }

    /**
     * States with no case here, such as Timeout and CancelByApp, fall back to FileParameterError.
     */
    private LSErrorCode toErrorCode(ATFileRespState fileState) {
        if (ATFileRespState.Success == fileState) {
            return LSErrorCode.Success;
        }
        if (ATFileRespState.NotFound == fileState) {
            return LSErrorCode.FileNotFound;
        }
        if (ATFileRespState.Cancel == fileState) {
            return LSErrorCode.FileCancel;
        }
        if (ATFileRespState.SystemBusy == fileState) {
            return LSErrorCode.FileSystemBusy;
        }
        if (ATFileRespState.VerifyError == fileState) {
            return LSErrorCode.FileVerifyError;
        }
        if (ATFileRespState.FileException == fileState) {
            return LSErrorCode.FileException;
        }
        if (ATFileRespState.ParameterError == fileState) {
            return LSErrorCode.FileParameterError;
        }
        return LSErrorCode.FileParameterError;
    }

    /**
     * Keeps only the last path component, for example "logs/a.bin" becomes "a.bin". An empty name,
     * "." or ".." gives null, and then no local file is created.
     */
    private static String toLocalFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = new File(fileName).getName();
        if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
            return null;
        }
        return name;
    }

    private String getSavedFilePath() {
        if (this.currentFile != null) {
            return this.currentFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * There is nothing to compare without a summary, a block or its frames. Otherwise the count
     * must equal the block's frame count exactly.
     */
    final boolean isAllBlocksWritten() {
        if (fileSummary == null || currentBlock == null) {
            return false;
        }
        if (currentBlock.getFrames() == null) {
            return false;
        }
        return writtenBlocks == currentBlock.getFrames().size();
    }

    private void cancelTimeout() {

        // The handler may be absent; then no timeout was posted and nothing is removed.
        if (this.syncWorker.getWorkerHandler() != null) {
            this.syncWorker.getWorkerHandler().removeCallbacks(this.timeoutTask);
        }
    }

    private void startTimeout() {
        // Removing any pending run first means only one timeout is queued, and each send restarts
        // the full 15000 ms.
        this.cancelTimeout();
        if (this.syncWorker.getWorkerHandler() != null) {
            this.syncWorker.getWorkerHandler().postDelayed(this.timeoutTask, 15000);
        }

    }
}
