/*
 * Runs a firmware upgrade over BLE as a fixed chain of steps. The constructor splits the upgrade
 * binary into an AES-encrypted 12-byte header and a content buffer. Each step's bytes are queued
 * through the shared IProtoWorker. The flow advances from two inputs that reach the inner
 * listener: write acknowledgements, handled by handleWriteResponseEvent, and DFU notifications,
 * handled by parseDfuDataPackage. Content goes out in encrypted blocks of the device's buffer
 * size, cut into frames, with a confirm command carrying length and CRC. For the confirm, verify
 * and complete steps, currentWorkingflow and isResponseForNext decide which of the acknowledgement
 * and the device answer, whichever arrives second, sends the next step.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5OtaFileBlock;
import com.calrovia.plugin.ble.device.proto.IProtoAction;
import com.calrovia.plugin.ble.device.proto.IProtoMessage;
import com.calrovia.plugin.ble.device.proto.IProtoServiceProfiles;
import com.calrovia.plugin.ble.device.proto.IProtoWorker;
import com.calrovia.plugin.ble.device.proto.IProtoWorkerListener;
import com.calrovia.plugin.ble.device.proto.hw.AES;
import com.calrovia.plugin.ble.link.gatt.IBGattPacket;
import com.calrovia.plugin.ble.link.log.ActionEvent;
import com.calrovia.plugin.ble.link.log.BaseDebugLogger;
import com.calrovia.plugin.ble.link.log.BleDebugLogger;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.CRCUtils;
import com.calrovia.plugin.ble.utils.DataParseUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Meant for one upgrade run: build it with the worker and the file items, have the worker deliver
 * GATT callbacks to the listener from getProtoWorkerListener, then call startDownloading once.
 */
@SuppressLint("InlinedApi")
public class CavoOtaPlugin extends BaseDebugLogger {
    private static final String TAG = "M6OtaPlugin";
    /**
     * ECB with no padding only accepts whole 16-byte blocks, so the header is encrypted from a
     * 16-byte array and encryptBlock copies any shorter tail unencrypted.
     */
    private static final String AES_MODE = "AES/ECB/NoPadding";

    private static final int APOLLO_CODE_UPGRADE_NOTIFY = 0x01;
    private static final int APOLLO_CODE_WRITE_FILE_HEADER = 0x02;
    private static final int APOLLO_CODE_RECEIVE_CONFIRM = 0x03;
    private static final int APOLLO_CODE_START_VERIFY = 0x04;
    private static final int APOLLO_CODE_DOWNLOAD_FILE_COMPLETE = 0x05;
    private static final int APOLLO_CODE_START_UPGRADING = 0x06;

    /**
     * Bytes skipped at the front of the upgrade binary; the OTA header and the content start right
     * after them.
     */
    public static final int MP_HEADER = 512;
    /**
     * Length of the header that follows MP_HEADER, and also the content offset where block sending
     * starts, since the header goes out separately in the init command.
     */
    public static final int OTA_HEADER = 12;
    /**
     * AES block size, and the size of the buffer the 12 header bytes are copied into, which leaves
     * its last 4 bytes zero.
     */
    public static final int LEN_OF_ENCRYPT = 16;
    /**
     * Remaining queued steps, consumed by getNextWorkingflow; during transfer currentWorkingflow
     * is switched to the block confirm and back without touching this queue.
     */
    private Queue<IProtoMessage> currentProtocolMessageQueue;
    private IProtoMessage currentProtocolMessage;
    private IProtoAction currentWorkingflow;
    private File mImageFile;
    /**
     * Last progress value passed to the worker; it only ever rises.
     */
    private int upgradeProgressValue;
    private String mDeviceAddress;
    private IProtoWorker mProtoWorker;
    private LSUpgradeState currentUpgradeStatus;
    private boolean isSuccessForSendConfig;
    private int currentResendBlockDataTime = 0;
    private int RESEND_BLOCK_DATA_MAX_COUNT = 3;
    private byte[] mFileContent;
    private int mFileSize;
    private boolean isConfirmUpgrade;
    /**
     * After cancelDownloading the listener drops write acknowledgements and notifications, which
     * halts the flow without changing currentUpgradeStatus.
     */
    private boolean isDownloadingCancel;
    private CavoOtaHeader mOtaHeader;

    /**
     * Frame size used to cut blocks; set to 240 by the buffer size answer and zero before it.
     */
    private int mtu;
    /**
     * Block size from the device's CheckBufferSize answer; each block holds at most this many
     * bytes of mFileContent.
     */
    private int mBufferSize;
    /**
     * Offset into mFileContent of the current block; set to OTA_HEADER by the init step, then to
     * the offset the device returns in each block confirm.
     */
    private int currentOffset;

    /**
     * Set when the device answers a block confirm or verify; cleared whenever a frame, confirm,
     * verify or complete command is sent, so the later of acknowledgement and answer can tell the
     * other already came.
     */
    private boolean isResponseForNext;
    /**
     * Frame acknowledgements since the last device block confirm, which resets it to zero.
     */
    private int maxFrameIndex;
    private A5OtaFileBlock dataBlock;
    /**
     * With 9, a confirm is forced after the 9th acknowledged frame even if the block has frames
     * left, and frames then stop until the device answers.
     */
    private int MAX_FRAME_FOR_EACH_CONNECTION_INTERVAL = 9;
    /**
     * Listener the worker feeds: write acknowledgements and DFU notifications drive the step
     * machine, and an MTU change rebuilds the current block.
     */
    private IProtoWorkerListener mProtoWorkerListener = new IProtoWorkerListener() {
        @Override
        public void onCharacteristicWrite(UUID service,
                                          UUID characteristic, byte[] value, IBGattPacket packet) {
            if (service == null || characteristic == null)
                return;
            if (isDownloadingCancel) {
                String logMsg = "onCharacteristicWrite.Task canceled";
                CavoOtaPlugin.this
                        .printLogMessage(CavoOtaPlugin.this.getGeneralLogInfo(
                                mDeviceAddress, logMsg,
                                ActionEvent.Warning_Message, null, true));
                return;
            }

            // Commands and frames are all queued on the DFU service, so their acknowledgements go
            // to handleWriteResponseEvent; the OTA-service branch only acts while the step is
            // WRITE_UPGRADE_MODE_TO_DEVICE.
            if (service.equals(IProtoServiceProfiles.SERVICE_UUID_M6_OTA)) {
                if (currentWorkingflow == IProtoAction.WRITE_UPGRADE_MODE_TO_DEVICE) {
                    handleProtocolWorkingflow(getNextWorkingflow());
                }
            } else if (service.equals(IProtoServiceProfiles.SERVICE_UUID_M6_DFU)) {
                handleWriteResponseEvent(value, characteristic);
            }
        }

        @Override
        public void onCharacteristicChange(UUID service, UUID characteristic,
                                           byte[] value) {
            if (service == null || characteristic == null || value == null)
                return;
            if (isDownloadingCancel) {
                String logMsg = "onCharacteristicChange.Task canceled";
                CavoOtaPlugin.this
                        .printLogMessage(CavoOtaPlugin.this.getGeneralLogInfo(
                                mDeviceAddress, logMsg,
                                ActionEvent.Warning_Message, null, true));
                return;
            }
            // Only DFU-service notifications carry device answers; others are ignored.
            if (service.equals(IProtoServiceProfiles.SERVICE_UUID_M6_DFU))
                parseDfuDataPackage(service, characteristic, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            String logStr = "M6OtaPlugin.onMtuChanged:" + mtu
                    + "; staus=" + status;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.Warning_Message, null, true));

            // mtu - 3 leaves room for the 3-byte ATT write header.
            sendFileBlock(mtu - 3);
        }
    };

    /**
     * Removes the first entry of the caller's items list as the whole binary, which must be at
     * least 524 bytes (MP_HEADER + OTA_HEADER) or the header copy throws. The status stays Unknown
     * until startDownloading.
     */
    public CavoOtaPlugin(IProtoWorker worker, String macAddress, File file, List<byte[]> items) {
        //解析升级包，将头部和文件内容分离,

        byte[] fileBin = items.remove(0);

        byte[] otaHeader = new byte[LEN_OF_ENCRYPT];
        System.arraycopy(fileBin, MP_HEADER, otaHeader, 0, OTA_HEADER);
        mOtaHeader = new CavoOtaHeader(otaHeader);
        byte[] encryptHeader = AES.encrypt(otaHeader, AES_MODE);
        mOtaHeader.setEncryptBytes(encryptHeader);

        // The content keeps the 12 header bytes at its front; a 10,524-byte binary gives
        // mFileContent and mFileSize of 10,012 bytes.
        mFileContent = new byte[fileBin.length - MP_HEADER];
        System.arraycopy(fileBin, MP_HEADER, mFileContent, 0, mFileContent.length);
        mFileSize = mFileContent.length;


        mDeviceAddress = macAddress;
        mImageFile = file;

        String logStr = "#Firmware.Updating=" + mImageFile.getName() + "; fileSize="
                + mFileSize + "; Header=" + mOtaHeader.toString() + "; Mac=" + mDeviceAddress;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.Upgrade_Message, null, true));

        mProtoWorker = worker;
        currentUpgradeStatus = LSUpgradeState.Unknown;
        currentResendBlockDataTime = 0;
        currentProtocolMessageQueue = initProtoActionQueue();
        // The start step is removed rather than peeked, so the first getNextWorkingflow call
        // removes nothing and just peeks the image size step.
        currentProtocolMessage = currentProtocolMessageQueue
                .remove();
        currentWorkingflow = currentProtocolMessage.getAction();
    }

    /**
     * Only runs from the Unknown state; it clears any earlier cancel and sends the start command,
     * after which device answers drive every later step.
     */
    public void startDownloading() {
        if (currentUpgradeStatus == LSUpgradeState.Unknown) {
            isDownloadingCancel = false;
            currentUpgradeStatus = LSUpgradeState.Upgrading;

            handleProtocolWorkingflow(currentWorkingflow);
        } else {
            String logStr = "failed to start downloading,status error="
                    + currentUpgradeStatus;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.Warning_Message, null, true));
        }
    }

    /**
     * Only raises the flag; nothing already queued on the worker is withdrawn and no state
     * callback is made.
     */
    public void cancelDownloading() {
        String logMsg = "cancel file downloading.";
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg,
                ActionEvent.Warning_Message, null, true));

        isDownloadingCancel = true;
    }

    public boolean logFileDataPermission(UUID writeCharacteristic, int writeType, byte[] command) {
        return true;
    }

    public IProtoWorkerListener getProtoWorkerListener() {
        return mProtoWorkerListener;
    }

    /**
     * The block confirm step is not queued here; it is entered and left directly while file data
     * is sent.
     */
    private Queue<IProtoMessage> initProtoActionQueue() {
        Queue<IProtoMessage> queue = new LinkedList<IProtoMessage>();
        IProtoMessage startDfuMsg = new IProtoMessage(IProtoAction.WRITE_START_DFU_COMMAND);
        IProtoMessage imageSizeMsg = new IProtoMessage(IProtoAction.WRITE_IMAGE_SIZE_COMMAND);
        IProtoMessage initDfuMsg = new IProtoMessage(IProtoAction.WRITE_INIT_DFU_COMMAND);
        IProtoMessage startUpgrading = new IProtoMessage(IProtoAction.WRITE_START_UPGRADING_NOTIFY_COMMAND);
        IProtoMessage writeFileData = new IProtoMessage(IProtoAction.WRITE_FILE_DATA_TO_DEVICE);
        IProtoMessage writeVerify = new IProtoMessage(IProtoAction.WRITE_START_VERIFY_COMMAND);
        IProtoMessage writeComplete = new IProtoMessage(IProtoAction.WRITE_FILE_DOWNLOAD_COMPLETE_COMMAND);
        IProtoMessage waiting = new IProtoMessage(IProtoAction.WAITING_TO_RECEIVE_DATA);
        queue.add(startDfuMsg);
        queue.add(imageSizeMsg);
        queue.add(initDfuMsg);
        queue.add(startUpgrading);
        queue.add(writeFileData);
        queue.add(writeVerify);
        queue.add(writeComplete);
        queue.add(waiting);

        return queue;
    }

    /**
     * Drops the current step and returns the new head without removing it, so that step stays
     * queued until the next call. A missing or empty queue yields null, which
     * handleProtocolWorkingflow turns into an upgrade failure. Called from both write and
     * notification callbacks.
     */
    protected synchronized IProtoAction getNextWorkingflow() {
        if (this.currentProtocolMessageQueue != null) {
            currentProtocolMessageQueue.remove(currentProtocolMessage);
        } else {
            currentProtocolMessage = null;
            currentWorkingflow = null;

            return null;
        }
        currentProtocolMessage = currentProtocolMessageQueue.peek();
        if (currentProtocolMessage == null
                || currentProtocolMessage.getAction() == null) {
            return null;
        }

        currentWorkingflow = currentProtocolMessage.getAction();
        BleDebugLogger.printMessage(this, "next step is :" + currentWorkingflow, 3);

        return currentWorkingflow;
    }

    /**
     * Acts on the acknowledgement of the step just written; the start, image size and init
     * commands have no branch here and are advanced by device notifications instead.
     */
    private void handleWriteResponseEvent(byte[] response, UUID character) {
        if (currentWorkingflow == IProtoAction.WRITE_START_UPGRADING_NOTIFY_COMMAND) {
            // Acknowledgement of the start upgrading command moves to file data and sends the
            // first frame of the block built when that command was sent.
            notifyMessageChanged();
            currentWorkingflow = getNextWorkingflow();

            if (currentWorkingflow == IProtoAction.WRITE_FILE_DATA_TO_DEVICE && dataBlock != null && !dataBlock.isBlockEnd()) {
                handleProtocolWorkingflow(currentWorkingflow);
            }
        } else if (currentWorkingflow == IProtoAction.WRITE_FILE_DATA_TO_DEVICE) {
            maxFrameIndex++;

            if (dataBlock == null || dataBlock.isBlockEnd()) {
                //发送结束包，使用确认数据校验上一次更新数据是否成功
                currentWorkingflow = IProtoAction.WRITE_FILE_BLOCK_CONFIRM_COMMAND;
                handleProtocolWorkingflow(currentWorkingflow);
            } else {
                // After 9 frames a confirm goes out; the device's answer resets maxFrameIndex and
                // rebuilds the block from the offset it returns.
                if (maxFrameIndex > 0 && maxFrameIndex % MAX_FRAME_FOR_EACH_CONNECTION_INTERVAL == 0) {
                    //发送数据包完成+1，超过单个链路可以接收的最大数据包数量，发送确认包，等待下一次写入应答
                    currentWorkingflow = IProtoAction.WRITE_FILE_BLOCK_CONFIRM_COMMAND;
                    handleProtocolWorkingflow(currentWorkingflow);
                } else {
                    //写入相应时已发送一个分片数据，继续发送下一个数据分片
                    handleProtocolWorkingflow(currentWorkingflow);
                }
            }
        } else if (currentWorkingflow == IProtoAction.WRITE_FILE_BLOCK_CONFIRM_COMMAND) {
            //确认数据相应，发送下一个数据包或者数据包发送结束
            isSuccessForSendConfig = true;
            // Returning to file data lets a confirm answer arriving after this acknowledgement
            // continue the transfer, since parseFileBlockConfirmPackage only sends during file
            // data.
            currentWorkingflow = IProtoAction.WRITE_FILE_DATA_TO_DEVICE;

            // When dataBlock is null or reports isBlockEnd, verify follows here only if the device
            // already answered; otherwise that answer moves on.
            if (dataBlock == null || dataBlock.isBlockEnd()) {
                //数据包发送结束,如有应答直接发送文件校验，如没有应答跳过，进入数据分片应答处理
                if (isResponseForNext) {
                    // Leaves the file data step, so the next queued step is verify.
                    currentWorkingflow = getNextWorkingflow();

                    if (currentWorkingflow == IProtoAction.WRITE_START_VERIFY_COMMAND) {
                        handleProtocolWorkingflow(currentWorkingflow);
                    }
                } else if (maxFrameIndex == 0) {
                    currentWorkingflow = IProtoAction.WRITE_FILE_DATA_TO_DEVICE;
                    if (dataBlock != null && !dataBlock.isBlockEnd())
                        handleProtocolWorkingflow(currentWorkingflow);
                }
            } else {
                //读取上一个分片所有数据包应答，发送下一个分片数据
                if (isResponseForNext) {
                    // If the device's confirm answer came first, dataBlock was already rebuilt at
                    // its offset and the next frame goes out here; otherwise that answer sends it.
                    handleProtocolWorkingflow(currentWorkingflow);
                }
            }
        } else if (currentWorkingflow == IProtoAction.WRITE_START_VERIFY_COMMAND) {
            // The step moves to download complete either way, but the command is sent here only if
            // the SetValid answer came first; otherwise that answer sends it.
            currentWorkingflow = getNextWorkingflow();
            if (isResponseForNext && currentWorkingflow == IProtoAction.WRITE_FILE_DOWNLOAD_COMPLETE_COMMAND) {
                handleProtocolWorkingflow(currentWorkingflow);
            }

        } else if (currentWorkingflow == IProtoAction.WRITE_FILE_DOWNLOAD_COMPLETE_COMMAND) {
            // The complete acknowledgement ends the flow: the queue moves to waiting and success
            // is reported with the Unknown error code.
            currentWorkingflow = getNextWorkingflow();
            updateDeviceUpgradeStatus(LSUpgradeState.UpgradeSuccess, LSErrorCode.Unknown.getCode());
        }
    }

    /**
     * Queues a control command; it and writeFileData are synchronized on this object, so a command
     * and a frame are never queued at the same time.
     */
    @SuppressLint("InlinedApi")
    private synchronized void writeCommandToDevice(byte[] command,
                                                   UUID writeCharacteristic, int writeType) {

        writeDfuDataPacket(command, writeCharacteristic, writeType);

    }

    @SuppressLint("InlinedApi")
    private synchronized void writeFileData(byte[] command,
                                            UUID writeCharacteristic, int writeType) {

        writeOtaFileData(command, writeCharacteristic, writeType);

    }


    /**
     * Rebuilds dataBlock at currentOffset; with frames left it sends one only during the file data
     * step, and with none left it advances to the next queued step.
     */
    private void sendFileBlock(int mtuSize) {
        dataBlock = getNextBlock(currentOffset, mtu, mBufferSize);

        if (dataBlock != null && !dataBlock.isBlockEnd()) {
            if (currentWorkingflow == IProtoAction.WRITE_FILE_DATA_TO_DEVICE) {
                handleProtocolWorkingflow(currentWorkingflow);
            } else {
                String logMsg = "failed to send file block,state error="
                        + currentWorkingflow + "; mtu=" + mtuSize;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg,
                        ActionEvent.Warning_Message, null, true));
            }
        } else {
            String logMsg = "no file block to send,is over="
                    + currentWorkingflow + "; mtu=" + mtuSize;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg,
                    ActionEvent.Warning_Message, null, true));
            //整个升级数据发送结束，检验固件数据，通知数据接收设备数据发送完成
            handleProtocolWorkingflow(getNextWorkingflow());
        }
    }

    /**
     * Handles the device's block confirm by resetting frame counting, marking the answer received
     * and rebuilding the block at the returned offset. If the confirm acknowledgement already set
     * file data, it sends the next frame or moves to verify; otherwise that acknowledgement does
     * so.
     */
    private void parseFileBlockConfirmPackage(int nextOffset) {
        currentOffset = nextOffset;

        String logStr = "fileOffset >> " + currentOffset;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr,
                ActionEvent.Warning_Message, null, true));
        currentResendBlockDataTime = 0;
        isResponseForNext = true;
        maxFrameIndex = 0;

        // The block is rebuilt from the device's offset, so frames resume wherever the device
        // reports.
        dataBlock = getNextBlock(currentOffset, mtu, mBufferSize);
        if (currentWorkingflow == IProtoAction.WRITE_FILE_DATA_TO_DEVICE) {
            if (dataBlock != null && !dataBlock.isBlockEnd()) {
                handleProtocolWorkingflow(currentWorkingflow);
            } else {
                logStr = "#Download.Done=" + currentOffset;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.Upgrade_Message, null, true));
                handleProtocolWorkingflow(getNextWorkingflow());
            }
        } else if (currentWorkingflow == IProtoAction.WRITE_START_VERIFY_COMMAND) {
            handleProtocolWorkingflow(currentWorkingflow);
        }
    }

    /**
     * Any state other than 1 fails the upgrade with FileVerificationFailed, whatever command the
     * packet carries.
     */
    private void parseDfuDataPackage(UUID service,
                                     UUID character, byte[] value) {
        //解析应答数据
        CavoOtaPacket resp = new CavoOtaPacket(value);

        if (resp.getState() != 1) {
            updateDeviceUpgradeStatus(LSUpgradeState.UpgradeFailure, LSErrorCode.FileVerificationFailed.getCode());
            return;
        }

        if (resp.getDfuCmd() == CavoDfuCmd.CheckBufferSize.getValue()) {
            // Fixes the frame size at 240 bytes; the answer's buffer size sets the block size used
            // by getNextBlock.
            mtu = 240;
            mBufferSize = resp.getBufferSize();
            //获得最大升级数据包大小
            handleProtocolWorkingflow(getNextWorkingflow());
        } else if (resp.getDfuCmd() == CavoDfuCmd.SetTargetImage.getValue()) {
            //设置升级镜像成功，初始化升级
            handleProtocolWorkingflow(getNextWorkingflow());
        } else if (resp.getDfuCmd() == CavoDfuCmd.StartDfu.getValue()) {
            // Advances only when this answer matches the init step; in any other step it is
            // ignored.
            if (currentWorkingflow == IProtoAction.WRITE_INIT_DFU_COMMAND) {
                handleProtocolWorkingflow(getNextWorkingflow());
            }
        } else if (resp.getDfuCmd() == CavoDfuCmd.SetBlockConfirm.getValue()) {
            currentOffset = resp.getNextOffset();
            float progress = (float) (currentOffset / mFileSize);
            int value1 = DataParseUtils.getProcessValue(mFileSize, currentOffset);
            // Values not above the last reported one are dropped by callbackUpgradeProgress.
            callbackUpgradeProgress(value1);
            parseFileBlockConfirmPackage(resp.getNextOffset());
        } else if (resp.getDfuCmd() == CavoDfuCmd.SetValid.getValue()) {
            // Marks the verify answer received; if the verify acknowledgement already set download
            // complete, the complete command goes out now.
            isResponseForNext = true;
            if (currentWorkingflow == IProtoAction.WRITE_FILE_DOWNLOAD_COMPLETE_COMMAND) {
                handleProtocolWorkingflow(currentWorkingflow);
            }
            callbackUpgradeProgress(100);
        }
    }

    /**
     * Builds and queues the bytes for one step: commands use acknowledged writes to the control
     * characteristic, frames use writes without response to the file characteristic. A null
     * action, such as from an empty queue, fails the upgrade.
     */
    private void handleProtocolWorkingflow(IProtoAction action) {
        if (action == null) {
            String msg = "failed to handle working flow,program exception....";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Upgrade_Message, null, false));
            updateDeviceUpgradeStatus(LSUpgradeState.UpgradeFailure, LSErrorCode.Unknown.getCode());
            return;
        }
        switch (action) {
            case WRITE_START_DFU_COMMAND:
                byte[] otaCmd = {9};
                int writeMode = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                writeCommandToDevice(otaCmd, IProtoServiceProfiles.CHARACTERISTIC_UUID_M6_OTA_CONTROL_WRITE, writeMode);
                break;
            case WRITE_IMAGE_SIZE_COMMAND:
                // 3 little-endian bytes: command 6, then the 16-bit header version, so version
                // 0x0102 goes out as 06 02 01.
                ByteBuffer buffer = ByteBuffer.allocate(3)
                        .order(ByteOrder.LITTLE_ENDIAN);

                buffer.put((byte) 6);
                buffer.putShort((short) mOtaHeader.getVersion());
                otaCmd = buffer.array();

                writeMode = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                writeCommandToDevice(otaCmd, IProtoServiceProfiles.CHARACTERISTIC_UUID_M6_OTA_CONTROL_WRITE, writeMode);
                break;
            case WRITE_INIT_DFU_COMMAND:
                currentOffset = OTA_HEADER;
                byte[] header = mOtaHeader.getEncryptBytes();
                // Command byte 1 followed by the 16-byte encrypted header, 17 bytes in all.
                buffer = ByteBuffer.allocate(header.length + 1)
                        .order(ByteOrder.LITTLE_ENDIAN);

                buffer.put((byte) 1);
                buffer.put(header);

                writeMode = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                writeCommandToDevice(buffer.array(), IProtoServiceProfiles.CHARACTERISTIC_UUID_M6_OTA_CONTROL_WRITE, writeMode);
                break;
            case WRITE_START_UPGRADING_NOTIFY_COMMAND:
                // Built now so the acknowledgement of this command can send the first frame at
                // once; mtu and mBufferSize must already be set by the buffer size answer.
                dataBlock = getNextBlock(currentOffset, mtu, mBufferSize);
                // 7 little-endian bytes: command 2, the 16-bit version and the 32-bit start offset
                // 12.
                buffer = ByteBuffer.allocate(7)
                        .order(ByteOrder.LITTLE_ENDIAN);

                buffer.put((byte) 2);
                buffer.putShort((short) mOtaHeader.getVersion());
                buffer.putInt(OTA_HEADER);

                writeMode = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                writeCommandToDevice(buffer.array(), IProtoServiceProfiles.CHARACTERISTIC_UUID_M6_OTA_CONTROL_WRITE, writeMode);
                break;
            case WRITE_FILE_DATA_TO_DEVICE:
                isResponseForNext = false;

                // dataBlock must be non-null here, so the transfer paths check it before entering
                // this step.
                byte[] fileData =
                        dataBlock.getNextFrame();
                writeFileData(fileData, IProtoServiceProfiles.CHARACTERISTIC_UUID_M6_OTA_FILE_WRITE, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                break;
            case WRITE_FILE_BLOCK_CONFIRM_COMMAND:
                BleDebugLogger.openPrintMessage();
                isSuccessForSendConfig = false;
                isResponseForNext = false;

                // 20 bytes are reserved but only the 5 written are sent: command 10, the block
                // length and the low 16 bits of its CRC, little-endian.
                buffer = ByteBuffer.allocate(20)
                        .order(ByteOrder.LITTLE_ENDIAN);

                buffer.put((byte) 10);
                buffer.putShort((short) dataBlock.dataLenght);
                buffer.putShort((short) dataBlock.getCrc32());

                byte[] sendConfirm = Arrays.copyOf(buffer.array(), buffer.position());
                writeCommandToDevice(sendConfirm, IProtoServiceProfiles.CHARACTERISTIC_UUID_M6_OTA_CONTROL_WRITE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
            case WRITE_START_VERIFY_COMMAND:
                BleDebugLogger.openPrintMessage();
                isResponseForNext = false;

                // 3 little-endian bytes: command 3 and the 16-bit header version.
                buffer = ByteBuffer.allocate(3)
                        .order(ByteOrder.LITTLE_ENDIAN);
                buffer.put((byte) 3);
                buffer.putShort((short) mOtaHeader.getVersion());
                otaCmd = buffer.array();

                writeCommandToDevice(otaCmd, IProtoServiceProfiles.CHARACTERISTIC_UUID_M6_OTA_CONTROL_WRITE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
            case WRITE_FILE_DOWNLOAD_COMPLETE_COMMAND:
                isResponseForNext = false;

                byte[] downloadFileCompleteByte = {4};
                writeCommandToDevice(downloadFileCompleteByte, IProtoServiceProfiles.CHARACTERISTIC_UUID_M6_OTA_CONTROL_WRITE, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                break;
            // Last queued step; nothing is sent, and a further advance returns null.
            case WAITING_TO_RECEIVE_DATA:
                BleDebugLogger.printMessage(this, "waiting for data.", 2);
                break;
            default:
                String logStr = "failed to handle this action,undefined."
                        + action;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr,
                        ActionEvent.Warning_Message, null, true));
                break;
        }
    }

    /**
     * A CavoSyncWorker gets progress directly; any other worker is cast to CavoOtaWorker.
     */
    private void callbackUpgradeProgress(int progress) {
        if (this.upgradeProgressValue == progress)
            return;

        if (upgradeProgressValue < progress) {
            upgradeProgressValue = progress;
            if (mProtoWorker instanceof CavoSyncWorker) {
                CavoSyncWorker worker = (CavoSyncWorker) mProtoWorker;
                worker.callbackUpgradeProgress(progress);
            } else {
                CavoOtaWorker worker = (CavoOtaWorker) mProtoWorker;
                worker.callbackUpgradeProgress(progress);
            }

        }
    }

    /**
     * 修改设备升级状态
     */
    private void updateDeviceUpgradeStatus(LSUpgradeState state, int errorCode) {
        // Once a failure is recorded, every later state change, success included, is ignored, so
        // the worker hears only the first failure.
        if (LSUpgradeState.UpgradeFailure == currentUpgradeStatus) {
            return;// do nothing;
        }

        if (LSUpgradeState.UpgradeFailure == state) {
            String msg = "failed to upgrade device,progress ="
                    + upgradeProgressValue + ",offset=" + currentOffset;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Upgrade_Message, null, false));
        }

        currentUpgradeStatus = state;
        if (mProtoWorker instanceof CavoSyncWorker) {
            CavoSyncWorker worker = (CavoSyncWorker) mProtoWorker;
            worker.callbackUpgradeState(state, errorCode);
        } else {
            CavoOtaWorker worker = (CavoOtaWorker) mProtoWorker;
            worker.callbackUpgradeState(state, errorCode);
        }
    }



    /**
     * Encrypts each whole 16-byte chunk with AES ECB and copies a shorter tail unchanged; under 16
     * bytes the input is returned as is. For 37 bytes, bytes 0 to 31 become two encrypted chunks
     * and the last 5 are copied, giving 37 bytes. dataLength sizes the output; getNextBlock passes
     * the input length.
     */
    private byte[] encryptBlock(byte[] packageBytes, int dataLength) {
        if (packageBytes.length < LEN_OF_ENCRYPT) {
            return packageBytes;
        }

        ByteBuffer resp = ByteBuffer.allocate(dataLength);
        ByteBuffer buffer = ByteBuffer.wrap(packageBytes).order(ByteOrder.LITTLE_ENDIAN);

        do {
            if (buffer.position() + LEN_OF_ENCRYPT <= packageBytes.length) {
                byte[] it = new byte[LEN_OF_ENCRYPT];
                buffer.get(it, 0, it.length);
                resp.put(AES.encrypt(it, AES_MODE));
            } else {
                byte[] last =
                        new byte[packageBytes.length - buffer.position()];
                buffer.get(last, 0, last.length);
                resp.put(last);
            }
        } while (buffer.position() < packageBytes.length);

        return resp.array();
    }

    /**
     * Copies up to totalLength content bytes from start, encrypts them, passes them to
     * ByteUtils.formatResponseDataArrays with eachLength and records their CRC; null once start
     * reaches mFileSize. A short block is flagged as file end: with 1,000 content bytes, start 900
     * and a 256-byte buffer it holds 100 bytes.
     */
    private A5OtaFileBlock getNextBlock(int start, int eachLength, int totalLength) {
        if (start >= mFileSize) {
            return null;
        }

        byte[] block = null;

        if (start + totalLength > mFileSize) {
            block = new byte[mFileSize - start];
        } else {
            block = new byte[totalLength];
        }

        System.arraycopy(mFileContent, start, block, 0, block.length);

        block = encryptBlock(block, block.length);

        List<byte[]> blockItem = ByteUtils.formatResponseDataArrays(block, eachLength);
        // CRC is taken over the encrypted bytes, which are what the frames carry.
        int blockCrc = CRCUtils.calcOtaBlockCrc(block, block.length);

        A5OtaFileBlock dataBlock = new A5OtaFileBlock(blockItem, block.length);
        dataBlock.setCrc32(blockCrc);
        dataBlock.setFileEnd(block.length != totalLength);

        return dataBlock;
    }

    /**
     * Asks the worker to process its next queued GATT event; called when the start upgrading
     * command is acknowledged.
     */
    public void notifyMessageChanged() {

        String log = "notify next task from plugin.";
        printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));

        mProtoWorker.handleNextBluetoothGattEvent();
    }



    /**
     * Queues bytes on the DFU service and asks the worker to process them; any write type other
     * than no-response is sent as a default write.
     */
    public void writeDfuDataPacket(byte[] packetBytes,
                                   UUID character, int writeType) {
        UUID service = null;
        int writeMode = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType) {
            writeMode = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }

        service = IProtoServiceProfiles.SERVICE_UUID_M6_DFU;
        mProtoWorker
                .addRsponsePacket(packetBytes, service, character, writeMode, 0, null);
        mProtoWorker.handleNextBluetoothGattEvent();

    }

    public void writeOtaDataPacket(byte[] packetBytes,
                                   UUID character, int writeType) {
        UUID service = null;
        int writeMode = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType) {
            writeMode = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }

        service = IProtoServiceProfiles.SERVICE_UUID_M6_OTA;
        mProtoWorker
                .addRsponsePacket(packetBytes, service, character, writeMode, 0, null);
        mProtoWorker.handleNextBluetoothGattEvent();
    }

    /**
     * Like writeDfuDataPacket but queued through addResponseBytes, the path this class uses for
     * file frames.
     */
    public void writeOtaFileData(byte[] fileBytes,
                                 UUID character, int writeType) {
        UUID service = null;
        int writeMode = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType) {
            writeMode = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }

        service = IProtoServiceProfiles.SERVICE_UUID_M6_DFU;
        mProtoWorker
                .addResponseBytes(fileBytes, service, character, writeMode, 0, null);
        mProtoWorker.handleNextBluetoothGattEvent();
    }
}
