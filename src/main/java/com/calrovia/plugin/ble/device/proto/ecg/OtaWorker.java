/*
 * Runs one firmware upgrade of a device as a chain of GATT steps: runStep starts each step, and
 * only the callback that step waits for moves it on. start() asks the host for a larger MTU;
 * handleReply then steps from the upgrade notify through the file header, blocks of frames each
 * followed by a confirm, verify and download complete, to the start-upgrading command. currentStep
 * is the state every callback checks. The host must route its gatt events to getGattHandler(), and
 * it performs every write and receives every report.
 */
package com.calrovia.plugin.ble.device.proto.ecg;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.device.proto.A5.parser.OtaFileBlock;
import com.calrovia.plugin.ble.device.proto.A5.parser.OtaFileReader;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattCallbackAdapter;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.link.event.BaseLinkManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.GattPacket;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Firmware upgrade over the Apollo DFU service, shared by every worker that upgrades through it.
 * Commands are written to A701, the image goes to A702 in blocks of frames, and the device answers
 * each command on the A701 notify.
 * <p>
 * Commands (little-endian): 0x01 upgrade notify; 0x02 file header [len u32][crc32 u32];
 * 0x03 block confirm [offset u32][size u16][crc32 u32]; 0x04 start verify; 0x05 download complete;
 * 0x06 start upgrading (not answered: the upgrade counts as done once it is written). Replies:
 * [tag][cmd][state][payload], state 1 is success; the block confirm
 * reply carries the next offset (u32) the device wants, so it can ask for a block again.
 */
public class OtaWorker extends BaseLinkManager {

    /**
     * The worker side of the upgrade: the callbacks the plugin drives.
     */
    public interface Host {
        /**
         * Called once the MTU exchange has ended, just before the first upgrade command is
         * written.
         */
        void notifyNextTask();

        /**
         * Used for every command on the control characteristic, always with WRITE_TYPE_DEFAULT.
         */
        void sendDfuResponsePacket(byte[] data, UUID characteristic, int responseType);

        /**
         * Used only for image frames on the data characteristic, always with
         * WRITE_TYPE_NO_RESPONSE.
         */
        void sendDfuResponseBytes(byte[] data, UUID characteristic, int responseType);

        /**
         * A false return makes start() begin the command sequence at once instead of waiting for
         * onMtuChanged.
         */
        boolean setMtu(int mtu);

        /**
         * Called once with Upgrading from start(), then at most once more with the final success
         * or failure, because notifyState only acts while the state is Upgrading.
         */
        void onUpgradeStateChanged(LSUpgradeState state, int errorCode);

        /**
         * Receives only rising values from 0 to 100.
         */
        void onUpgradeProgress(int progress);
    }

    private static final UUID CHARACTERISTIC_CONTROL = GattUuids.APOLLO_DFU_CONTROL_CHARACTERISTIC_UUID;
    private static final UUID CHARACTERISTIC_FILE_WRITE = GattUuids.APOLLO_DFU_DATA_CHARACTERISTIC_UUID;

    public static final int CODE_UPGRADE_NOTIFY = 0x01;
    public static final int CODE_WRITE_FILE_HEADER = 0x02;
    public static final int CODE_RECEIVE_CONFIRM = 0x03;
    public static final int CODE_START_VERIFY = 0x04;
    public static final int CODE_DOWNLOAD_FILE_COMPLETE = 0x05;
    public static final int CODE_START_UPGRADING = 0x06;

    /**
     * MTU requested in start(); with the 3-byte header this allows 244-byte frames if the device
     * agrees.
     */
    private static final int MTU = 247;
    /**
     * Frames per block; after each block the worker stops and waits for the device's confirm
     * reply.
     */
    private static final int BLOCK_FRAMES = 16;

    private final Host host;
    private final String mac;
    private final File firmwareFile;
    private OtaFileReader image;
    private OtaFileBlock currentBlock;
    /**
     * Byte offset of the next block, taken from the device's confirm reply; 0 at the start.
     */
    private int offset;
    private int progress;
    /**
     * The step whose write callback, notify reply or MTU change is being waited for; callbacks
     * that do not fit it are dropped.
     */
    private DeviceOperationState currentStep;
    private LSUpgradeState upgradeState = LSUpgradeState.Unknown;
    private boolean cancelled;

    private final GattCallbackAdapter gattHandler = new GattCallbackAdapter() {
        @Override
        public void onCharacteristicWrite(UUID serviceUUID, UUID characteristicUUID, byte[] value, GattPacket packet) {
            // Once cancelled, every gatt callback is ignored, so the sequence stops where it is
            // and no further state is reported.
            if (cancelled || characteristicUUID == null) {
                return;
            }
            if (CHARACTERISTIC_FILE_WRITE.equals(characteristicUUID)) {
                // Each completed frame write sends the next one, so frames are paced by their
                // write callbacks and only one is in flight at a time.
                sendNextFrame();
            } else if (CHARACTERISTIC_CONTROL.equals(characteristicUUID) && currentStep == DeviceOperationState.WRITE_ACTIVATE_AND_RESET_COMMAND) {
                // The device restarts into the new image, so the written command is the end.
                reportProgress(100);
                notifyState(LSUpgradeState.UpgradeSuccess, LSErrorCode.Success.getCode());
            }
        }

        @Override
        public void onCharacteristicChanged(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
            // A reply needs at least tag, command and state bytes; shorter notifies and notifies
            // on other characteristics are ignored.
            if (cancelled || !CHARACTERISTIC_CONTROL.equals(characteristicUUID) || value == null || value.length < 3) {
                return;
            }
            handleReply(value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // MTU changes outside the RESET_MTU step are ignored, so a later change cannot restart
            // the command sequence.
            if (cancelled || currentStep != DeviceOperationState.RESET_MTU) {
                return;
            }
            String str = "OtaWorker.onMtuChanged:" + mtu + "; status=" + status;
            printLogMessage(getGeneralLogInfo(mac, str, LogType.Upgrade_Message, null, true));
            // 3 bytes of the MTU are taken by the ATT header
            if (status == BluetoothGatt.GATT_SUCCESS && mtu > 23) {
                // For example, an MTU of 247 gives 244-byte frames and an MTU of 600 is capped at
                // 512; a failed exchange or an MTU of 23 or less keeps the reader's own packet
                // size.
                image.setPacketSize(Math.min(mtu - 3, 512));
            }
            host.notifyNextTask();
            runStep(DeviceOperationState.WRITE_START_UPGRADING_NOTIFY_COMMAND);
        }
    };

    public OtaWorker(Host host, String mac, File firmwareFile) {
        this.host = host;
        this.mac = mac;
        this.firmwareFile = firmwareFile;
    }

    public void start() {
        // upgradeState only ever moves from Unknown to Upgrading and then to success or failure,
        // so each worker can run at most one upgrade.
        if (upgradeState != LSUpgradeState.Unknown) {
            String str = "failed to start downloading,status error=" + upgradeState;
            printLogMessage(getGeneralLogInfo(mac, str, LogType.Warning_Message, null, true));
            return;
        }
        cancelled = false;
        image = new OtaFileReader(firmwareFile.getAbsolutePath(), null);
        image.setBlockFrames(BLOCK_FRAMES);
        offset = 0;
        progress = 0;
        upgradeState = LSUpgradeState.Upgrading;
        String str = "#Firmware.Updating=" + firmwareFile.getName() + "; fileSize=" + image.getLength() + "; Mac=" + mac;
        printLogMessage(getGeneralLogInfo(mac, str, LogType.Upgrade_Message, null, true));
        host.onUpgradeStateChanged(LSUpgradeState.Upgrading, LSErrorCode.Success.getCode());
        // Set before setMtu so that an onMtuChanged arriving at any point afterwards is accepted.
        currentStep = DeviceOperationState.RESET_MTU;
        // Without an MTU exchange the frames stay at the default 20 bytes.
        if (!host.setMtu(MTU)) {
            // No MTU callback is awaited on this path, so the first command is written right away.
            runStep(DeviceOperationState.WRITE_START_UPGRADING_NOTIFY_COMMAND);
        }
    }

    public void cancel() {
        printLogMessage(getGeneralLogInfo(mac, "cancel file downloading.", LogType.Warning_Message, null, true));
        cancelled = true;
    }

    /**
     * File frames are not logged one by one; everything else is.
     */
    public boolean checkPrintPermission(UUID characteristicUUID, int count, byte[] value) {
        return !CHARACTERISTIC_FILE_WRITE.equals(characteristicUUID);
    }

    public GattCallbackAdapter getGattHandler() {
        return gattHandler;
    }

    private void runStep(DeviceOperationState step) {
        // Set before the write, so the reply or write callback that follows is matched against
        // this step.
        currentStep = step;
        switch (step) {
            case WRITE_START_UPGRADING_NOTIFY_COMMAND:
                writeCommand(new byte[]{CODE_UPGRADE_NOTIFY});
                break;
            case WRITE_UPGRADE_FILE_HEADER: {
                // 9 bytes: code, image length and image CRC32; a 70000-byte image sends its length
                // as 70 11 01 00.
                ByteBuffer buffer = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
                buffer.put((byte) CODE_WRITE_FILE_HEADER);
                buffer.putInt(image.getLength());
                buffer.putInt(image.getCrc());
                writeCommand(buffer.array());
            }
            break;
            case WRITE_FILE_DATA_TO_DEVICE:
                // The block starting at the offset the device last asked for; offset 0 on the
                // first pass.
                currentBlock = image.getBlockAt(offset);
                sendNextFrame();
                break;
            case WRITE_FILE_BLOCK_CONFIRM_COMMAND: {
                // 11 bytes: code (1), block offset (4), block size (2) and block CRC32 (4), all
                // little-endian.
                ByteBuffer buffer = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
                buffer.put((byte) CODE_RECEIVE_CONFIRM);
                buffer.putInt(currentBlock.getBlockOffset());
                buffer.putShort((short) currentBlock.getSize());
                buffer.putInt(currentBlock.getCrc32());
                writeCommand(buffer.array());
            }
            break;
            case WRITE_START_VERIFY_COMMAND:
                writeCommand(new byte[]{CODE_START_VERIFY});
                break;
            case WRITE_FILE_DOWNLOAD_COMPLETE_COMMAND:
                writeCommand(new byte[]{CODE_DOWNLOAD_FILE_COMPLETE});
                break;
            case WRITE_ACTIVATE_AND_RESET_COMMAND:
                writeCommand(new byte[]{CODE_START_UPGRADING});
                break;
            default:
                String str = "failed to handle this action,undefined." + step;
                printLogMessage(getGeneralLogInfo(mac, str, LogType.Warning_Message, null, true));
        }
    }

    private void sendNextFrame() {
        // Write callbacks that arrive after the data step has ended are ignored.
        if (currentStep != DeviceOperationState.WRITE_FILE_DATA_TO_DEVICE) {
            return;
        }
        // When the block has no frames left, the confirm command is sent in place of another
        // frame.
        if (currentBlock.isBlockEnd()) {
            runStep(DeviceOperationState.WRITE_FILE_BLOCK_CONFIRM_COMMAND);
        } else {
            host.sendDfuResponseBytes(currentBlock.pollFrame(), CHARACTERISTIC_FILE_WRITE, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
    }

    private void writeCommand(byte[] command) {
        host.sendDfuResponsePacket(command, CHARACTERISTIC_CONTROL, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    private void handleReply(byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        // The tag byte is skipped without being checked.
        buffer.get();
        int cmd = ByteUtils.toUnsignedInt(buffer.get());
        int state = ByteUtils.toUnsignedInt(buffer.get());
        String str = "#OtaReply.Cmd=" + cmd + "; State=" + state + "; Step=" + currentStep;
        printLogMessage(getGeneralLogInfo(mac, str, LogType.Upgrade_Message, null, true));
        // A non-success state on any command ends the upgrade as a verification failure.
        if (state != 1) {
            notifyState(LSUpgradeState.UpgradeFailure, LSErrorCode.FileVerificationFailed.getCode());
            return;
        }
        // A reply whose command does not match the current step is logged above and otherwise
        // ignored.
        if (cmd == CODE_UPGRADE_NOTIFY && currentStep == DeviceOperationState.WRITE_START_UPGRADING_NOTIFY_COMMAND) {
            runStep(DeviceOperationState.WRITE_UPGRADE_FILE_HEADER);
        } else if (cmd == CODE_WRITE_FILE_HEADER && currentStep == DeviceOperationState.WRITE_UPGRADE_FILE_HEADER) {
            runStep(DeviceOperationState.WRITE_FILE_DATA_TO_DEVICE);
        } else if (cmd == CODE_RECEIVE_CONFIRM && currentStep == DeviceOperationState.WRITE_FILE_BLOCK_CONFIRM_COMMAND && buffer.remaining() >= 4) {
            // If the device returns the same offset as before, the same block is sent again;
            // progress does not drop because reportProgress ignores lower values.
            offset = buffer.getInt();
            reportProgress((int) ByteUtils.percentOf(offset, image.getLength()));
            // Once the device asks for an offset at or past the image length, every block is in
            // and verification starts.
            if (offset >= image.getLength()) {
                runStep(DeviceOperationState.WRITE_START_VERIFY_COMMAND);
            } else {
                runStep(DeviceOperationState.WRITE_FILE_DATA_TO_DEVICE);
            }
        } else if (cmd == CODE_START_VERIFY && currentStep == DeviceOperationState.WRITE_START_VERIFY_COMMAND) {
            runStep(DeviceOperationState.WRITE_FILE_DOWNLOAD_COMPLETE_COMMAND);
        } else if (cmd == CODE_DOWNLOAD_FILE_COMPLETE && currentStep == DeviceOperationState.WRITE_FILE_DOWNLOAD_COMPLETE_COMMAND) {
            runStep(DeviceOperationState.WRITE_ACTIVATE_AND_RESET_COMMAND);
        }
    }

    private void reportProgress(int progress) {
        // Only a rise is reported, capped at 100: after 40, a new value of 35 is dropped and 120
        // is stored and reported as 100.
        if (this.progress < progress) {
            this.progress = Math.min(progress, 100);
            host.onUpgradeProgress(this.progress);
        }
    }

    private void notifyState(LSUpgradeState state, int errorCode) {
        // Drops any state after the first success or failure, so the final outcome is reported
        // only once.
        if (upgradeState != LSUpgradeState.Upgrading) {
            return;
        }
        if (LSUpgradeState.UpgradeFailure == state) {
            String str = "failed to upgrade device,progress =" + progress + ",offset=" + offset;
            printLogMessage(getGeneralLogInfo(mac, str, LogType.Upgrade_Message, null, false));
        }
        upgradeState = state;
        host.onUpgradeStateChanged(state, errorCode);
    }
}
