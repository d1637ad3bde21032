/*
 * Drives one glucose-meter session over BLE. On connect it runs a fixed workflow queue: enable
 * notifications, query the serial number, unit and software version, read the device-information
 * characteristics, write the time, request history, then wait for disconnect. It moves to the next
 * step only when the matching event arrives. Notification bytes are reassembled into frames in
 * onDataReceived, parsed by BgmPacket and dispatched by command code in handleBgmPacket, which
 * fills mDeviceInfo, collects glucose records and reports results. Pushed commands are accepted
 * only in the final waiting state and are tracked by command code in pendingPushes until a reply
 * with that code resolves them.
 */
package com.calrovia.plugin.ble.device.proto.bgm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.bgm.BGDataSummary;
import com.calrovia.plugin.ble.data.bgm.BGQueryCmd;
import com.calrovia.plugin.ble.data.bgm.BGQuerySetting;
import com.calrovia.plugin.ble.data.bgm.BGStatus;
import com.calrovia.plugin.ble.data.bgm.BGStatusInfo;
import com.calrovia.plugin.ble.data.bgm.BGTimeSetting;
import com.calrovia.plugin.ble.data.bgm.BloodGlucose;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.GattOperation;
import com.calrovia.plugin.ble.link.gatt.GattOperationType;
import com.calrovia.plugin.ble.link.gatt.GattPacket;
import com.calrovia.plugin.ble.link.gatt.GattService;
import com.calrovia.plugin.ble.link.gatt.GattStateCallback;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

public class BloodGlucoseProtocol extends BaseDeviceProtocol {

    /**
     * Collects records between a history request and the end-of-history packet. It is replaced by
     * a new list after each summary is reported.
     */
    private List<BloodGlucose> glucoseList;
    /**
     * 待处理的推送消息
     */
    private Map<String, String> pendingPushes;

    /**
     * Holds a frame being assembled from several notifications, sized to expectedLength (the
     * content length plus 14, taken from the frame's length field). Null means no frame is in
     * progress.
     */
    private ByteBuffer pendingBuffer;
    private int expectedLength;

    public BloodGlucoseProtocol(String deviceAddress) {
        super(deviceAddress);
    }

    @Override
    public void init(Context context, Handler handler, GattStateCallback wrapper) {
        super.init(context, handler, wrapper);
    }

    /**
     * Resets all per-connection parsing and push state before starting the workflow, so leftovers
     * from an earlier connection are not mixed into new data. The first queued step,
     * ENABLE_CHARACTERISTIC, runs at once.
     */
    @Override
    public void onConnected(GattConnectionWorker connectionWork, GattService bluetoothGattService, int bluetoothProfile) {
        super.onConnected(connectionWork, bluetoothGattService, bluetoothProfile);
        notifyConnectState(LSConnectState.ConnectSuccess);
        mDeviceInfo = (LSDeviceInfo) connectionWork.getConnectParams();
        isSetNotifyDone = false;
        expectedLength = 0;
        pendingBuffer = null;
        pendingPushes = new ConcurrentSkipListMap<>();
        currentProtocolMessageQueue = buildWorkflowQueue();
        // remove() throws on an empty queue, but buildWorkflowQueue always returns eight entries.
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        runWorkflowState(currentWorkingflow);
    }

    @Override
    public void onDisconnect(DisconnectReason reason) {
        super.onDisconnect(reason);
    }

    @Override
    public void onCancel(int code) {
        super.onCancel(code);
    }

    /**
     * Grants every reconnect attempt, whatever the count.
     */
    @Override
    protected boolean getReconnectPermission(int reconnectCount) {
        return true;
    }

    @Override
    protected void postGattOperationTimeout(GattOperationType operation2, GattOperation o) {

    }

    @Override
    protected void postHandleMessage(Message msg) {

    }

    /**
     * ReadDone advances only from READ_DEVICE_INFO but reports mDeviceInfo on every ReadDone.
     * EnableDone marks notifications ready and advances only from ENABLE_CHARACTERISTIC, so an
     * event that arrives during another step does not skip that step.
     */
    @Override
    protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid) {
        if (GattOperationType.ReadDone == operation) {
            if (currentWorkingflow == DeviceOperationState.READ_DEVICE_INFO) {
                runWorkflowState(getNextWorkingflow());
            }
            callbackDeviceData(mDeviceInfo);
        } else if (GattOperationType.EnableDone == operation) {
            isSetNotifyDone = true;
            if (currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {
                runWorkflowState(getNextWorkingflow());
            }
        }
    }

    /**
     * Reads from the device-information service update mDeviceInfo, except the serial-number
     * characteristic, whose value is ignored here. The serial number is set from the SN reply in
     * handleBgmPacket.
     */
    @Override
    protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
            if (null != characteristicUuid && !characteristicUuid.equals(GattUuids.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
                parseCharacteristicReadResults(serviceUuid, characteristicUuid, data);
            }
        }
        handleNextBluetoothGattEvent();
    }

    /**
     * GET_HISTORY_DATA advances as soon as its write completes, not when the end-of-history packet
     * arrives. The workflow can therefore reach WAITING_FOR_DISCONNECT while records are still
     * streaming in; the other command steps wait for their reply packets.
     */
    @Override
    protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet) {
        handleNextBluetoothGattEvent();
        if (currentWorkingflow == DeviceOperationState.GET_HISTORY_DATA) {
            runWorkflowState(getNextWorkingflow());
        }
    }

    /**
     * Every notification, from any characteristic, goes to the frame reassembler.
     */
    @Override
    protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        onDataReceived(data);
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }

    @Override
    protected void postPushMessage(DeviceContext message) {
        if (null == message) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to send setting cmd,no data."
                    , LogType.Warning_Message, null, true));
            return;
        }
        // Pushes are refused unless the workflow has reached WAITING_FOR_DISCONNECT, so they
        // cannot interleave with the startup steps. A refusal is reported at once with
        // ManagerStateError.
        if (currentWorkingflow != DeviceOperationState.WAITING_FOR_DISCONNECT) {
            //非工作中...
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to send setting cmd,state error."
                    + currentWorkingflow, LogType.Warning_Message, null, true));
            onSettingPushResults(mDeviceAddress, message.getMsgKey(), false, LSErrorCode.ManagerStateError);
            return;
        }
        // The key is the command as uppercase hex of at least two digits, e.g. 0x13 gives "13" and
        // 0x1299 gives "1299". A second push with the same command replaces the earlier message
        // key, which then never receives a result.
        pendingPushes.put(String.format("%02X", message.getCmd()), message.getMsgKey());
        sendCommand(message.getCmd(), message.getData());
    }

    //重写同步的方法..

    @Override
    protected void syncNextFile(String s) {

    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value) {
        return false;
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    /**
     * 构建数据工作流
     *
     * @return DeviceWorkflowQueue
     */
    private Queue<ProtoMessage> buildWorkflowQueue() {
        Queue<ProtoMessage> list = new LinkedList<>();
        ProtoMessage infoMessage = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
        ProtoMessage enableMessage = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);
        ProtoMessage snMessage = new ProtoMessage(DeviceOperationState.GET_SN);
        ProtoMessage unitMessage = new ProtoMessage(DeviceOperationState.GET_UNIT);
        ProtoMessage versionMessage = new ProtoMessage(DeviceOperationState.GET_VERSION);
        ProtoMessage timeMessage = new ProtoMessage(DeviceOperationState.WRITE_UTC_TIME);
        ProtoMessage historyMessage = new ProtoMessage(DeviceOperationState.GET_HISTORY_DATA);
        ProtoMessage waitDisconnectMessage = new ProtoMessage(DeviceOperationState.WAITING_FOR_DISCONNECT);

        // Queue order decides step order. infoMessage is created first but queued fifth, after the
        // three query commands. The wait step must stay last because pushes are accepted only
        // there.
        list.add(enableMessage);
        list.add(snMessage);
        list.add(unitMessage);
        list.add(versionMessage);
        list.add(infoMessage);
        list.add(timeMessage);

        list.add(historyMessage);
        list.add(waitDisconnectMessage);
        return list;
    }


    /**
     * Starts one step. Every step except WAITING_FOR_DISCONNECT issues a read, a notify-enable or
     * a command write, and that step's completion handler later moves the workflow on. A null
     * action is logged and leaves the workflow where it is.
     */
    private void runWorkflowState(DeviceOperationState action) {
        if (null == action) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null."
                    , LogType.Warning_Message, null, true));
            return;
        }
        if (action == DeviceOperationState.READ_DEVICE_INFO) {
            List<String> list = new ArrayList<>();
            list.add("2A24");
            list.add("2A25");
            list.add("2A26");
            list.add("2A27");
            list.add("2A28");
            list.add("2A29");
            readCharacteristic(list);
        } else if (action == DeviceOperationState.ENABLE_CHARACTERISTIC) {
            enableCharacteristic(null, mDeviceGattService.getNotifyCharacteristics());
        } else if (action == DeviceOperationState.GET_SN) {
            BGQuerySetting querySetting = new BGQuerySetting(BGQueryCmd.SN);
            sendCommand(querySetting.getCmd(), querySetting.encodeCmdBytes());
        } else if (action == DeviceOperationState.GET_UNIT) {
            BGQuerySetting querySetting = new BGQuerySetting(BGQueryCmd.Unit);
            sendCommand(querySetting.getCmd(), querySetting.encodeCmdBytes());
        } else if (action == DeviceOperationState.GET_VERSION) {
            BGQuerySetting querySetting = new BGQuerySetting(BGQueryCmd.Version);
            sendCommand(querySetting.getCmd(), querySetting.encodeCmdBytes());
        } else if (action == DeviceOperationState.WRITE_UTC_TIME) {
            BGTimeSetting timeSetting = new BGTimeSetting();
            sendCommand(timeSetting.getCmd(), timeSetting.encodeCmdBytes());
        } else if (action == DeviceOperationState.GET_HISTORY_DATA) {
            // Each history request gets a fresh list, so records from an earlier request are not
            // counted in this summary.
            glucoseList = new ArrayList<>();
            BGQuerySetting querySetting = new BGQuerySetting(BGQueryCmd.HistoricalData);
            sendCommand(querySetting.getCmd(), querySetting.encodeCmdBytes());
        } else if (action == DeviceOperationState.WAITING_FOR_DISCONNECT) {

        } else {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,undefined="
                    + action, LogType.Warning_Message, null, true));
        }
    }


    /**
     * Queues the bytes as a write-without-response on the given service and characteristic, then
     * calls handleNextBluetoothGattEvent. The method is synchronized on this instance, so
     * concurrent callers queue one at a time.
     */
    @SuppressLint("InlinedApi")
    private synchronized void onCommandWritten(int cmd, byte[] data, UUID protocolId, UUID cid) {
        if (null == data || data.length == 0) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "#OnCommandWrite.Failed = No Data!"
                    , LogType.Warning_Message, null, true));
            return;
        }
        addRsponsePacket(data, protocolId, cid, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, cmd, null);
        handleNextBluetoothGattEvent();
    }


    /**
     * 通知连接状态
     *
     * @param connectState connectState
     */
    private void notifyConnectState(LSConnectState connectState) {
        // Only these four states are forwarded, converted through their status value; any other
        // LSConnectState is dropped.
        if ((LSConnectState.ConnectSuccess == connectState) || (LSConnectState.Disconnect == connectState)
                || (LSConnectState.ConnectFailure == connectState) || (LSConnectState.Connecting == connectState)) {
            callbackConnectState(ConnectState.fromValue(connectState.getStatus()));
        }
    }


    /**
     * 发送命令
     *
     * @param cmd  cmd
     * @param data content
     */
    private void sendCommand(int cmd, byte[] data) {
        // Null or empty data sends nothing and reports no push result. Every command goes to the
        // write characteristic of the glucose service.
        if (null == data || data.length == 0) {
            return;
        }
        onCommandWritten(cmd, data, GattUuids.SERVICE_UUID_BLOOD_GLUCOSE_METER
                , GattUuids.CHARACTERISTIC_UUID_BGM_WRITE);
    }

    /**
     * Rebuilds frames from notification chunks. A chunk starting with 0x7B opens a frame whose
     * total size is the length field plus 14; later chunks not starting with 0x7B are appended
     * until that size is reached. Surplus bytes are fed back in as the start of the next chunk,
     * and chunks that neither open nor continue a frame are dropped. For example, with length 30
     * the frame is 44 bytes: three 20-byte chunks fill 20, then 40, then 4 more, and the last 16
     * bytes are processed again.
     */
    private void onDataReceived(byte[] data) {
        if (null == data || 0 == data.length) return;

        if (0x7B == ByteUtils.byteToInt(data[0])) {
            int length = readPacketLength(data);
            // A zero length (the field is zero, or there are fewer than 9 bytes to read it from)
            // takes the chunk as a whole frame if it also ends with 0x7D. Either way, nothing is
            // buffered.
            if (length <= 0) {
                if (isCompletePacket(data)) {
                    BgmPacket packet = new BgmPacket(data);
                    handleBgmPacket(packet);
                } else {
                    printLogMessage(getGeneralLogInfo(mDeviceAddress, "#BgmPacket.Exception,length is 0"
                            , LogType.Warning_Message, null, true));
                }
                return;
            }
            // 14 = 9 head bytes + 4 check bytes + 1 end byte; e.g. length 5 gives 19. A new start
            // byte replaces any partly filled buffer.
            expectedLength = length + 2 + 12;
            pendingBuffer = ByteBuffer.allocate(expectedLength);
            // Bytes past this frame belong to the next one. The frame is parsed from its first
            // expectedLength bytes and the rest is handled recursively.
            if (data.length > expectedLength) {
                pendingBuffer.put(data, 0, expectedLength);
                tryCompletePacket(pendingBuffer);
                pendingBuffer = null;
                onDataReceived(Arrays.copyOfRange(data, expectedLength, data.length));
            } else {
                pendingBuffer.put(data);
            }
        } else if (null != pendingBuffer) {
            // Only the bytes that complete the frame are taken. If the frame fails the end-byte or
            // size check, the buffer is kept, and the remainder is still processed.
            if (data.length + pendingBuffer.position() > expectedLength) {
                byte[] first = new byte[expectedLength - pendingBuffer.position()];
                System.arraycopy(data, 0, first, 0, first.length);
                pendingBuffer.put(first);
                if (tryCompletePacket(pendingBuffer)) {
                    pendingBuffer = null;
                }
                byte[] nextData = new byte[data.length - first.length];
                System.arraycopy(data, first.length, nextData, 0, nextData.length);
                onDataReceived(nextData);
            } else {
                pendingBuffer.put(data);
            }
        }
        // This final check covers a chunk that filled the frame exactly, e.g. a 19-byte chunk for
        // length 5.
        if (tryCompletePacket(pendingBuffer)) {
            pendingBuffer = null;
        }
    }

    /**
     * Parses the buffer only when it holds exactly expectedLength bytes and its last written byte
     * is 0x7D. Returns whether a packet was handled, so the caller can clear the buffer.
     */
    private boolean tryCompletePacket(ByteBuffer pendingBuffer) {
        if (null == pendingBuffer) return false;

        byte[] array = Arrays.copyOf(pendingBuffer.array(), pendingBuffer.position());
        if (ByteUtils.byteToInt(array[array.length - 1]) == 0x7D) {
            if (pendingBuffer.position() == expectedLength) {
                BgmPacket packet = new BgmPacket(array);
                handleBgmPacket(packet);
                return true;
            }
        }
        return false;
    }

    private boolean isCompletePacket(byte[] array) {
        if (null == array || array.length == 0) {
            return false;
        }
        int head = ByteUtils.byteToInt(array[0]);
        int tail = ByteUtils.byteToInt(array[array.length - 1]);
        return (head == 0x7B) && (tail == 0x7D);
    }

    /**
     * Reads the unsigned big-endian length at offsets 7 and 8, after the header, the 4 address
     * bytes and the two code bytes. Returns 0 for chunks under 9 bytes.
     */
    private int readPacketLength(byte[] data) {
        if (data.length < 9) {
            return 0;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.position(7);
        return ByteUtils.toUnsignedShort(byteBuffer.getShort());
    }

    /**
     * Dispatches on the packet's protocol code. Each reply stores its value, advances the workflow
     * only if it is waiting on that reply, and answers any matching pending push. Every packet,
     * including Unknown ones, ends by reporting success for a push keyed by its own code.
     */
    private void handleBgmPacket(BgmPacket packet) {
        BgmCommand command = BgmCommand.fromCode(packet.getProtocolCode());

        if (BgmCommand.SN == command) {
            // The first three content bytes are skipped before the serial text; e.g. 11 content
            // bytes give an 8-byte string. With 3 or fewer bytes, the stored serial is left
            // unchanged.
            if (null != packet.getContent() && packet.getContent().length > 3) {
                byte[] content = new byte[packet.getContent().length - 3];
                System.arraycopy(packet.getContent(), 3, content, 0, content.length);
                mDeviceInfo.setDeviceSn(BgmFieldParser.parseSerialNumber(content));
            }
            if (currentWorkingflow == DeviceOperationState.GET_SN) {
                runWorkflowState(getNextWorkingflow());
            }
            sendCommandResponse(BGQueryCmd.SN.getValue(), mDeviceInfo.getDeviceSn());
        } else if (BgmCommand.Unit == command) {
            mDeviceInfo.setDeviceUnit(BgmFieldParser.parseUnit(packet.getContent()));
            if (currentWorkingflow == DeviceOperationState.GET_UNIT) {
                runWorkflowState(getNextWorkingflow());
            }
            sendCommandResponse(BGQueryCmd.Unit.getValue(), mDeviceInfo.getDeviceUnit());
        } else if (BgmCommand.SoftwareVersion == command) {
            mDeviceInfo.setSoftwareVersion(BgmFieldParser.parseSerialNumber(packet.getContent()));
            if (currentWorkingflow == DeviceOperationState.GET_VERSION) {
                runWorkflowState(getNextWorkingflow());
            }
            sendCommandResponse(BGQueryCmd.Version.getValue(), mDeviceInfo.getSoftwareVersion());
        } else if (BgmCommand.SyncTime == command) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "#SyncTime.Resp=" +
                    ByteUtils.toHexString(packet.getContent()), LogType.Data_Parse, null, true));
            if (currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME) {
                runWorkflowState(getNextWorkingflow());
            }
        } else if (BgmCommand.DeviceStatus == command) {
            // Status is decoded with the unit stored from the Unit reply. Any status other than
            // TestResult sends a fixed command frame before the status is reported.
            BGStatusInfo statusInfo = new BGStatusInfo(packet.getContent(), mDeviceInfo.getDeviceUnit());
            if (statusInfo.getStatus() != BGStatus.TestResult) {
                sendCommand(0x1299, ByteUtils.hexToBytes("7B01100120129900000C0504077D"));
            }
            statusInfo.setBroadcastId(mDeviceInfo.getBroadcastID());
            callbackDeviceData(statusInfo);
        } else if (BgmCommand.Disconnect == command) {
            // A disconnect packet is reported as a PowerOff status with no content.
            BGStatusInfo statusInfo = new BGStatusInfo(null, mDeviceInfo.getDeviceUnit());
            statusInfo.setStatus(BGStatus.PowerOff);
            statusInfo.setBroadcastId(mDeviceInfo.getBroadcastID());
            callbackDeviceData(statusInfo);
        } else if (BgmCommand.AllHistoryData == command || BgmCommand.HistoryData == command) {
            // Both history packet kinds add one record. The list is also created here, so records
            // that arrive before GET_HISTORY_DATA still have somewhere to go.
            BloodGlucose bloodGlucose = new BloodGlucose(packet.getContent(), mDeviceInfo.getDeviceUnit(), false);
            if (null == glucoseList) {
                glucoseList = new ArrayList<>();
            }
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "#" + bloodGlucose.toString()
                    , LogType.Data_Parse, null, true));
            glucoseList.add(bloodGlucose);
        } else if (BgmCommand.EndOfHistoryData == command) {
            // The pending history push is resolved before the summary is built, even when no list
            // exists.
            sendCommandResult(BGQueryCmd.HistoricalData.getValue(), true);
            if (null != glucoseList) {
                printLogMessage(getGeneralLogInfo(mDeviceAddress, "#BGDataSummary.Size=" +
                        glucoseList.size(), LogType.Data_Parse, null, true));
                // Because GET_HISTORY_DATA creates the list, a summary with zero records is still
                // reported when the request returned nothing. The "No History Data" branch runs
                // only if no list was ever created.
                BGDataSummary dataSummary = new BGDataSummary(glucoseList.size(), glucoseList);
                dataSummary.setBroadcastId(mDeviceInfo.getBroadcastID());
                callbackDeviceData(dataSummary);

                sendCommand(0x12, ByteUtils.hexToBytes("7B01100120129900000C0504077D"));
                glucoseList = new ArrayList<>();
            } else {
                printLogMessage(getGeneralLogInfo(mDeviceAddress, "No History Data!"
                        , LogType.Warning_Message, null, true));
            }
        }

        // 确认该指令对应的推送结果
        sendCommandResult(command.getCode(), true);
    }

    /**
     * 设置命令推送结果
     *
     * @param cmd    cmd
     * @param result result
     */
    private void sendCommandResult(int cmd, boolean result) {
        // Removes the pending push keyed by cmd, in the same hex form postPushMessage used, and
        // reports it. A missing key is only logged, so an unsolicited reply, or a second reply for
        // the same command, reports nothing. A false result is reported as DeviceUnsupported.
        if (null == pendingPushes || pendingPushes.size() == 0) {
            return;
        }
        String key = String.format("%02X", cmd);
        String msgKey = pendingPushes.remove(key);
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "#PushConfirm.Cmd=" + key + "; Key="
                + msgKey + "; State=" + result, LogType.Warning_Message, null, true));

        if (null == msgKey) {
            return;
        }
        if (result) {
            onSettingPushResults(mDeviceAddress, msgKey, true, LSErrorCode.Success);
        } else {
            onSettingPushResults(mDeviceAddress, msgKey, false, LSErrorCode.DeviceUnsupported);
        }
    }

    /**
     * Works like sendCommandResult but first passes the reply value back, then reports success. A
     * null value, such as an unset serial number, is still passed on.
     */
    private void sendCommandResponse(int cmd, Object result) {
        if (null == pendingPushes || pendingPushes.size() == 0) {
            return;
        }
        String key = String.format("%02X", cmd);
        String msgKey = pendingPushes.remove(key);
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "#PushResp.Cmd=" + key + "; Key="
                + msgKey + "; obj=" + result, LogType.Warning_Message, null, true));
        if (null == msgKey) {
            return;
        }
        onSettingPushResponse(mDeviceAddress, msgKey, result);
        onSettingPushResults(mDeviceAddress, msgKey, true, LSErrorCode.Success);
    }


}
