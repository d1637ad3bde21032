/*
 * Runs a blood glucose meter session over GATT. On connect it queues fixed steps: enable
 * notifications, query serial, unit and version, read the Device Information characteristics, set
 * the time, request history, then wait for disconnect. Each step before the last advances only on
 * its own trigger: an enable or read completion, a matching response frame, or, for history,
 * completion of a write. decodePacket rebuilds 0x7B…0x7D frames from notification bytes, and
 * handlePakcet dispatches them to fill mDeviceInfo, gather glucose records and report status and
 * summaries. External pushes are accepted only in WAITING_FOR_DISCONNECT; their keys wait in
 * pushKeyMap for a matching frame.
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
import com.calrovia.plugin.ble.device.logic.push.IPushMessage;
import com.calrovia.plugin.ble.device.proto.IProtoAction;
import com.calrovia.plugin.ble.device.proto.IProtoMessage;
import com.calrovia.plugin.ble.device.proto.IProtoServiceProfiles;
import com.calrovia.plugin.ble.device.proto.IProtoWorker;
import com.calrovia.plugin.ble.link.gatt.IBGattClient;
import com.calrovia.plugin.ble.link.gatt.IBGattClientListener;
import com.calrovia.plugin.ble.link.gatt.IBGattConnectState;
import com.calrovia.plugin.ble.link.gatt.IBGattDisconnectState;
import com.calrovia.plugin.ble.link.gatt.IBGattMessage;
import com.calrovia.plugin.ble.link.gatt.IBGattOperation;
import com.calrovia.plugin.ble.link.gatt.IBGattPacket;
import com.calrovia.plugin.ble.link.gatt.IBGattService;
import com.calrovia.plugin.ble.link.log.ActionEvent;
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

/** 
 * @业务用途：血糖仪<br>
 */
public class BgmSyncWorker extends IProtoWorker {

    /**
     * Maps a command, written as at least two uppercase hex digits, to the key of the push message
     * that sent it. For example, cmd 0x12 is stored as "12" and 0x1299 as "1299".
     * callbackPushConfirm and callbackPushResponse remove entries as they report them, so each
     * stored key gets at most one result. The map is recreated empty on every connect.
     */
    private Map<String, String> pushKeyMap;
    public BgmSyncWorker(String mac) {
        super(mac);
    }

    @Override
    public void init(Context context, Handler handler, IBGattClientListener callback) {
        super.init(context, handler, callback);
    }

    /**
     * Resets the framing state and the push keys so nothing carries over from an earlier link,
     * then takes the first queued step (ENABLE_CHARACTERISTIC) and runs it. mBloodGlucoses is not
     * reset here.
     */
    @Override public void onConnected(IBGattClient mRxBleConnection, IBGattService mRxBleDeviceServices,
            int connectCount) {
        super.onConnected(mRxBleConnection, mRxBleDeviceServices, connectCount);
        updateDeviceConnectState(LSConnectState.ConnectSuccess);
        mDeviceInfo = (LSDeviceInfo) mRxBleConnection.getGattDevice();
        isSetNotifyDone = false;
        mPacketLength = 0;
        mBuffer = null;
        pushKeyMap = new ConcurrentSkipListMap<>();
        currentProtocolMessageQueue = createSyncMsgQueue();
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        //执行相应动作
        handleProtocolWorkingflow(currentWorkingflow);
    }

    @Override public void onDisconnect(IBGattDisconnectState disconnectState) {
        super.onDisconnect(disconnectState);
    }

    @Override public void onCancel(int connectCount) {
        super.onCancel(connectCount);
    }

    /**
     * Allows a reconnect whatever the attempt count.
     */
    @Override protected boolean getReconnectPermission(int count) {
        return true;
    }

    @Override protected void postHandleMessage(Message msg) {

    }

    /**
     * A ReadDone advances the flow only while READ_DEVICE_INFO is current, but every ReadDone, in
     * any step, sends the current mDeviceInfo to the app. EnableDone marks notifications as ready
     * and advances only while ENABLE_CHARACTERISTIC is current.
     */
    @Override protected void postCharacteristicActionStateChange(IBGattOperation action, UUID service,
            UUID characteristic) {
        if (IBGattOperation.ReadDone == action) {
            //实际读取完最后一个指令
            if (currentWorkingflow == IProtoAction.READ_DEVICE_INFO) {
                handleProtocolWorkingflow(getNextWorkingflow());
            }
            //回调数据给APP
            callbackDeviceData(mDeviceInfo);
        } else if (IBGattOperation.EnableDone == action) {
            isSetNotifyDone = true;
            if (currentWorkingflow == IProtoAction.ENABLE_CHARACTERISTIC) {
                handleProtocolWorkingflow(getNextWorkingflow());
            }
        }
    }

    /**
     * Only Device Information characteristics other than the serial number reach
     * parseCharacteristicReadResults. The serial is set from the SN response frame in handlePakcet
     * instead. handleNextBluetoothGattEvent is called for every read, parsed or not.
     */
    @Override protected void postCharacteristicRead(UUID service, UUID characteristic, byte[] data) {
        //分析设备信息服务的特征值，序列号除外
        if (IProtoServiceProfiles.DEVICEINFO_SERVICE_UUID.equals(service)) {
            if (characteristic != null && !characteristic.equals(
                    IProtoServiceProfiles.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
                parseCharacteristicReadResults(service, characteristic, data);
            }
        }
        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicWrite(UUID service, UUID characteristic, byte[] data, IBGattPacket packet) {
        // The history step advances on completion of any write while it is current, not when data
        // arrives. The flow therefore reaches WAITING_FOR_DISCONNECT while history frames may
        // still be coming in, and handlePakcet collects those frames in any step.
        handleNextBluetoothGattEvent();
        if (currentWorkingflow == IProtoAction.GET_HISTORY_DATA) {
            handleProtocolWorkingflow(getNextWorkingflow());
        }
    }

    @Override protected void postCharacteristicChange(UUID service, UUID characteristic, byte[] data) {
        // Notifications may split a frame or join several, so bytes go through decodePacket rather
        // than being parsed directly.
        decodePacket(data);
    }

    @Override protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }

    @Override protected boolean checkFileDataPrintPermission(UUID characteristic, int writeType, byte[] data) {
        return false;
    }

    @Override protected void postGattOperationTimeout(IBGattOperation action, IBGattMessage message) {

    }

    @Override protected void syncNextFile(String dataKey) {

    }

    /**
     * Setting commands are accepted only after the startup flow has reached
     * WAITING_FOR_DISCONNECT; earlier ones fail with ManagerStateError. The key is stored before
     * the write so the response frame can be matched back to it.
     */
    @Override protected void postPushMessage(IPushMessage pushMsg) {
        String log;
        if (pushMsg == null) {
            log = "failed to send setting cmd,no data.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
            return;
        }
        if (currentWorkingflow != IProtoAction.WAITING_FOR_DISCONNECT) {
            log = "failed to send setting cmd,state error." + currentWorkingflow;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
            onSettingPushResults(mDeviceAddress, pushMsg.getMsgKey(), false, LSErrorCode.ManagerStateError);
            return;
        }
        // A later push with the same command replaces the key stored here.
        pushKeyMap.put(String.format("%02X", pushMsg.getCmd()), pushMsg.getMsgKey());
        pushCmd(pushMsg.getCmd(), pushMsg.getData());
    }

    @Override protected String getWriteCharacteristicStatus() {
        return null;
    }
    /**
     血糖仪服务的数据包
     7B：包头
     第7、8字节：数据长度（大端）
     7D：包尾
     **/

    private int mPacketLength;
    /**
     * Holds the frame being reassembled, with a capacity of mPacketLength. It is null when no
     * multi-chunk frame is in progress.
     */
    private ByteBuffer mBuffer;
    private static final int CMD_START = 0x7B;
    private static final int CMD_END = 0x7D;
    /**
     * Glucose records gathered between a history request and the end-of-history frame.
     */
    private List<BloodGlucose> mBloodGlucoses;

    /**
     * The order of the add calls, not of creation, sets the step order. readMsg is built first but
     * runs fifth, after notifications are enabled, because the serial, unit and version responses
     * arrive as characteristic changes.
     */
    private Queue<IProtoMessage> createSyncMsgQueue() {
        Queue<IProtoMessage> queues = new LinkedList<>();
        IProtoMessage readMsg = new IProtoMessage(IProtoAction.READ_DEVICE_INFO);
        IProtoMessage enableMsg = new IProtoMessage(IProtoAction.ENABLE_CHARACTERISTIC);
        IProtoMessage getSnMsg = new IProtoMessage(IProtoAction.GET_SN);
        IProtoMessage getUnitMsg = new IProtoMessage(IProtoAction.GET_UNIT);
        IProtoMessage getVersionMsg = new IProtoMessage(IProtoAction.GET_VERSION);
        IProtoMessage syncTime = new IProtoMessage(IProtoAction.WRITE_UTC_TIME);
        IProtoMessage getData = new IProtoMessage(IProtoAction.GET_HISTORY_DATA);
        IProtoMessage endMsg = new IProtoMessage(IProtoAction.WAITING_FOR_DISCONNECT);
        queues.add(enableMsg);
        queues.add(getSnMsg);
        queues.add(getUnitMsg);
        queues.add(getVersionMsg);
        queues.add(readMsg);
        queues.add(syncTime);
        queues.add(getData);
        queues.add(endMsg);
        return queues;
    }

    /**
     * Starts one step but never advances the flow itself; the callbacks that see a step finish
     * call getNextWorkingflow. A null action is logged and ignored, and WAITING_FOR_DISCONNECT
     * sends nothing.
     */
    private void handleProtocolWorkingflow(IProtoAction protocolAction) {
        if (protocolAction == null) {
            String log = "failed to handle msg action,is null.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
            return;
        }
        if (protocolAction == IProtoAction.READ_DEVICE_INFO) {
            List<String> readNames = new ArrayList<>();
            //model
            readNames.add("2A24");
            //sn  serial number
            readNames.add("2A25");
            //固件版本
            readNames.add("2A26");
            //硬件版本
            readNames.add("2A27");
            //软件版本
            readNames.add("2A28");
            //manufacturer name
            readNames.add("2A29");

            readCharacteristic(readNames);
        } else if (protocolAction == IProtoAction.ENABLE_CHARACTERISTIC) {
            enableCharacteristic(null, mDeviceGattService.getEnableCharacteristics());
        } else if (protocolAction == IProtoAction.GET_SN) {
            BGQuerySetting settings = new BGQuerySetting(BGQueryCmd.SN);
            pushCmd(settings.getCmd(), settings.encodeCmdBytes());
        } else if (protocolAction == IProtoAction.GET_UNIT) {
            BGQuerySetting settings = new BGQuerySetting(BGQueryCmd.Unit);
            pushCmd(settings.getCmd(), settings.encodeCmdBytes());
        } else if (protocolAction == IProtoAction.GET_VERSION) {
            BGQuerySetting settings = new BGQuerySetting(BGQueryCmd.Version);
            pushCmd(settings.getCmd(), settings.encodeCmdBytes());
        } else if (protocolAction == IProtoAction.WRITE_UTC_TIME) {
            BGTimeSetting settings = new BGTimeSetting();
            pushCmd(settings.getCmd(), settings.encodeCmdBytes());
        } else if (protocolAction == IProtoAction.GET_HISTORY_DATA) {
            // Starts a fresh list so records from an earlier transfer are not counted again.
            mBloodGlucoses = new ArrayList<>();
            BGQuerySetting settings = new BGQuerySetting(BGQueryCmd.HistoricalData);
            pushCmd(settings.getCmd(), settings.encodeCmdBytes());
        } else if (protocolAction == IProtoAction.WAITING_FOR_DISCONNECT) {
            //等待设备断开，无需处理
        } else {
            String log = "failed to handle msg action,undefined=" + protocolAction;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
            return;
        }
    }

    /**
     * Commands go out as write-without-response, and a null or empty command is logged and
     * dropped. After the bytes are passed to addRsponsePacket, handleNextBluetoothGattEvent is
     * called to move the outgoing operations along.
     */
    @SuppressLint("InlinedApi") private synchronized void writeCommandToDevice(int cmd, byte[] cmdByte,
            UUID serviceUUID, UUID characteristicWriteUUID) {
        String log;
        //检测指令的正确有效性
        if (cmdByte == null || cmdByte.length == 0) {
            log = "#OnCommandWrite.Failed = No Data!";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
            return;
        }
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        addRsponsePacket(cmdByte, serviceUUID, characteristicWriteUUID, writeType, cmd, null);
        handleNextBluetoothGattEvent();
    }

    /**
     * Each of the four handled states is passed on the same way; any other state is ignored.
     */
    private void updateDeviceConnectState(LSConnectState connectState) {
        if (LSConnectState.ConnectSuccess == connectState) {
            callbackConnectState(IBGattConnectState.getConnectionStatus(connectState.getStatus()));
        } else if (LSConnectState.Disconnect == connectState) {
            callbackConnectState(IBGattConnectState.getConnectionStatus(connectState.getStatus()));
        } else if (LSConnectState.ConnectFailure == connectState) {
            callbackConnectState(IBGattConnectState.getConnectionStatus(connectState.getStatus()));
        } else if (LSConnectState.Connecting == connectState) {
            callbackConnectState(IBGattConnectState.getConnectionStatus(connectState.getStatus()));
        }
    }

    //执行下发操作
    private void pushCmd(int cmd, byte[] data) {
        // Empty data returns without writing and without reporting any result.
        if (data == null || data.length == 0) {
            return;
        }
        //发送命令
        writeCommandToDevice(cmd, data, IProtoServiceProfiles.SERVICE_UUID_BLOOD_GLUCOSE_METER,
                IProtoServiceProfiles.CHARACTERISTIC_UUID_BGM_WRITE);
    }

    /**
     * A chunk starting with 0x7B opens a frame. When its length field gives size, the frame is
     * expected to be size + 14 bytes; size 5 gives 19. Chunks that do not start with 0x7B are
     * appended to the open buffer, or dropped if none is open. Bytes beyond the expected length
     * are split off and decoded again as a new chunk, so one notification can carry the end of one
     * frame and the start of the next.
     */
    private void decodePacket(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        int flag = ByteUtils.toUnsignedInt(data[0]);
        if (CMD_START == flag) {
            //再检查数据是否为标准格式
            int size = getSizeOfPacket(data);
            // A size of 0 means fewer than 9 bytes or a zero length field. Such a chunk is handled
            // only if it forms a whole frame from 0x7B to 0x7D, and any open buffer is left
            // untouched.
            if (size <= 0) {
                if (checkPacket(data)) {
                    BgmPacket packet = new BgmPacket(data);
                    handlePakcet(packet);
                } else {
                    String log = "#BgmPacket.Exception,length is 0";
                    printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
                }
                return;
            }
            mPacketLength = (size + 6 + 8);
            // Replaces any partly filled buffer, so a new header with a nonzero length abandons an
            // unfinished frame.
            mBuffer = ByteBuffer.allocate(mPacketLength);
            // A chunk of exactly the expected length goes to the else branch and is handled by the
            // final checkBufferData below.
            if (data.length > mPacketLength) {
                mBuffer.put(data, 0, mPacketLength);
                checkBufferData(mBuffer);
                mBuffer = null;
                //剩余的部分放在正常数据去处理
                byte[] tail = Arrays.copyOfRange(data, mPacketLength, data.length);
                decodePacket(tail);
            } else {
                mBuffer.put(data);
            }

        } else {
            if (mBuffer != null) {
                int mergeSize = data.length + mBuffer.position();
                // For example, with 19 bytes expected, 15 already buffered and 10 arriving, 4
                // bytes finish this frame and the other 6 are decoded as a new chunk.
                if (mergeSize > mPacketLength) {
                    byte[] head = new byte[mPacketLength - mBuffer.position()];
                    System.arraycopy(data, 0, head, 0, head.length);
                    mBuffer.put(head);
                    checkBufferData(mBuffer);
                    mBuffer = null;
                    //剩余的部分放在正常数据去处理
                    byte[] tail = new byte[data.length - head.length];
                    System.arraycopy(data, head.length, tail, 0, tail.length);
                    decodePacket(tail);
                } else {
                    mBuffer.put(data);
                }
            }
        }
        //解析已经完整的Buffer数据
        if (checkBufferData(mBuffer)) {
            mBuffer = null;
        }
    }

    /**
     * A frame counts as complete only when exactly mPacketLength bytes are buffered and the last
     * one is 0x7D. A full buffer ending in any other byte returns false and stays until the next
     * chunk replaces or discards it.
     */
    private boolean checkBufferData(ByteBuffer buffer) {
        //检测是否错误
        if (buffer == null) {
            return false;
        }
        // array() covers the whole allocation, so it is trimmed to the bytes written so far.
        byte[] data = buffer.array();
        data = Arrays.copyOf(data, buffer.position());
        int code = ByteUtils.toUnsignedInt(data[data.length - 1]);
        if (CMD_END == code && buffer.position() == mPacketLength) {
            BgmPacket packet = new BgmPacket(data);
            handlePakcet(packet);
            return true;
        }
        return false;
    }

    private boolean checkPacket(byte[] data) {
        //长度为0、首尾不匹配，则认为是异常数据
        if (data == null || data.length == 0) {
            return false;
        }
        int start = ByteUtils.toUnsignedInt(data[0]);
        int end = ByteUtils.toUnsignedInt(data[data.length - 1]);
        return start == CMD_START && end == CMD_END;
    }

    /**
     * Reads bytes 7 and 8 as an unsigned big-endian length; for example, 0x00 0x05 gives 5. Chunks
     * under 9 bytes give 0.
     */
    private int getSizeOfPacket(byte[] data) {
        if (data.length < 9) {
            return 0;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.position(7);
        return ByteUtils.toUnsignedInt(buffer.getShort());
    }

    //根据协议类型解析数据包：设备信息、状态、历史数据，并回调
    private void handlePakcet(BgmPacket packet) {
        // A response that matches the current query step advances the flow. Responses arriving in
        // other steps only update mDeviceInfo and answer any pending push. After the branches, any
        // push still waiting on this frame's own protocol code is confirmed.
        BgmProtocol protocol = BgmProtocol.getProtocol(packet.getProtocolCode());
        String log;
        if (BgmProtocol.SN == protocol) {
            //解析内容
            if (packet.getContent() != null && packet.getContent().length > 3) {
                byte[] content = new byte[packet.getContent().length - 3];
                System.arraycopy(packet.getContent(), 3, content, 0, content.length);
                mDeviceInfo.setDeviceSn(BgmUtils.parseString(content));
            }

            if (currentWorkingflow == IProtoAction.GET_SN) {
                handleProtocolWorkingflow(getNextWorkingflow());
            }
            callbackPushResponse(BGQueryCmd.SN.getValue(), mDeviceInfo.getDeviceSn());
        } else if (BgmProtocol.Unit == protocol) {
            mDeviceInfo.setDeviceUnit(BgmUtils.parseUnit(packet.getContent()));

            if (currentWorkingflow == IProtoAction.GET_UNIT) {
                handleProtocolWorkingflow(getNextWorkingflow());
            }
            callbackPushResponse(BGQueryCmd.Unit.getValue(), mDeviceInfo.getDeviceUnit());
        } else if (BgmProtocol.SoftwareVersion == protocol) {
            mDeviceInfo.setSoftwareVersion(BgmUtils.parseString(packet.getContent()));
            if (currentWorkingflow == IProtoAction.GET_VERSION) {
                handleProtocolWorkingflow(getNextWorkingflow());
            }
            callbackPushResponse(BGQueryCmd.Version.getValue(), mDeviceInfo.getSoftwareVersion());
        } else if (BgmProtocol.SyncTime == protocol) {
            log = "#SyncTime.Resp=" + ByteUtils.byte2hexString(packet.getContent());
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Data_Parse, null, true));
            if (currentWorkingflow == IProtoAction.WRITE_UTC_TIME) {
                handleProtocolWorkingflow(getNextWorkingflow());
            }
        } else if (BgmProtocol.DeviceStatus == protocol) {
            BGStatusInfo info = new BGStatusInfo(packet.getContent(), mDeviceInfo.getDeviceUnit());
            // Any status other than TestResult is answered with a fixed frame. pushCmd does not
            // record it in pushKeyMap, so no push result follows.
            if (info.getStatus() != BGStatus.TestResult) {
                String cmd = "7B01100120129900000C0504077D";
                pushCmd(0x1299, ByteUtils.hexStringToBytes(cmd));
            }
            info.setBroadcastId(mDeviceInfo.getBroadcastID());
            callbackDeviceData(info);
        } else if (BgmProtocol.Disconnect == protocol) {
            // A Disconnect frame's content is not used; it is reported as a PowerOff status.
            BGStatusInfo info = new BGStatusInfo(null, mDeviceInfo.getDeviceUnit());
            info.setStatus(BGStatus.PowerOff);
            info.setBroadcastId(mDeviceInfo.getBroadcastID());
            callbackDeviceData(info);
        } else if (BgmProtocol.AllHistoryData == protocol || BgmProtocol.HistoryData == protocol) {
            //历史数据
            BloodGlucose glucose = new BloodGlucose(packet.getContent(), mDeviceInfo.getDeviceUnit(), false);
            // The list is null only if no history step has run in this worker yet.
            if (mBloodGlucoses == null) {
                mBloodGlucoses = new ArrayList<>();
            }
            log = "#" + glucose.toString();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Data_Parse, null, true));
            mBloodGlucoses.add(glucose);
        } else if (BgmProtocol.EndOfHistoryData == protocol) {
            // Answers a pending HistoricalData push before the summary is sent.
            callbackPushConfirm(BGQueryCmd.HistoricalData.getValue(), true);
            if (mBloodGlucoses != null) {
                //历史数据结束
                log = "#BGDataSummary.Size=" + mBloodGlucoses.size();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Data_Parse, null, true));
                // The count is the list size, so a second end-of-history frame with no records in
                // between reports 0 records.
                BGDataSummary dataSummary = new BGDataSummary(mBloodGlucoses.size(), mBloodGlucoses);
                dataSummary.setBroadcastId(mDeviceInfo.getBroadcastID());
                callbackDeviceData(dataSummary);
                String cmd = "7B01100120129900000C0504077D";
                pushCmd(0x0012, ByteUtils.hexStringToBytes(cmd));
                // A new list so the next transfer starts empty.
                mBloodGlucoses = new ArrayList<>();
            } else {
                log = "No History Data!";
                printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
            }
        }

        callbackPushConfirm(protocol.getCode(), true);
    }

    /**
     * The command is formatted the same way as in postPushMessage so the keys match. A matched key
     * is removed and reported; an unmatched command is only logged.
     */
    private void callbackPushConfirm(int cmd, boolean state) {
        if (pushKeyMap == null || pushKeyMap.size() == 0) {
            return;
        }
        String key = String.format("%02X", cmd);
        String pushKey = pushKeyMap.remove(key);

        String log =
                "#PushConfirm.Cmd=" + String.format("%02X", cmd) + "; Key=" + pushKey + "; State=" + state;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
        if (pushKey == null) {
            return;
        }
        if (state) {
            onSettingPushResults(mDeviceAddress, pushKey, true, LSErrorCode.Success);
        } else {
            onSettingPushResults(mDeviceAddress, pushKey, false, LSErrorCode.DeviceUnsupported);
        }

    }

    /**
     * Removes the key and reports both the value and a success result. For example, a serial
     * response with a push pending under the serial query code hands over the serial string.
     */
    private void callbackPushResponse(int cmd, Object response) {
        if (pushKeyMap == null || pushKeyMap.size() == 0) {
            return;
        }
        String key = String.format("%02X", cmd);
        String pushKey = pushKeyMap.remove(key);
        String log =
                "#PushResp.Cmd=" + String.format("%02X", cmd) + "; Key=" + pushKey + "; obj=" + response;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
        if (pushKey == null) {
            return;
        }
        onSettingPushResponse(mDeviceAddress, pushKey, response);
        onSettingPushResults(mDeviceAddress, pushKey, true, LSErrorCode.Success);
    }
}
