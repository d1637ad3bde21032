/*
 * Runs the A5 file-transfer exchange in both directions. When the device pushes a file to the app,
 * received bytes go both to a file on disk and to a per-block buffer, and each block is checked by
 * CRC32. When the app pushes a file to the device, the file is sent in blocks of frames, each
 * block followed by a confirm request. Protocol messages from the device enter through
 * handleFileMsg, which routes commands 0x20–0x25 to the request handler and 0x40–0x45 to the
 * response handler; app-side settings enter through handleFileSyncSetting. Every outgoing message
 * passes through sendFileRespSetting, and completion, cancel and timeout all end in
 * callbackFileUpdateState, which writes the shared currentState that isFileSyncing and the timeout
 * task read.
 */
package com.calrovia.plugin.ble.device.proto.A5;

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
import com.calrovia.plugin.ble.device.logic.LSPushController;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5OtaFile;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5OtaFileBlock;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5ProtoDecoder;
import com.calrovia.plugin.ble.device.proto.IProtoPacket;
import com.calrovia.plugin.ble.device.proto.IProtoServiceProfiles;
import com.calrovia.plugin.ble.device.proto.IProtoWorkerListener;
import com.calrovia.plugin.ble.link.gatt.IBGattPacket;
import com.calrovia.plugin.ble.link.log.ActionEvent;
import com.calrovia.plugin.ble.link.log.BaseDebugLogger;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.FileManagerUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

/**
 * A5设备的文件传输插件
 * 设备数据同步；APP与设备的升级推送文件的相关处理。
 */

public class A5FilePlugin extends BaseDebugLogger {

    private static final String TAG = A5FilePlugin.class.getSimpleName();
    private String mDeviceAddress;
    private A5ProtoDecoder mDecoder;
    private A5SyncWorker mProtoWorker;

    /**
     * Idle after construction, set to Syncing when a transfer starts, then overwritten with the
     * final state by callbackFileUpdateState; the timeout task only reports while it is still
     * Syncing.
     */
    private ATFileRespState currentState;
    /**
     * Last packet given to handleFileMsg; handleFileSyncSetting answers a DevGotFile request with
     * it so the reply carries that packet's serial number and command version.
     */
    private IProtoPacket currentPacket;
    /**
     * Set by cancelFileSyncing and cleared only when a new app push summary is accepted; while
     * set, both GATT listener callbacks return before doing any work.
     */
    private boolean isDownloadingCancel;
    /**
     * Makes sure only one AppSendFileConfirm is sent per block; sendFileBlock clears it when a new
     * block's frames are queued.
     */
    private boolean fileBlockConfirming;

    /**
     * Target file for a device-to-app transfer; null when the device-supplied name is rejected, in
     * which case getSavingFilePath returns null and the whole-file check fails.
     */
    private File savingFiles;
    private int fileSessionId;
    private String savePath;
    /**
     * Key of the app push request; used to report push progress and final state, and to remove the
     * push listener when the push ends.
     */
    private String msgKey;
    /**
     * Counts write callbacks on the file characteristic for the block being sent; sendFileBlock
     * starts it at 1.
     */
    private int frameIndex;

    /**
     * Holds the bytes of the block currently being received so its CRC can be checked; its
     * capacity is maxFrames * mtu * 2, and it is reallocated at DevPushFile and after every block
     * confirm.
     */
    private ByteBuffer fileBuffer;
    private ATFileSummary fileSummary;
    private ATFileDetails fileRequest;
    private A5OtaFile currentFile;
    /**
     * Block currently being sent to the device, produced by currentFile.segFileBlockWithOffset.
     */
    private A5OtaFileBlock block;


    public A5FilePlugin(A5SyncWorker worker, String macAddress) {
        this.mDeviceAddress = macAddress;
        this.mProtoWorker = worker;
        // The decoder frames every outgoing payload in sendFileRespSetting.
        this.mDecoder = new A5ProtoDecoder(macAddress, null);
        this.currentState = ATFileRespState.Idle;
        this.msgKey = null;
        this.fileSessionId = 0;
    }


    /**
     * The cancel flag is set even when nothing is syncing, so later write callbacks stop early in
     * every case.
     */
    public void cancelFileSyncing() {
        String logMsg = "#FilSyncCancel.State=" + currentState + "; MsgKey=" + msgKey + "; SessionId=" + fileSessionId;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));
        isDownloadingCancel = true;
        // Only an active transfer (Syncing with a positive session id) gets a cancel message and a
        // CancelByApp result; otherwise only the flag and the log change.
        if (isFileSyncing()) {
            ATFileCancel fileCancel = new ATFileCancel(ATFileCmd.AppCancel);
            fileCancel.setSessionId(fileSessionId);
            ATFileSyncSetting resp = new ATFileSyncSetting();
            resp.setFileData(fileCancel);
            // Sending with no packet arms the 15-second timeout, but callbackFileUpdateState right
            // after removes it again.
            sendFileRespSetting(resp, null);

            ATFileCompleted completed = new ATFileCompleted(ATFileCmd.AppCancel);
            completed.setState(ATFileRespState.CancelByApp);
            completed.setFileCmd(ATFileCmd.AppCancel);
            callbackFileUpdateState(completed);
        }
    }

    public boolean isFileSyncing() {
        return currentState == ATFileRespState.Syncing && fileSessionId > 0;
    }
    public String getSyncingFile() {
        // Returns the text "NULL", not a null reference, when no outgoing file is loaded.
        if (currentFile != null && currentFile.getUpgradFile() != null) {
            return currentFile.getUpgradFile().getAbsolutePath();
        }
        return "NULL";
    }
    /**
     * Appends one received chunk both to the block buffer used for the CRC check and to the file
     * on disk; empty or null input is ignored.
     */
    public void saveFileData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        if (fileBuffer != null && data != null) {
            // ByteBuffer.put throws BufferOverflowException if a block carries more bytes than the
            // maxFrames * mtu * 2 capacity.
            fileBuffer.put(data);
        }
        // A null result from the save is only logged; the transfer carries on and the mismatch
        // shows up later in the whole-file CRC check.
        File saveFile = FileManagerUtils.saveBytes(data, savingFiles);
        if (saveFile == null) {
            String log = "#OnFileDataSave.Exception=" + savingFiles;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.File_Message, null, true));
        }
    }

    /**
     * 处理APP或设备发送的文件同步消息
     *
     * @param obj    the model
     * @param packet receive packet
     */
    public void handleFileMsg(final ATDeviceData obj, IProtoPacket packet) {
        String logStr = "";
        if (obj == null || !(obj instanceof ATFileData)) {
            logStr = "failed to handle file msg,undefined=" + obj;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.Warning_Message, null, true));
            return;
        }
        // Stored before dispatch so a later handleFileSyncSetting reply for DevGotFile can reuse
        // this packet's serial number.
        this.currentPacket = packet;
        ATFileData data = (ATFileData) obj;
        // Device-initiated requests; a non-success state from the device ends the transfer at once
        // with that state and no reply is sent.
        if (data.getCmd() >= 0x20 && data.getCmd() <= 0x25) {
            //DevToAppRequest
            if (data.getState() != ATFileRespState.Success) {
                logStr = "#DevFileSyncFailed.State=" + data.getState();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.Warning_Message, null, true));

                ATFileCompleted completed = new ATFileCompleted();
                completed.setState(data.getState());
                completed.setFileCmd(data.getFileCmd());
                completed.setCmd(data.getCmd());
                callbackFileUpdateState(completed);
                return;
            }
            // The file command is resolved from the raw command byte before dispatch, because the
            // handlers and the final callbacks read it.
            data.setFileCmd(ATFileCmd.getFileCmd(data.getCmd()));
            handleDevToAppRequest(data, packet);

        } else if (data.getCmd() >= 0x40 && data.getCmd() <= 0x45) {
            //AppToDevResponse
            if (data.getState() != ATFileRespState.Success || data.getCmd() == ATFileCmd.AppCancel.getValue()) {
                logStr = "#AppFileSyncFailed.State=" + data.getState();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.Warning_Message, null, true));

                ATFileCompleted completed = new ATFileCompleted();
                completed.setState(data.getState());
                completed.setFileCmd(ATFileCmd.getFileCmd(data.getCmd()));
                completed.setCmd(data.getCmd());
                if (data.getCmd() == ATFileCmd.AppCancel.getValue()) {
                    completed.setState(ATFileRespState.CancelByApp);
                }
                callbackFileUpdateState(completed);
                return;
            }
            data.setFileCmd(ATFileCmd.getFileCmd(data.getCmd()));
            handleDevToAppResponse(data, packet);

        } else {
            logStr = "#FileCommand.Undefined=" + String.format("%02x", data.getCmd());
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.File_Message, null, true));
        }
    }


    /**
     * 处理文件同步的设置请求
     *
     * @param fileSyncSetting
     */
    public void handleFileSyncSetting(ATFileSyncSetting fileSyncSetting) {
        String logStr = null;
        // A missing setting or payload is reported as ParameterError under AppCancel, without
        // sending anything to the device.
        if (fileSyncSetting == null || fileSyncSetting.getFileData() == null) {
            ATFileCompleted completed = new ATFileCompleted(ATFileCmd.AppCancel);
            completed.setState(ATFileRespState.ParameterError);
            completed.setFileCmd(ATFileCmd.AppCancel);
            logStr = "#FileSyncFailed.State=" + completed.getState();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.File_Message, null, true));
            callbackFileUpdateState(completed);
            return;
        }
        logStr = "#FileSync.Request=" + fileSyncSetting.getFileData().toString();
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.File_Message, null, true));


        // The app's answer to a device's DevGotFile request: the named file is loaded, and if it
        // has data the device then receives it through the same path as an app push.
        if (fileSyncSetting.getCmd() == ATFileCmd.DevGotFile.getValue()) {
            fileRequest = (ATFileDetails) fileSyncSetting.getFileData();
            if (fileRequest.getState() == ATFileRespState.Success) {
                currentState = ATFileRespState.Syncing;
                fileSummary = new ATFileSummary(ATFileCmd.AppPushFile, fileRequest.getFilePath());
                currentFile = new A5OtaFile(fileSummary.getFilePath(), fileSummary.getFileData());
                // An empty or unreadable file is answered with NotFound and the method returns
                // before a session id or summary is set up.
                if (currentFile.getFileSize() == 0) {
                    logStr = "#FileSyncFailed.No Data=" + fileSummary.getFilePath();
                    printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.File_Message, null, true));
                    fileRequest.setState(ATFileRespState.NotFound);
                    fileSyncSetting.setFileData(fileRequest);
                    sendFileRespSetting(fileSyncSetting, currentPacket);
                    return;
                }
                // The accepted request is answered first, then a summary for offset 0 is built
                // from it and fed back into this method, where the app-request branch sends it to
                // the device.
                sendFileRespSetting(fileSyncSetting, currentPacket);
                fileSummary.setSessionId(fileRequest.getSessionId());
                fileSummary.setFileSize(currentFile.getFileSize());
                fileSummary.setFileOffset(0);
                fileSummary.setType(fileRequest.getType());
                fileSessionId = fileSummary.getSessionId();

                ATFileSyncSetting summarySetting = new ATFileSyncSetting();
                summarySetting.setFileData(fileSummary);
                handleFileSyncSetting(summarySetting);
            } else {
                // A non-success request from the app side is passed on to the device unchanged, as
                // a reply to the stored packet.
                sendFileRespSetting(fileSyncSetting, currentPacket);
            }

        } else if (isAppRequest(fileSyncSetting.getCmd())) {
            // Starting an app push: size and CRC32 come from the loaded file, not from the caller,
            // and the cancel flag is cleared so write callbacks work again.
            if (fileSyncSetting.getCmd() == ATFileCmd.AppPushFile.getValue()
                    && fileSyncSetting.getFileData() instanceof ATFileSummary) {
                currentState = ATFileRespState.Syncing;
                isDownloadingCancel = false;
                fileSummary = (ATFileSummary) fileSyncSetting.getFileData();
                currentFile = new A5OtaFile(fileSummary.getFilePath(), fileSummary.getFileData());
                fileSummary.setFileSize(currentFile.getFileSize());
                fileSummary.setCrc(currentFile.getCrc32());
                fileSessionId = fileSummary.getSessionId();
                logStr = "#FileSummary.Name=" + fileSummary.getFileName() + "; type=" + fileSummary.getType() + "; size=" + fileSummary.getFileSize() + "; sessionId=" + fileSessionId;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.File_Message, null, true));
                fileSyncSetting.setFileData(fileSummary);
            } else if (fileSyncSetting.getFileData() instanceof ATFileDetails) {
                currentState = ATFileRespState.Syncing;
                fileRequest = (ATFileDetails) fileSyncSetting.getFileData();
                fileSessionId = fileRequest.getSessionId();
                savePath = fileRequest.getFilePath();
            }

            msgKey = fileSyncSetting.getMsgKey();
            // Sent with no packet, so it uses the fixed serial number and arms the 15-second
            // timeout.
            sendFileRespSetting(fileSyncSetting, null);

        } else {
            logStr = "#FileSyncRequest.Undefined=" + fileSyncSetting.getCmd();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.File_Message, null, true));
        }
    }


    /**
     * 获取设备与APP通讯工作者的监听
     */
    public IProtoWorkerListener getProtoWorkerListener() {
        // The worker must route GATT write and change events here for block confirms to be
        // triggered.
        return mProtoWorkerListener;
    }


    /**
     * 设备与APP通讯工作者的监听
     */
    private IProtoWorkerListener mProtoWorkerListener = new IProtoWorkerListener() {
        // Called after each completed write; it decides when every frame of the current block has
        // gone out and the device must be asked to confirm it.
        @Override
        public void onCharacteristicWrite(UUID serviceUUID, UUID charaUUID, byte[] value, IBGattPacket packet) {
            if (serviceUUID == null || charaUUID == null || packet == null) {
                return;
            }
            if (isDownloadingCancel) {
                String logMsg = "#FileSync.OnCharacteristicWriteTask=Canceled";
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.File_Message, null, true));
                return;
            }
            // Example with a 3-frame block: sendFileBlock sets frameIndex to 1, the first two
            // file-characteristic callbacks raise it to 3, and the third callback sends the
            // confirm; further callbacks for that block only count, because fileBlockConfirming is
            // set.
            if (fileBlockConfirming == false && isFileBlockSendCompleted()) {
                // all frames of the block written, ask the device to confirm it
                fileBlockConfirming = true;
                ATFileConfirm confirm = new ATFileConfirm(ATFileCmd.AppSendFileConfirm);
                confirm.setBlockSize(block.getSize());
                confirm.setBlockCrc(block.getCrc32());
                // Session id and block offset tell the device which block the size and CRC belong
                // to.
                confirm.setSessionId(fileSummary.getSessionId());
                confirm.setFileOffset(block.getBlockOffset());
                ATFileSyncSetting resp = new ATFileSyncSetting();
                resp.setFileData(confirm);
                sendFileRespSetting(resp, null);

            } else {
                // Only writes on the file characteristic count as frames; command writes, such as
                // the confirm itself, leave the counter unchanged.
                if (charaUUID.equals(IProtoServiceProfiles.PEDOMETER_A5_WRITE_FILE_CHARACTERISTIC_UUID)) {
                    frameIndex++;
                }
            }
        }

        @Override
        public void onCharacteristicChange(UUID serviceUUID, UUID charaUUID, byte[] result) {
            if (serviceUUID == null || charaUUID == null || result == null) {
                return;
            }
            // Incoming notifications need no handling here beyond the cancel log; file messages
            // reach this class through handleFileMsg.
            if (isDownloadingCancel) {
                String logMsg = "onCharacteristicChange.Task canceled";
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));
                return;
            }
            //Nothing todo
        }
    };

    /**
     * 判断文件同步的命令
     */
    public static boolean isFileProtocolMsg(int packetCmd) {
        // DevToAppRequest 0x20~0x25 AppToDevResponse 0x40~0x45
        if ((packetCmd >= 0x20 && packetCmd <= 0x25) || (packetCmd >= 0x40 && packetCmd <= 0x45)) {
            return true;
        }
        return false;
    }

    /**
     * APP推送文件的请求
     */
    public static boolean isAppRequest(int packetCmd) {
        // 0x40~0x45
        if (packetCmd >= 0x40 && packetCmd <= 0x45) {
            return true;
        }
        return false;
    }
    /**
     * Identifies writes on the characteristic that carries raw file frames.
     */
    public static boolean isFileData(UUID charaUUID) {
        if (charaUUID == null) {
            return false;
        }
        return charaUUID.equals(IProtoServiceProfiles.PEDOMETER_A5_WRITE_FILE_CHARACTERISTIC_UUID);
    }

    /**
     * 设备发送给APP的文件同步请求
     */
    private void handleDevToAppRequest(final ATFileData data, final IProtoPacket packet) {
        String log = null;
        // Each known command first removes any pending timeout, since a device message shows the
        // link is still alive.
        ATFileCmd cmd = ATFileCmd.getFileCmd(data.getCmd());
        if (cmd == ATFileCmd.DevPushFile) {
            //设备发送文件给APP，先发送文件相关信息
            cancelFileSyncTimeout();
            currentState = ATFileRespState.Syncing;
            fileSummary = (ATFileSummary) data;
            String fileName = fileSummary.getFileName();
            // Only a name without '/', '\\' or NUL, and not "." or "..", is used to create the
            // target file under savePath.
            if (isPlainFileName(fileName)) {
                savingFiles = FileManagerUtils.createFile(mProtoWorker.getContext(), savePath, fileName);
            } else {
                savingFiles = null;
                log = "#onFileCreate.InvalidName=" + fileName;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
            }
            int fileSize = 0;
            if (savingFiles != null && savingFiles.getAbsolutePath() != null) {
                // The existing file length is read only for the log line.
                byte[] fileBytes = FileManagerUtils.readData(savingFiles);
                fileSize = fileBytes != null ? fileBytes.length : 0;
                // Example: 15 frames with an MTU of 244 gives a 7320-byte buffer for one block.
                int blockSize = fileSummary.getMaxFrames() * fileSummary.getMtu() * 2;
                log = String.format("#onFileCreate:%s,blockSize=%d,fileSize=%d", savingFiles.getAbsolutePath(), blockSize, fileSize);
                printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.File_Message, null, true));
                fileBuffer = ByteBuffer.allocate(blockSize).order(ByteOrder.LITTLE_ENDIAN);
            }

            // The summary is handed to the app before it is echoed back to the device as a reply
            // to the received packet.
            mProtoWorker.callbackDeviceData(data);
            ATFileSyncSetting resp = new ATFileSyncSetting();
            resp.setFileData(fileSummary);
            sendFileRespSetting(resp, packet);

        } else if (cmd == ATFileCmd.DevSendFileConfirm) {
            //设备发送文件块的确认，校验收到的block crc，回应下一个offset并提示当前进度
            cancelFileSyncTimeout();
            ATFileConfirm confirm = (ATFileConfirm) data;
            // Starts as VerifyError and becomes Success only when the CRC32 of the buffered block
            // matches the device's value.
            confirm.setState(ATFileRespState.VerifyError);
            if (checkValidityWithBlock(confirm.getBlockCrc())) {
                confirm.setState(ATFileRespState.Success);
            }
            int blockSize = fileSummary.getMaxFrames() * fileSummary.getMtu() * 2;
            // The buffer is replaced whatever the check result, so each block's CRC covers only
            // that block's bytes.
            fileBuffer = ByteBuffer.allocate(blockSize).order(ByteOrder.LITTLE_ENDIAN);
            // The reply names the next offset: a confirm at offset 0 for a 7320-byte block answers
            // 7320, which is also the value reported as progress.
            confirm.setFileOffset(confirm.getFileOffset() + confirm.getBlockSize());
            ATFileSyncSetting resp = new ATFileSyncSetting();
            resp.setFileData(confirm);
            sendFileRespSetting(resp, packet);
            callbackFileProgress(confirm.getFileOffset());

        } else if (cmd == ATFileCmd.DevSendFileCompleted) {
            //设备完成发送文件，校验整个文件并回调结果
            cancelFileSyncTimeout();
            ATFileCompleted completed = (ATFileCompleted) data;
            // The whole saved file is read back and its CRC32 compared; a null path, as after a
            // rejected name, gives VerifyError.
            completed.filePath = getSavingFilePath();
            completed.setState(ATFileRespState.VerifyError);
            if (checkValidityWithFile(getSavingFilePath(), completed.fileCrc)) {
                completed.setState(ATFileRespState.Success);
            }
            ATFileSyncSetting resp = new ATFileSyncSetting();
            resp.setFileData(completed);
            sendFileRespSetting(resp, packet);
            callbackFileUpdateState(completed);

        } else if (cmd == ATFileCmd.DevCancel) {
            //设备取消文件同步
            cancelFileSyncTimeout();
            // The device's cancel is echoed back before the app is told the transfer ended with
            // Cancel.
            ATFileSyncSetting resp = new ATFileSyncSetting();
            resp.setFileData(data);
            sendFileRespSetting(resp, packet);

            ATFileCompleted completed = new ATFileCompleted(cmd);
            completed.setState(ATFileRespState.Cancel);
            completed.setFileCmd(data.getFileCmd());
            log = "#onFileCancel.State=" + completed.getState();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.File_Message, null, true));
            callbackFileUpdateState(completed);

        } else if (cmd == ATFileCmd.DevGotFile) {
            //设备请求获取文件
            cancelFileSyncTimeout();
            // No reply is sent here; the app answers later through handleFileSyncSetting with the
            // DevGotFile command.
            fileRequest = (ATFileDetails) data;
            mProtoWorker.callbackDeviceData(data);

        } else {
            log = "undefined dev to app request command=" + cmd;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.File_Message, null, true));
        }
    }

    /**
     * 设备回应APP发送的文件同步请求
     */
    private void handleDevToAppResponse(final ATFileData data, final IProtoPacket packet) {
        String log = null;
        ATFileCmd cmd = ATFileCmd.getFileCmd(data.getCmd());
        // The device's reply decides the frame layout; an MTU or frame count of zero or less falls
        // back to 244 and 15.
        if (cmd == ATFileCmd.AppPushFile) {
            //APP推送文件给设备，按设备返回的mtu和帧数分块发送
            cancelFileSyncTimeout();
            ATFileSummary summary = (ATFileSummary) data;
            int mtu = summary.getMtu() > 0 ? summary.getMtu() : 244;
            int frameNum = summary.getMaxFrames() > 0 ? summary.getMaxFrames() : 15;
            fileSummary.setMtu(mtu);
            fileSummary.setMaxFrames(frameNum);
            currentFile.setMtu(fileSummary.getMtu());
            currentFile.setMaxFrames(fileSummary.getMaxFrames());
            // The first block starts at the offset the device names, which is not necessarily 0.
            int offset = summary.getFileOffset();
            block = currentFile.segFileBlockWithOffset(offset);
            log = "#FileSummary.Mtu=" + fileSummary.getMtu() + "; maxFrames=" + fileSummary.getMaxFrames() + "; offset=" + offset + "; blockSize=" + block.getSize();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
            callbackFileProgress(offset);
            sendFileBlock(block);

        } else if (cmd == ATFileCmd.AppSendFileConfirm) {
            //设备确认文件块之后，提示当前进度，并发送设备指定offset的block
            cancelFileSyncTimeout();
            ATFileConfirm confirm = (ATFileConfirm) data;
            callbackFileProgress(confirm.getFileOffset());

            // The device's confirm carries the offset of the block it wants next; once that offset
            // reaches the end, sendFileBlock sends the completion message instead of frames.
            block = currentFile.segFileBlockWithOffset(confirm.getFileOffset());
            sendFileBlock(block);
        } else if (cmd == ATFileCmd.AppSendFileCompleted) {
            //APP结束文件发送
            cancelFileSyncTimeout();
            // Other commands in the 0x40–0x45 range that reach here are ignored without a log.
            ATFileCompleted completed = (ATFileCompleted) data;
            callbackFileUpdateState(completed);
        }
    }

    /**
     * 发送文件同步的响应包，
     *
     * @param resp   需要发送的内容
     * @param packet 收到的消息包
     */
    private void sendFileRespSetting(ATFileSyncSetting resp, IProtoPacket packet) {
        // With no packet the message is app-initiated: it gets the fixed serial "8000" and version
        // "AA01" and arms the 15-second timeout; a reply to a received packet echoes that packet's
        // serial and version and arms no timeout.
        if (packet == null) {
            initFileSyncTimeout();
            String serialNumber = "8000";
            String cmdVersion = "AA01";
            byte[] respBytes = mDecoder.encodePackage(serialNumber, resp.encodeCmdBytes(), cmdVersion);
            mProtoWorker.writeCommandToDevice(respBytes, false, resp.getCmd(), null);
        } else if (packet != null) {
            String serialNumber = packet.getPacketSerialNumber();
            byte[] respBytes = mDecoder.encodePackage(serialNumber, resp.encodeCmdBytes(), packet.getCommandVersion());
            mProtoWorker.writeCommandToDevice(respBytes, false, resp.getCmd(), null);
        }
    }


    private void sendFileBlock(A5OtaFileBlock block) {
        // A block marked as the end sends AppSendFileCompleted with the whole file's size and
        // CRC32 instead of frames.
        if (block != null && block.isBlockEnd()) {
            String log = "#onFileSendCompleted." + block.toString();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.File_Message, null, true));
            ATFileCompleted completed = new ATFileCompleted(ATFileCmd.AppSendFileCompleted);
            completed.fileSize = currentFile.getFileSize();
            completed.fileCrc = currentFile.getCrc32();
            completed.setSessionId(fileSummary.getSessionId());
            ATFileSyncSetting resp = new ATFileSyncSetting();
            resp.setFileData(completed);
            sendFileRespSetting(resp, null);

            return;
        }
        // Resetting both fields before queuing frames lets the write listener count this block
        // from the start and send a fresh confirm.
        fileBlockConfirming = false;
        frameIndex = 1;
        for (byte[] item : block.frames) {
            mProtoWorker.writeFileData(item);
        }
    }

    private boolean checkValidityWithBlock(int expect) {
        boolean isValid = false;
        byte[] block = null;
        int checkCrc = 0;
        if (fileBuffer != null) {
            // Only the bytes written so far (up to the buffer position) are checked, not the whole
            // capacity.
            block = Arrays.copyOf(fileBuffer.array(), fileBuffer.position());
            // The CRC32 value is cast to int so it compares with the signed int from the device; a
            // value of 0xFFFFFFFF becomes -1 on both sides.
            checkCrc = (int) ByteUtils.crc32(block);
            if (checkCrc == expect) {
                isValid = true;
            }
        }
        // Without a buffer the check fails and the log shows an actual CRC of 0.
        if (!isValid) {
            String log = "#onBlockValidityCheck.fails,expect=" + String.format("%X", expect) + "; actual=" + String.format("%X", checkCrc);
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.File_Message, null, true));
        }
        return isValid;
    }

    /**
     * 判断文件是否完整接收
     *
     * @param filePath 存储地址
     * @param expectCrc 文件的校验码
     * @return true 文件完整，false 文件与预期的CRC不同。
     */
    private boolean checkValidityWithFile(String filePath, int expectCrc) {
        boolean isValid = false;
        int checkCrc = 0;
        int fileSize = 0;
        String fileStr = "#";
        if (filePath != null && filePath.length() > 0) {
            byte[] fileData = FileManagerUtils.readData(new File(filePath));
            // A missing or empty file is always reported invalid, whatever CRC is expected.
            if (fileData != null && fileData.length > 0) {
                checkCrc = (int) ByteUtils.crc32(fileData);
                if (expectCrc == checkCrc) {
                    isValid = true;
                }
                fileSize = fileData.length;
            }
        }
        if (!isValid) {
            String log = "#onFileValidityCheck.fails,expect=" + String.format("%X", expectCrc) + "; actual=" + String.format("%X", checkCrc) + "; size=" + fileSize;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.File_Message, null, true));
        }
        return isValid;
    }

    private void callbackFileProgress(int offset) {
        // Progress is a whole percentage, truncated: offset 3660 of a 10000-byte file gives 36; a
        // file size of 0 makes the float division yield NaN at offset 0, cast to 0, and Infinity
        // otherwise, cast to Integer.MAX_VALUE.
        int value = (int) ((offset / (fileSummary.getFileSize() * 1.0f)) * 100);
        String log = String.format("#onFileProgressUpdated=%d,cmd=%02X", value, fileSummary.getCmd());
        printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.File_Message, null, true));
        // App pushes report progress under msgKey; device-to-app transfers send an ATFileProgress
        // as device data.
        if (isAppRequest(fileSummary.getCmd())) {
            mProtoWorker.onFilePushProgressChanged(mDeviceAddress, msgKey, value);
        } else {
            ATFileProgress progressMsg = new ATFileProgress(ATFileCmd.Unknown);
            progressMsg.setProgress(value);
            mProtoWorker.callbackDeviceData(progressMsg);
        }
    }

    private void callbackFileUpdateState(ATFileCompleted completed) {
        String fileName = "NULL";
        String fileType = "#";
        String fileCmd = "#";
        if (fileSummary != null) {
            fileName = fileSummary.getFileName();
            fileType = fileSummary.getType() != null ? fileSummary.getType().toString() : "#";
            fileCmd = String.format("%02x", fileSummary.getCmd());
        }
        // Setting the final state leaves Syncing, so isFileSyncing turns false and the timeout
        // task no longer reports.
        currentState = completed.getState();
        String log = "#onFileStateUpdated=" + completed.getState() + "; fileName=" + fileName + "; fileType=" + fileType + "; cmd=" + fileCmd;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.File_Message, null, true));
        // App pushes are reported as upgrade success or failure with an error code, and their push
        // listener is removed by msgKey; every other result goes to the app as device data.
        if (fileSummary != null && isAppRequest(fileSummary.getCmd())) {
            //升级进度完毕的处理
            cancelFileSyncTimeout();
            LSUpgradeState state = LSUpgradeState.UpgradeFailure;
            if (completed.getState() == ATFileRespState.Success) {
                state = LSUpgradeState.UpgradeSuccess;
            }
            LSErrorCode error = toErrorCode(completed.getState());
            mProtoWorker.onFilePushStateChanged(mDeviceAddress, msgKey, state.getValue(), error.getCode());
            LSPushController.getInstance().removePushListener(msgKey);
        } else {
            cancelFileSyncTimeout();
            mProtoWorker.callbackDeviceData(completed);
        }
    }

    /**
     * Maps a final file state to the error code sent with the push state; any state not listed,
     * Success included, falls through to FileParameterError.
     */
    private LSErrorCode toErrorCode(ATFileRespState respState) {
        if (ATFileRespState.NotFound == respState) {
            return LSErrorCode.FileNotFound;
        } else if (ATFileRespState.Cancel == respState) {
            return LSErrorCode.FileCancel;
        } else if (ATFileRespState.SystemBusy == respState) {
            return LSErrorCode.FileSystemBusy;
        } else if (ATFileRespState.VerifyError == respState) {
            return LSErrorCode.FileVerifyError;
        } else if (ATFileRespState.FileException == respState) {
            return LSErrorCode.FileException;
        } else if (ATFileRespState.ParameterError == respState) {
            return LSErrorCode.FileParameterError;
        }
        return LSErrorCode.FileParameterError;
    }

    private static boolean isPlainFileName(String name) {
        // A null name is accepted here, and the file creation call decides what to do with it.
        if (name == null) {
            return true;
        }
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
            return false;
        }
        return !".".equals(name) && !"..".equals(name);
    }

    private String getSavingFilePath() {
        if (savingFiles != null) {
            return savingFiles.getAbsolutePath();
        }

        return null;
    }

    /**
     * True only when the count of written frames equals the frame count of the current block; with
     * no summary, no block or no frame list it is false.
     */
    private boolean isFileBlockSendCompleted() {
        if (fileSummary == null || block == null) {
            return false;
        }
        if (block.getFrames() == null) {
            return false;
        }
        if (frameIndex == block.getFrames().size()) {
            return true;
        }
        return false;
    }

    //文件同步超时的处理
    private Runnable fileSyncTimeoutRunnable = new Runnable() {
        // Fires 15 seconds after the last app-initiated send unless a device message or a final
        // result cancels it first.
        @Override
        public void run() {
            String sessionId = (fileSummary != null) ? String.format("%02X", fileSummary.getSessionId()) : "#";
            String log = "#onFileSyncTimeout.State=" + currentState + "; sessionId=" + sessionId;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.File_Message, null, true));
            // Only a transfer still in Syncing is ended, reported as Timeout under AppCancel.
            if (currentState == ATFileRespState.Syncing) {
                ATFileCompleted completed = new ATFileCompleted(ATFileCmd.AppCancel);
                completed.setState(ATFileRespState.Timeout);
                completed.setFileCmd(ATFileCmd.AppCancel);
                callbackFileUpdateState(completed);
            }
        }
    };
    //取消超时的数据
    private void cancelFileSyncTimeout() {
        // Without a worker handler no timeout is ever posted, so there is nothing to remove.
        if (mProtoWorker.getWorkerHandler() != null) {
            mProtoWorker.getWorkerHandler().removeCallbacks(fileSyncTimeoutRunnable);
        }
    }

    //文件同步的超时机制
    private void initFileSyncTimeout() {
        // Removing the pending task first keeps at most one timeout queued, so each new send
        // restarts the 15-second window.
        cancelFileSyncTimeout();
        if (mProtoWorker.getWorkerHandler() != null) {
            mProtoWorker.getWorkerHandler().postDelayed(fileSyncTimeoutRunnable, 15 * 1000);
        }
    }

}
