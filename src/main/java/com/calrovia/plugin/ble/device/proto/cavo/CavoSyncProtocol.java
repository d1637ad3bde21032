/*
 * Drives the pairing session with the tracker after a GATT connection. onConnected builds a fixed
 * queue of steps and executeWorkingflow runs each one, while GATT callbacks and device
 * notifications decide when the next step starts. Writes go through sendCommandBytes, which queues
 * a packet on the write characteristic and pumps the shared GATT event queue; read and write
 * completions pump that queue again. Notifications are split into ACKs, which are matched against
 * currentSeqNum to advance the flow, and data packets, which are acknowledged and then decoded as
 * CavoPayload. At the last step pairing success is reported, and later ACKs are treated as results
 * of app push messages.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSPairCommand;
import com.calrovia.plugin.ble.data.tracker.ATLoginInfo;
import com.calrovia.plugin.ble.data.tracker.ATUserInfo;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoBind;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoBindCmd;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoConfigCmd;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoControlCmd;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoPlatform;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSetting;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoTime;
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
import com.calrovia.plugin.ble.link.gatt.IBGattUtils;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class CavoSyncProtocol extends BaseDeviceProtocol {

    private ATUserInfo userInfo;
    /**
     * Short service tag taken from the connected service UUID; it is used to find the
     * characteristics to enable or disable.
     */
    private String logogram;

    /**
     * Sequence number of the last setting whose ACK a step waits for. It is -1 after connecting,
     * and the bind step leaves it unchanged because that step advances on the bind response
     * instead.
     */
    private int currentSeqNum;

    public CavoSyncProtocol(String macAddress) {
        super(macAddress);
    }

    @Override
    public void init(Context context, Handler sub, GattStateCallback callback) {
        super.init(context, sub, callback);
    }

    @Override
    public void onConnected(GattConnectionWorker connection, GattService gatt, int status) {
        super.onConnected(connection, gatt, status);
        this.notifyConnectState(LSConnectState.ConnectSuccess);

        // 根据服务UUID获取logogram
        logogram = IBGattUtils.getLogogram(gatt.getServiceUuid());

        // 初始化配置并开始工作
        mDeviceInfo = (LSDeviceInfo) connection.getConnectParams();
        // Reset so that a new connection starts with no notify state and no awaited ACK.
        isSetNotifyDone = false;
        currentSeqNum = -1;

        userInfo = mDeviceInfo.getUserInfo();
        // A default user keeps userInfo.getUserId() in the bind step from failing when the connect
        // params carry no user.
        if (userInfo == null) {
            userInfo = new ATUserInfo();
        }

        mDeviceInfo.setDeviceSn(null);

        currentProtocolMessageQueue = createWorkflowQueue();
        // The queue holds seven steps at this point, so remove cannot throw. The first step taken
        // is ENABLE_CHARACTERISTIC, because of the order in which createWorkflowQueue adds the
        // messages.
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();

        executeWorkingflow(currentWorkingflow);
    }

    @Override
    public void onDisconnect(DisconnectReason reason) {
        super.onDisconnect(reason);
    }

    @Override
    public void onCancel(int status) {
        super.onCancel(status);
    }

    @Override
    protected boolean getReconnectPermission(int reconnectCount) {
        // Reconnection is allowed whatever the attempt count.
        return true;
    }

    @Override
    protected void postPushMessage(DeviceContext context) {
        if (context == null) {
            return;
        }

        // Pair commands pushed from the app are not handled by this protocol; they are only logged
        // together with the current step.
        if (context.getPairSetting() != null) {
            LSDevicePairSetting pairSetting = context.getPairSetting();
            LSPairCommand cmd = pairSetting.getPairCmd();
            Object param = pairSetting.getObj();
            String errMsg = "#OnPairingMsgFailed.Undefined=" + param + "; cmd=" + cmd + "; step=" + currentWorkingflow;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, errMsg, LogType.Warning_Message, null, true));
            return;
        }

        // Only sync-setting pushes that carry bytes are written, and the context's message key is
        // passed along with the packet.
        if (context.getSyncSetting() == null || context.getData() == null) {
            return;
        }

        int cmd = context.getCmd();
        byte[] data = context.getData();

        String logInfo = "#Push.Message=" + cmd + ", Data=" + ByteUtils.toHexString(data);
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogType.App_Message, null, true));
        sendCommandBytes(cmd, data, context.getMsgKey());
    }

    @Override
    protected void postGattOperationTimeout(GattOperationType gattOperation, GattOperation operation) {

    }

    @Override
    protected void postHandleMessage(Message msg) {

    }

    @Override
    protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid) {
        // A finished read advances the flow only during READ_DEVICE_INFO; any other read just lets
        // the next queued GATT operation run.
        if (GattOperationType.ReadDone == operation) {
            if (DeviceOperationState.READ_DEVICE_INFO == currentWorkingflow) {
                executeWorkingflow(getNextWorkingflow());
            } else {
                handleNextBluetoothGattEvent();
            }
            return;
        }

        // Enabling or disabling notifications is a whole step, so its completion moves straight on
        // to the next step.
        if (GattOperationType.DisableDone == operation || GattOperationType.EnableDone == operation) {
            executeWorkingflow(getNextWorkingflow());
        }
    }

    @Override
    protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Only reads from the device information service are parsed, but the next queued GATT
        // event runs in every case.
        if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
            parseCharacteristicReadResults(serviceUuid, characteristicUuid, data);
        }
        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet) {
        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        if (GattUuids.CHARACTERISTIC_UUID_NOTIFY_M6.equals(characteristicUuid)) {
            // ACKs and data packets both arrive on this notify characteristic, and OtaPacket tells
            // them apart.
            OtaPacket packet = new OtaPacket(data);
            if (packet.isAck()) {
                // ACK数据
                if (packet.getSeqNum() == currentSeqNum) {
                    // An ACK for the awaited setting completes the time, platform or screen step.
                    // Once in WAITING_FOR_DISCONNECT the flow has ended, so it is not advanced
                    // again.
                    if (currentWorkingflow != DeviceOperationState.WAITING_FOR_DISCONNECT) {
                        executeWorkingflow(getNextWorkingflow());
                    }
                } else {
                    // After pairing has finished, an ACK with any other sequence number is taken
                    // as the answer to an app push. It is reported under that number, with
                    // DeviceUnsupported as the error if it failed.
                    if (currentWorkingflow == DeviceOperationState.WAITING_FOR_DISCONNECT) {
                        String logInfo = "#Push.Resp" + packet.getSeqNum() + "; State=" + !packet.isError();
                        printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogType.Warning_Message, null, true));
                        notifySettingResult(packet.getSeqNum(), !packet.isError(), LSErrorCode.DeviceUnsupported);
                    }
                }
            } else {
                // DATA数据
                String logInfo = "#" + packet.toString() + "; mCurrentSeqNum=" + currentSeqNum;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogType.Warning_Message, null, true));

                // The ACK is queued before the payload is handled, so it is written ahead of any
                // command that the handling triggers.
                sendCommandBytes(0, packet.toAckBytes(), null);
                handleCavoPayload(packet.getParsedPayload());
            }
            return;
        }
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value
    ) {
        return true;
    }

    @Override
    protected void syncNextFile(String logogram) {
    }

    /**
     * Steps run in the order they are added below: enable notifications, read device info, bind,
     * UTC time, platform info, screen power on, then wait.
     */
    private Queue<ProtoMessage> createWorkflowQueue() {
        Queue<ProtoMessage> queue = new LinkedList<>();
        ProtoMessage readMessage = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
        ProtoMessage enableMessage = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);
        ProtoMessage writeBind = new ProtoMessage(DeviceOperationState.WRITE_BIND_NOTICE);
        ProtoMessage writeTime = new ProtoMessage(DeviceOperationState.WRITE_UTC_TIME);
        ProtoMessage writePlatform = new ProtoMessage(DeviceOperationState.WRITE_INIT_RESPONSE);
        ProtoMessage writeWristOn = new ProtoMessage(DeviceOperationState.SYNC_SCREEN_POWER_ON);
        ProtoMessage waitingDisconnect = new ProtoMessage(DeviceOperationState.WAITING_FOR_DISCONNECT);

        queue.add(enableMessage);
        queue.add(readMessage);
        queue.add(writeBind);
        queue.add(writeTime);
        queue.add(writePlatform);
        queue.add(writeWristOn);
        queue.add(waitingDisconnect);

        return queue;
    }

    private void executeWorkingflow(DeviceOperationState operationState) {
        if (operationState == null) {
            String errMsg = "failed to handle msg action,is null.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, errMsg, LogType.Warning_Message, null, true));
            return;
        }

        // Six short characteristic ids are read as one batch. If the read cannot be started, the
        // step is skipped rather than waited on.
        if (operationState == DeviceOperationState.READ_DEVICE_INFO) {
            List<String> characters = new ArrayList<>();
            characters.add("2A24");
            characters.add("2A25");
            characters.add("2A26");
            characters.add("2A27");
            characters.add("2A28");
            characters.add("2A29");

            boolean isSuccess = this.readCharacteristic(characters);
            if (!isSuccess) {
                executeWorkingflow(getNextWorkingflow());
            }
        } else if (operationState == DeviceOperationState.ENABLE_CHARACTERISTIC) {
            // Enable and disable both look up characteristics by logogram among the discovered
            // services, so logogram must already be set, as onConnected does.
            enableCharacteristic(IBGattUtils.findServiceCharacteristics(logogram, mDeviceGattService.getGattServices()),
                    mDeviceGattService.getGattServices());
        } else if (operationState == DeviceOperationState.DISABLE_CHARACTERISTIC) {
            disableCharacteristic(IBGattUtils.findServiceCharacteristics(logogram, mDeviceGattService.getGattServices()),
                    mDeviceGattService.getGattServices());
        } else if (operationState == DeviceOperationState.WRITE_BIND_NOTICE) {
            // This step does not set currentSeqNum; it advances only when handleCavoPayload sees a
            // successful bind response.
            ATCavoBind bind = new ATCavoBind(ATCavoBindCmd.Request, userInfo.getUserId());
            sendSetting(new ATCavoSetting(ATCavoControlCmd.Bind, bind));
        } else if (operationState == DeviceOperationState.WRITE_UTC_TIME) {
            ATCavoTime time = new ATCavoTime();
            ATCavoSetting setting = new ATCavoSetting(ATCavoControlCmd.Setting, time);
            // The sequence number is recorded before sending so that the ACK handler can tell this
            // setting's ACK from any other.
            currentSeqNum = setting.getSeqNum();
            sendSetting(setting);
        } else if (operationState == DeviceOperationState.WRITE_INIT_RESPONSE) {
            ATCavoPlatform platform = new ATCavoPlatform();
            ATCavoSetting setting = new ATCavoSetting(ATCavoControlCmd.Setting, platform);
            currentSeqNum = setting.getSeqNum();
            sendSetting(setting);
        } else if (operationState == DeviceOperationState.SYNC_SCREEN_POWER_ON) {
            // Builds a 4-byte body: the config command, a big-endian length of 1, and the value 1.
            // copyOf then trims the 20-byte buffer to position 4.
            ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) ATCavoConfigCmd.SetScreenPowerOn.getValue());
            buffer.putShort((short) 1);
            buffer.put((byte) 1);
            byte[] payload = Arrays.copyOf(buffer.array(), buffer.position());

            ATCavoSetting setting = new ATCavoSetting(ATCavoControlCmd.Setting.getValue(), payload);
            currentSeqNum = setting.getSeqNum();
            sendSetting(setting);
        } else if (operationState == DeviceOperationState.WAITING_FOR_DISCONNECT) {
            // 等待断开连接
            notifyPairResult(0);
        } else {
            String errMsg = "failed to handle msg action,undefined=" + operationState;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, errMsg, LogType.Warning_Message, null, true));
        }
    }

    @SuppressLint("InlinedApi")
    private synchronized void sendSetting(ATCavoSetting setting) {
        sendCommandBytes(setting.getCmd(), setting.encodeCmdBytes(), null);
    }

    @SuppressLint("InlinedApi")
    private synchronized void sendCommandBytes(int type, byte[] data, String key) {
        // Null or empty data is logged and dropped, so nothing is queued and the GATT queue is not
        // pumped.
        if (data == null || data.length == 0) {
            String errMsg = "#OnCommandWrite.Failed = No Data!";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, errMsg, LogType.Warning_Message, null, true));
            return;
        }

        // Every command, ACKs included, goes to the same write characteristic as a write with
        // response, and the type and key are stored with the packet.
        addRsponsePacket(data, mDeviceGattService.getServiceUuid(), GattUuids.CHARACTERISTIC_UUID_WRITE_M6,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, type, key);
        handleNextBluetoothGattEvent();
    }

    private void notifyPairResult(int result) {
        // Cancels the pending step timeout before reporting. Any result other than 0 also asks to
        // stop reconnecting, so 0 leaves reconnection allowed.
        cancelTaskTimeout();

        LSDevicePairSetting pairSetting = new LSDevicePairSetting(mDeviceAddress);
        pairSetting.setObj(result);
        pairSetting.setPairCmd(LSPairCommand.PairResults);
        pairSetting.setDevice(mDeviceInfo);
        pairSetting.setCancelReconnect(result != 0);

        String logInfo = "#PairState=" + result + "; Dev=" + mDeviceAddress + "; Reconnect=" + pairSetting.isCancelReconnect();
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogType.Callback_Msg, null, true));
        callbackDeviceData(pairSetting);
    }

    private void notifyConnectState(LSConnectState state) {
        // Only these four states are forwarded, mapped to the link layer's ConnectState by their
        // status value.
        if (LSConnectState.ConnectSuccess == state ||
                LSConnectState.Disconnect == state ||
                LSConnectState.ConnectFailure == state ||
                LSConnectState.Connecting == state) {
            callbackConnectState(ConnectState.fromValue(state.getStatus()));
        }
    }

    private void handleCavoPayload(CavoPayload payload) {
        // Only bind responses are acted on; other decoded payloads are dropped after their ACK has
        // already been queued.
        if (payload.getControlCmd() == ATCavoControlCmd.Bind) {
            if (payload.getSubCmd() == ATCavoBindCmd.Response.getValue()) {
                String logInfo = "#BindResp.State=" + payload.getState() + "; User=" + userInfo.getUserId();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogType.Warning_Message, null, true));
                // A refused bind sends a PairRequest carrying bond state 3 and then ends pairing
                // with -1, which also cancels reconnection.
                if (payload.getState()) {
                    // A bind success that arrives outside the bind step is logged but does not
                    // move the flow.
                    if (currentWorkingflow == DeviceOperationState.WRITE_BIND_NOTICE) {
                        executeWorkingflow(getNextWorkingflow());
                    }
                } else {
                    ATLoginInfo loginInfo = new ATLoginInfo(null);
                    loginInfo.setStateOfBond(3);

                    LSDevicePairSetting pairSetting = new LSDevicePairSetting(mDeviceAddress);
                    pairSetting.setObj(loginInfo);
                    pairSetting.setPairCmd(LSPairCommand.PairRequest);

                    callbackDeviceData(pairSetting);
                    notifyPairResult(-1);
                }
            }
        }
    }

    /**
     * Both outcomes are keyed by the sequence number and the device address, and a success always
     * reports LSErrorCode.Success whatever msg holds.
     */
    private void notifySettingResult(int type, boolean state, LSErrorCode msg) {
        if (state) {
            String description = UuidUtils.buildMsgKey(type, mDeviceAddress);
            onSettingPushResults(mDeviceAddress, description, true, LSErrorCode.Success);
        } else {
            String description = UuidUtils.buildMsgKey(type, mDeviceAddress);
            onSettingPushResults(mDeviceAddress, description, false, msg);
        }
    }
}
