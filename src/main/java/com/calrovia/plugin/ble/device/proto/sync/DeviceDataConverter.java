package com.calrovia.plugin.ble.device.proto.sync;

import android.bluetooth.BluetoothGatt;

import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.tracker.ATDataProfile;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.device.proto.GattCallbackAdapter;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.ProtoListener;
import com.calrovia.plugin.ble.device.proto.ProtoPacket;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5ProtoDecoder;
import com.calrovia.plugin.ble.device.proto.A5.parser.OtaFileBlock;
import com.calrovia.plugin.ble.device.proto.A5.parser.OtaFileReader;
import com.calrovia.plugin.ble.link.event.LogType;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

/**
 * Firmware update of an A5 tracker over the Apollo DFU service, and the conversion of A5 packets
 * into device data.
 * <p>
 * Update exchange, little-endian; commands go to A701, the device replies on A701 with the
 * command | 0x80 and a status byte (0 = ok):
 * <pre>
 *   start  0x01 | file length (4) | file crc32 (4)        reply 0x81 | status
 *   block  0x02 | offset (4) | size (4) | block crc32 (4)  then the block's frames on A702,
 *                                                         reply 0x82 | status
 *   end    0x03                                           reply 0x83 | status
 *   abort  0x04                                           (no reply)
 * </pre>
 */
public class DeviceDataConverter {

    static final int CMD_START = 0x01;
    static final int CMD_BLOCK = 0x02;
    static final int CMD_END = 0x03;
    static final int CMD_ABORT = 0x04;

    private final A5SyncWorker worker;
    private final String macAddress;
    private final File file;
    private final GattCallbackAdapter gattCallback;
    private OtaFileReader reader;
    private OtaFileBlock currentBlock;
    private int offset;
    private boolean cancelled;
    private boolean finished;

    public DeviceDataConverter(A5SyncWorker worker, String macAddress, File file) {
        this.worker = worker;
        this.macAddress = macAddress;
        this.file = file;
        this.gattCallback = new GattCallbackAdapter() {
            @Override
            public void onCharacteristicChanged(UUID service, UUID characteristic, byte[] value) {
                handleReply(characteristic, value);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // Frames of the blocks still to come use the negotiated payload size.
                if (reader != null && status == BluetoothGatt.GATT_SUCCESS && mtu - 3 > 20) {
                    reader.setPacketSize(mtu - 3);
                }
            }
        };
    }

    public GattCallbackAdapter getGattCallback() {
        return gattCallback;
    }

    public void start() {
        cancelled = false;
        finished = false;
        offset = 0;
        reader = new OtaFileReader(file == null ? null : file.getAbsolutePath(), null);
        if (reader.getLength() <= 0) {
            finish(LSUpgradeState.UpgradeFailure, LSErrorCode.FileFormatError.getCode());
            return;
        }
        log("#A5Ota.Start=" + reader.getLength() + ", crc=" + Integer.toHexString(reader.getCrc()));
        ByteBuffer buffer = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) CMD_START);
        buffer.putInt(reader.getLength());
        buffer.putInt(reader.getCrc());
        sendCommand(buffer.array());
    }

    public void cancel() {
        if (cancelled || finished) {
            return;
        }
        cancelled = true;
        log("#A5Ota.Cancel=" + offset);
        sendCommand(new byte[]{(byte) CMD_ABORT});
    }

    /**
     * File frames are not logged one by one; everything else is.
     */
    public boolean checkPrintPermission(UUID characteristic, int pushState, byte[] data) {
        return !GattUuids.APOLLO_DFU_DATA_CHARACTERISTIC_UUID.equals(characteristic);
    }

    private void handleReply(UUID characteristic, byte[] value) {
        if (cancelled || finished || value == null || value.length < 2
                || !GattUuids.APOLLO_DFU_CONTROL_CHARACTERISTIC_UUID.equals(characteristic)) {
            return;
        }
        int cmd = value[0] & 0x7F;
        int status = value[1] & 0xFF;
        if (status != 0) {
            log("#A5Ota.Failure=" + cmd + ", status=" + status);
            finish(LSUpgradeState.UpgradeFailure, LSErrorCode.FileVerifyError.getCode());
            return;
        }
        if (cmd == CMD_START) {
            sendBlock();
        } else if (cmd == CMD_BLOCK) {
            offset += currentBlock.getSize();
            worker.callbackUpgradeProgress((int) (reader.progressRatio(0, offset, reader.getLength()) * 100));
            if (offset >= reader.getLength()) {
                sendCommand(new byte[]{(byte) CMD_END});
            } else {
                sendBlock();
            }
        } else if (cmd == CMD_END) {
            finish(LSUpgradeState.UpgradeSuccess, 0);
        }
    }

    private void sendBlock() {
        currentBlock = reader.getBlockAt(offset);
        ByteBuffer buffer = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) CMD_BLOCK);
        buffer.putInt(currentBlock.getBlockOffset());
        buffer.putInt(currentBlock.getSize());
        buffer.putInt(currentBlock.getCrc32());
        sendCommand(buffer.array());
        byte[] frame;
        while ((frame = currentBlock.pollFrame()) != null) {
            worker.writeOtaFileData(frame, GattUuids.APOLLO_DFU_DATA_CHARACTERISTIC_UUID, 1);
        }
    }

    private void sendCommand(byte[] command) {
        worker.writeOtaDataPacket(command, GattUuids.APOLLO_DFU_CONTROL_CHARACTERISTIC_UUID, 2);
    }

    private void finish(LSUpgradeState state, int errorCode) {
        finished = true;
        log("#A5Ota.Result=" + state + ", error=" + errorCode);
        worker.callbackUpgradeState(state, errorCode);
    }

    private void log(String msg) {
        worker.printLogMessage(worker.getGeneralLogInfo(macAddress, msg, LogType.Upgrade_Message, null, true));
    }

    /**
     * The device data of a decoded A5 packet: its content without the trailing 4 crc bytes.
     */
    public static ATDeviceData toDeviceData(ProtoPacket packet) {
        byte[] content = packet == null ? null : packet.getContentData();
        if (content == null || content.length < 4) {
            return null;
        }
        return ATDataProfile.parseData(Arrays.copyOf(content, content.length - 4), null);
    }

    /**
     * A notice on the DFU service outside an update is an A5 packet (without command version); it
     * is decoded and handed to the listener's onValueReceived.
     */
    public static void handleDfuNotify(UUID characteristic, byte[] value, final ProtoListener listener) {
        if (listener == null) {
            return;
        }
        A5ProtoDecoder decoder = new A5ProtoDecoder(null, new ProtoListener() {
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
