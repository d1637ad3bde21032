/*
 * Runs BluFi Wi-Fi provisioning for one device address. On connect it resets the session state and
 * works through a queue of setup steps: enable notifications, request the MTU, then wait; GATT
 * callbacks move it from one step to the next through handleWorkflow. Once it is waiting, each
 * pushed BFConfigSetting is encoded with the shared sequence number, AES key and flags, then
 * written to the BluFi write characteristic, split according to blufiMtu. Notifications are
 * reassembled into a BlufiPacket, parsed and reported upward. A device key reply completes
 * Diffie-Hellman negotiation, derives the AES key with MD5 and sends a confirm that turns on
 * encryption and checksum.
 */
package com.calrovia.plugin.ble.device.proto.blufi;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.scale.BFConfigCmd;
import com.calrovia.plugin.ble.data.scale.BFConfigSetting;
import com.calrovia.plugin.ble.data.scale.BFDeviceKey;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.blufi.security.DhKeyExchange;
import com.calrovia.plugin.ble.device.proto.blufi.security.Md5Util;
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
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * wifi模组配网(BluFi)流程处理
 */
public class BlufiConfigWorker extends BaseDeviceProtocol {

    public BlufiConfigWorker(String deviceAddress) {
        super(deviceAddress);
    }

    @Override
    public void init(Context context, Handler msgHandler, GattStateCallback callback) {
        super.init(context, msgHandler, callback);
    }

    @Override
    public void onConnected(GattConnectionWorker gattConnection, GattService gattService, int broadcastProtoType) {
        super.onConnected(gattConnection, gattService, broadcastProtoType);
        // 设置连接成功
        notifyConnectState(LSConnectState.ConnectSuccess);
        // The connect params must be an LSDeviceInfo; its broadcast ID is later stamped onto every
        // parsed response.
        mDeviceInfo = (LSDeviceInfo)gattConnection.getConnectParams();
        // The per-session state is cleared so a reconnect starts unencrypted with no key and
        // sequence -1, and the first pushed command goes out with sequence 0.
        isSetNotifyDone = false;
        packet = null;
        aesKey = null;
        checksum = false;
        encrypted = false;
        seqNum = -1;
        currentProtocolMessageQueue = createWorkflowQueue();
        // The first queued step (ENABLE_CHARACTERISTIC) is taken off and run at once; the other
        // steps stay queued for the later callbacks.
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        handleWorkflow(currentWorkingflow);
    }

    @Override
    public void onDisconnect(DisconnectReason reason) {
        super.onDisconnect(reason);
    }

    /**
     * 取消操作
     */
    @Override
    public void onCancel(int manualStatusCode) {
        super.onCancel(manualStatusCode);
    }

    /**
     * 判断是否可以重连
     */
    @Override
    protected boolean getReconnectPermission(int reconnectCount) {
        // Reconnecting is allowed whatever the attempt count is.
        return true;
    }

    /**
     * 通知响应超时，主要是超时任务处理，子类根据实际情况实现。
     */
    @Override
    protected void postGattOperationTimeout(GattOperationType operationType, GattOperation op) {

    }

    /**
     * 自定义消息处理器处理消息之前的预处理。
     */
    @Override
    protected void postHandleMessage(Message msg) {

    }

    /**
     * 同步通知通讯事件状态，主要用于处理相关流程操作
     */
    @Override
    protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid) {
        // Each ReadDone passes mDeviceInfo up, but the workflow only advances when the current
        // step is READ_DEVICE_INFO.
        if (GattOperationType.ReadDone == operation) {
            // 通知特征值读取成功
            if (this.currentWorkingflow == DeviceOperationState.READ_DEVICE_INFO) {
                handleWorkflow(this.getNextWorkingflow());
            }
            // 回传用户数据给应用层
            callbackDeviceData(mDeviceInfo);
        } else if (GattOperationType.EnableDone == operation) {
            // 通知特征值使能成功
            isSetNotifyDone = true;
            // Notification enable completing moves the flow on from ENABLE_CHARACTERISTIC,
            // normally to RESET_MTU.
            if (currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {
                handleWorkflow(this.getNextWorkingflow());
            }
        }
    }

    /**
     * 同步通知特征值读取结果，主要用于处理相关流程操作
     */
    @Override
    protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Only Device Information service reads are parsed into mDeviceInfo, and the serial number
        // characteristic is skipped.
        if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid) && characteristicUuid != null) {
            if (!characteristicUuid.equals(GattUuids.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
                parseCharacteristicReadResults(serviceUuid, characteristicUuid, data);
            }
        }
        // The next queued GATT operation is started after every read, whether or not it was
        // parsed.
        this.handleNextBluetoothGattEvent();
    }

    /**
     * 同步通知特征值写入结果，主要用于处理相关流程操作
     */
    @Override
    protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet) {
        // 判断是否是安全协商指令的写入
        boolean isCmd1 = this.verifyResponse(data, configSetting);
        // 如果安全协商指令写入成功，则继续写入交换密钥
        if (isCmd1) {
            // When the write echoes the 7-byte NegSecurity command, the sequence number is bumped
            // and the local public key is sent as the next command, using the same command type.
            seqNum = seqNum + 1;
            configSetting.setSeqNum(seqNum);
            byte[] keyBytes = configSetting.getSecurityKeyBytes();
            if (keyBytes != null && keyBytes.length > 0) {
                writeCommand(configSetting.getCmd(), keyBytes); // 写入加密端的公钥
            }
        }
        // 触发下一个指令
        this.handleNextBluetoothGattEvent();
    }

    /**
     * 同步通知通讯事件状态，主要用于处理特征值改变数据通知。
     */
    @Override
    protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Notifications from any other characteristic are ignored.
        if (GattUuids.CHARACTERISTIC_UUID_NOTIFY_BLUFI.equals(characteristicUuid)) {
            // 处理分段合并后的事件
            if (packet == null) { // 创建分解包数据对象
                // The packet lives across notifications so that fragments of one frame build up in
                // it until decoding finishes.
                packet = new BlufiPacket();
            }
            // aesKey is null until negotiation succeeds. A result of 0 means the frame is complete
            // and a negative result is an error; any other value keeps the packet so more
            // fragments can arrive.
            int value = PacketCodec.decodePacket(data, aesKey, "AES/CFB/NoPadding", packet);
            // 返回值为 0 表示解析完成
            if (value == 0) // 解析完成
            {
                // A null result means the frame type or payload matched no known response.
                IDeviceData deviceData = PacketCodec.parseResponse(packet);
                // 指令未定义处理
                if (deviceData == null) {
                    String errorMsg = "BFPacket.Undefined=" + ByteUtils.toHexString(packet.getPayload()) + "; Type=" + packet.getType();
                    printLogMessage(getGeneralLogInfo(mDeviceAddress, errorMsg, LogType.Warning_Message, null, true));
                    // On an undefined response the packet is reset, so the next notification
                    // starts a new packet.
                    packet = null;
                    return;
                }
                // 判断是否是加密数据包
                if (deviceData instanceof BFDeviceKey) {
                    // The device's public key reply finishes the key exchange for the NegSecurity
                    // command that is pending.
                    deviceKey = (BFDeviceKey)deviceData;
                    // 解析密钥
                    applySecurityKey(deviceKey, configSetting);
                }

                // 通知设置指令成功
                this.notifySettingSuccess(packet.getType());

                // 设置广播ID和源数据
                deviceData.setBroadcastId(mDeviceInfo.getBroadcastID());
                // The source data is the whole reassembled payload, not the last fragment.
                deviceData.setSrcData(packet.getPayload());
                // 返回当前指令数据
                callbackDeviceData(deviceData);

                // 重置和开始下一轮数据的读取
                packet = null;
            } else if (value < 0) {
                String errorMsg = "BFPacket.Exception=" + value;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, errorMsg, LogType.Warning_Message, null, true));
                // A decode error cancels the connection instead of skipping the frame.
                cancelDeviceConnected(DisconnectReason.Cancel);
            }
        }
    }

    /**
     * 同步通知通讯事件状态，主要用于处理 MTU 的状态变化。
     */
    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The BluFi payload size is the negotiated MTU minus 4, falling back to 20 when that is
        // not positive. For example 512 gives 508, while 4 gives 0 and so 20.
        blufiMtu = mtu - 4;
        blufiMtu = blufiMtu > 0 ? blufiMtu : 20;
        String printMsg = "BFConfigWorker.onMtuChanged:" + mtu + "(" + blufiMtu + ")" + "; staus=" + status;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, printMsg, LogType.Warning_Message, null, true));
        // The MTU step advances whatever the status is, so setup still reaches
        // WAITING_FOR_DISCONNECT.
        if (this.currentWorkingflow == DeviceOperationState.RESET_MTU) {
            handleWorkflow(this.getNextWorkingflow());
        }
    }

    /**
     * 处理推送给设备的消息。
     */
    @Override
    protected void postPushMessage(DeviceContext message) {
        // A null message is only logged; no push result is reported.
        if (message == null) {
            // 日志打印数据不能为空
            String printMsg = "failed to send setting cmd,no data.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, printMsg, LogType.Warning_Message, null, true));
            return;
        } else if (this.currentWorkingflow != DeviceOperationState.WAITING_FOR_DISCONNECT) {
            // 日志打印数据正在执行其他操作步骤
            String printMsg = "failed to send setting cmd,state error." + currentWorkingflow;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, printMsg, LogType.Warning_Message, null, true));
            // Commands pushed before setup reaches WAITING_FOR_DISCONNECT are rejected with
            // ManagerStateError.
            onSettingPushResults(mDeviceAddress, message.getMsgKey(), false, LSErrorCode.ManagerStateError);
            return;
        } else if (message.getSyncSetting() != null && message.getSyncSetting() instanceof BFConfigSetting) {
            // The sequence number rises once per config command. The setting receives the current
            // MTU, key and flags so that its encoding reflects the negotiated session.
            seqNum = seqNum + 1;
            configSetting = (BFConfigSetting)message.getSyncSetting();
            configSetting.setBlufiMTU(blufiMtu);
            configSetting.setAESKey(aesKey);
            configSetting.setEncrypted(encrypted);
            configSetting.setChecksum(checksum);
            configSetting.setSeqNum(seqNum);
            // 主要用于写入网络配置信息
            writeCommand(configSetting.getCmd(), configSetting.encodeCmdBytes());
        } else {
            // 其他类型的指令可以直接下发数据
            writeCommand(message.getCmd(), message.getData());
        }
    }

    /**
     * 验证数据是否可以打印。
     */
    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value) {
        return false;
    }

    /**
     * 获取当前写特征值状态的描述。
     */
    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    /**
     * 开始新的一轮文件数据同步。
     */
    @Override
    protected void syncNextFile(String fileName) {

    }

    // 工作流队列
    private Queue<ProtoMessage> createWorkflowQueue() {
        // The steps run in the order ENABLE_CHARACTERISTIC, RESET_MTU, WAITING_FOR_DISCONNECT;
        // READ_DEVICE_INFO is built but not queued.
        Queue<ProtoMessage> operationQueue = new LinkedList<ProtoMessage>();
        // 读取特征值（未加入队列）
        ProtoMessage readProtoMessage = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
        // 使能通知
        ProtoMessage enableProtoMessage = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);
        // 重置 MTU
        ProtoMessage resetMtuProtoMessage = new ProtoMessage(DeviceOperationState.RESET_MTU);
        // 等到断开操作
        ProtoMessage waitingProtoMessage = new ProtoMessage(DeviceOperationState.WAITING_FOR_DISCONNECT);
        operationQueue.add(enableProtoMessage);
        operationQueue.add(resetMtuProtoMessage);
        operationQueue.add(waitingProtoMessage);
        return operationQueue;
    }

    /**
     * Each step starts one GATT operation, and its completion callback calls getNextWorkingflow to
     * move on.
     */
    private void handleWorkflow(DeviceOperationState operationState) {
        if (operationState == null) {
            // 日志打印
            String printMsg = "failed to handle msg action,is null.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, printMsg, LogType.Warning_Message, null, true));
            return;
        } else if (operationState == DeviceOperationState.READ_DEVICE_INFO) {
            // 读取特征值操作
            List<String> characteristicUuids = new ArrayList<String>();
            // These are the standard Device Information characteristics: model number, serial
            // number, firmware, hardware and software revision, and manufacturer name.
            characteristicUuids.add("2A24");
            characteristicUuids.add("2A25");
            characteristicUuids.add("2A26");
            characteristicUuids.add("2A27");
            characteristicUuids.add("2A28");
            characteristicUuids.add("2A29");
            this.readCharacteristic(characteristicUuids);
        } else if (operationState == DeviceOperationState.ENABLE_CHARACTERISTIC) {
            // 描述特征值通知
            this.enableCharacteristic(null, mDeviceGattService.getEnableCharacteristics());
        } else if (operationState == DeviceOperationState.RESET_MTU) {
            // 重置MTU
            syncMtu(this.DEFAULT_MTU_LENGTH);
        } else if (operationState == DeviceOperationState.WAITING_FOR_DISCONNECT) {
            // 等待断开，无需操作
        } else {
            // 未定义的操作
            String printMsg = "failed to handle msg action,undefined=" + operationState;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, printMsg, LogType.Warning_Message, null, true));
        }
    }

    /**
     * 写入配网指令：MTU 大于 20 时分包写入，否则整包写入
     */
    @SuppressLint("InlinedApi")
    private synchronized void writeCommandBytes(int cmdType, byte[] cmdBytes, UUID svcUuid, UUID charUuid) {
        // Empty input is only logged, and no GATT event is started.
        if (cmdBytes == null || cmdBytes.length == 0) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "#OnCommandWrite.Failed = No Data!", LogType.Warning_Message, null, true));
        } else {
            // Every fragment and whole packet is queued with package type 1.
            int pkgType = 1;
            // With blufiMtu 508 the bytes are split by ByteUtils.splitBytes and each piece is
            // queued in order. With blufiMtu 0 (no MTU callback yet) or 20, the command goes as
            // one packet.
            if (blufiMtu > 20)// 分包
            {
                List<byte[]> queueList = ByteUtils.splitBytes(cmdBytes, blufiMtu);
                for (byte[] s : queueList) {// 分包进入队列依次下发
                    addResponseBytes(s, svcUuid, charUuid, pkgType, cmdType, null);
                }
            } else { // 整包
                addRsponsePacket(cmdBytes, svcUuid, charUuid, pkgType, cmdType, null);
            }
            // Starts sending the queued writes.
            this.handleNextBluetoothGattEvent();
        }
    }

    /**
     * 设置设备连接的状态
     */
    private void notifyConnectState(LSConnectState connectSate) {
        // Only these four states are mapped to a ConnectState and passed up; all others are
        // dropped.
        if (LSConnectState.ConnectSuccess == connectSate || LSConnectState.Disconnect == connectSate || LSConnectState.ConnectFailure == connectSate
            || LSConnectState.Connecting == connectSate) {
            callbackConnectState(ConnectState.fromValue(connectSate.getStatus()));
        }
    }

    // 发送配网指令
    private void writeCommand(int cmdType, byte[] cmdBytes) {
        // Empty commands are dropped silently here, before writeCommandBytes could log them.
        if (cmdBytes == null || cmdBytes.length == 0) {
            return;
        }
        writeCommandBytes(cmdType, cmdBytes, GattUuids.SERVICE_UUID_BLUFI, GattUuids.CHARACTERISTIC_UUID_WRITE_BLUFI);
    }

    // 发送MTU指令，失败时进入下一个流程
    private void syncMtu(int mtuValue) {
        String printMsg = "request mtu on syncing:" + mtuValue + "; status=" + currentWorkingflow;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, printMsg, LogType.Warning_Message, null, true));
        // A negative MTU, or a request that cannot be issued, skips straight to the next step;
        // otherwise postMtuChanged advances the flow.
        if (mtuValue < 0) {
            handleWorkflow(getNextWorkingflow());
        } else {
            boolean syncResult = this.requestMtu(mtuValue);
            if (!syncResult) {
                handleWorkflow(getNextWorkingflow());
            }
        }
    }

    // 验证数据体
    private boolean verifyResponse(byte[] data, BFConfigSetting configSetting) {
        boolean result = false;
        // Matches only while a NegSecurity setting is pending. The written data must be exactly 7
        // bytes and equal, as hex compared without case, to that setting's encoded command.
        if (configSetting != null && configSetting.getCmd() == BFConfigCmd.NegSecurity.getType()) {
            if (data == null || data.length != 7) // Invalid data length
            {
                return false;
            }
            String respStr = ByteUtils.bytesToHex(data);
            String reqStr = ByteUtils.bytesToHex(configSetting.encodeCmdBytes());
            result = respStr.equalsIgnoreCase(reqStr);
        }
        return result;
    }

    /**
     * The device's key is fed into the local DhKeyExchange, and the shared secret is hashed with
     * MD5 to give the AES key used from then on.
     */
    private void applySecurityKey(BFDeviceKey deviceKey, BFConfigSetting configSetting) {
        if (configSetting != null && configSetting.getCmd() == BFConfigCmd.NegSecurity.getType()) {
            if (configSetting.getSecurityKey() != null && configSetting.getSecurityKey().getBlufiDH() != null) {
                DhKeyExchange blufiDH = configSetting.getSecurityKey().getBlufiDH();
                blufiDH.computeSecret(deviceKey.getKey());
                if (blufiDH.getSecret() == null || blufiDH.getSecret().length == 0) {
                    String printMsg = "failed to parse security key,format exception=" + deviceKey.getKey();
                    printLogMessage(getGeneralLogInfo(mDeviceAddress, printMsg, LogType.Warning_Message, null, true));
                } else {// aesKey
                    aesKey = Md5Util.md5(blufiDH.getSecret());
                    encrypted = true;// 启用加密
                    checksum = true;// 启用校验
                    String printMsg = "AesKey.len=" + aesKey.length;
                    printLogMessage(getGeneralLogInfo(mDeviceAddress, printMsg, LogType.Warning_Message, null, true));
                    seqNum = seqNum + 1;
                    BFConfigSetting setting = new BFConfigSetting(BFConfigCmd.NegSecurityConfirm);
                    setting.setSeqNum(seqNum);
                    // flag0 becomes 1 | 2 = 3, asking the device to use both encryption and
                    // checksum.
                    int flag0 = 0;
                    flag0 |= 1; // Set AES flag Encryption
                    flag0 |= 2; // Set Checksum flag
                    byte[] customData = {(byte)(flag0)};
                    setting.setCustomData(customData);
                    // The confirm is written from its own setting, so configSetting stays the
                    // NegSecurity command.
                    writeCommand(setting.getCmd(), setting.encodeCmdBytes());
                }
            }
        }
    }

    /**
     * 通知配网有数据返回。
     * @param contentType
     *            返回数据类型
     */
    private void notifySettingSuccess(int contentType) {
        // A Wi-Fi state answers both ConnectWifi and GetWifiStatus: the pending command wins.
        BFConfigCmd answered = BFConfigCmd.toConfigCmd(contentType);
        if (configSetting != null && configSetting.getConfigCmd().getRespType() == contentType) {
            answered = configSetting.getConfigCmd();
        }
        // The push result key is built from the command type and the device address, so it lines
        // up with the key of the pushed message.
        String resultNotify = UuidUtils.buildMsgKey(answered.getType(), mDeviceAddress);
        onSettingPushResults(mDeviceAddress, resultNotify, true, LSErrorCode.Success);
    }

    // 当前操作
    private BFConfigSetting configSetting;
    // 分解包结构
    private BlufiPacket packet;
    /**
     * Null until key negotiation succeeds; it is used both to decode notifications and to encode
     * later commands.
     */
    private byte[] aesKey;
    private boolean encrypted = false;
    private boolean checksum = false;
    /**
     * Holds the last device key response received.
     */
    private BFDeviceKey deviceKey;
    /**
     * Stays 0 until an MTU change arrives, and whole-packet writes are used until then.
     */
    private int blufiMtu;
    /**
     * Each worker instance keeps its own sequence counter; onConnected resets it for that
     * worker only.
     */
    private int seqNum = -1;
    /**
     * MTU requested during the RESET_MTU step.
     */
    public static final int DEFAULT_MTU_LENGTH = 512;

}
