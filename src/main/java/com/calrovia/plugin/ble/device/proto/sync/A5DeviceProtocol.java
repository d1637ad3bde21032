/*
 * Runs one connection to a device that speaks the A5 packet protocol, from GATT connect through a
 * fixed queue of states to a burn-code check and disconnect. onConnected detects the protocol from
 * the service UUID and builds the queue READ_DEVICE_INFO, ENABLE_CHARACTERISTIC,
 * WRITE_AUTH_RESPONSE, WAITING_FOR_DISCONNECT. The read, write and action-state callbacks then
 * advance it with getNextWorkingflow. Notifications on the A5 service go to A5ProtoDecoder, which
 * reports packets to A5ParseCallback; that callback writes this class's package-visible fields and
 * calls handleWorkingflow or handleBurnCodeResponse. Every outgoing packet passes through
 * sendPacket, which queues a write and triggers the next GATT event.
 */
package com.calrovia.plugin.ble.device.proto.sync;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSPairCommand;
import com.calrovia.plugin.ble.data.LSProtocolType;
import com.calrovia.plugin.ble.data.tracker.ATBatteryInfo;
import com.calrovia.plugin.ble.data.tracker.ATBurnCodeData;
import com.calrovia.plugin.ble.data.tracker.ATDataProfile;
import com.calrovia.plugin.ble.data.tracker.ATLoginInfo;
import com.calrovia.plugin.ble.data.tracker.setting.ATBurnCodeSetting;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5ProtoDecoder;
import com.calrovia.plugin.ble.device.proto.A5.parser.CommandEncoder;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.OtaFileManager;
import com.calrovia.plugin.ble.device.proto.ProtoCodec;
import com.calrovia.plugin.ble.device.proto.ProtoListener;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.device.proto.ProtoPacket;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.ConnectionMode;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.GattOperation;
import com.calrovia.plugin.ble.link.gatt.GattOperationType;
import com.calrovia.plugin.ble.link.gatt.GattPacket;
import com.calrovia.plugin.ble.link.gatt.GattService;
import com.calrovia.plugin.ble.link.gatt.GattStateCallback;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.DataParseUtils;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * State is shared with A5ParseCallback and BurnCodeCheckTask through package-visible fields, so
 * those classes read and change the current state directly.
 */
public class A5DeviceProtocol extends BaseDeviceProtocol {
    /**
     * The last burn code parsed from a device packet in A5ParseCallback.onPacketReceived.
     * isBurnCodeMatched compares it with the local burn code, and its battery is copied into the
     * local data on success.
     */
    ATBurnCodeData receivedBurnCode;
    /**
     * Rebuilt from the content of each verified packet in A5ParseCallback.onPacketSent; nothing in
     * this class reads it.
     */
    ATLoginInfo loginInfo;
    /**
     * Created anew in every onConnected, so any decoding or encoding relies on onConnected having
     * run first.
     */
    ProtoCodec protoDecoder;
    /**
     * Built once per instance and passed to each new decoder, so one callback object serves every
     * connection of this protocol object.
     */
    private ProtoListener decodeListener = new A5ParseCallback(this);
    /**
     * The most recent verified packet. Its command version becomes currentCmdVersion, which
     * sendCommand and the login reply use.
     */
    ProtoPacket lastResponse;

    public A5DeviceProtocol(String mac) {
        super(mac);
    }

    @Override
    protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Device-info reads are parsed, and the GATT queue is advanced, before the system ID is
        // decoded below.
        if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
            parseCharacteristicReadResults(serviceUuid, characteristicUuid, data);
            handleNextBluetoothGattEvent();
            if (GattUuids.DEVICEINFO_SERVICE_SYSTEM_ID_CHARACTERISTIC_UUID.equals(characteristicUuid)) {
                // The serial is parsed from the raw system-ID bytes and the device id is derived
                // from that serial, so one read sets both values.
                mDeviceInfo.setDeviceId(CommandEncoder.toDeviceId(CommandEncoder.parseDeviceSn(data)));
                mDeviceInfo.setDeviceSn(CommandEncoder.parseDeviceSn(data));
            }
        } else if (GattUuids.CHARACTERISTIC_UUID_ANCS_TEXT_READ.equals(characteristicUuid)) {
            ATBatteryInfo batteryInfo = new ATBatteryInfo(data);
            mDeviceInfo.setBattery(batteryInfo.getBattery());
            handleNextBluetoothGattEvent();
        } else {
            // FCC8 (A5 service) is in the device-info read list too; its read moves the queue on
            handleNextBluetoothGattEvent();
        }
    }

    @Override
    protected void postCharacteristicWrite(final UUID serviceUuid, final UUID characteristicUuid, final byte[] data, final GattPacket packet) {
        // The queue is advanced first, whatever the state, so a completed write does not stall the
        // next queued operation.
        handleNextBluetoothGattEvent();

        // Completing the auth write only moves the state to WAITING_FOR_DISCONNECT and does not
        // run it; handleWorkingflow has no branch for that state.
        if (currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE) {
            currentWorkingflow = getNextWorkingflow();
        } else if (currentWorkingflow == DeviceOperationState.WAITING_FOR_DISCONNECT) {
            // Only the final frame of a burn-code command starts the check; earlier frames of a
            // multi-frame write change nothing.
            if (packet != null && packet.isLastFrame() && packet.getCmd() == ATDataProfile.CMD_BURN_CODE_DATA) {
                //如果发送二维码成功后，启动检查任务
                mWorkerHandler.removeCallbacks(null);
                // After 2000 ms, BurnCodeCheckTask logs and cancels the connection.
                mWorkerHandler.postDelayed(new BurnCodeCheckTask(this), 2000);
            }
        }
    }

    @Override
    protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Only notifications on the A5 service are decoded; all others are dropped here. Decoded
        // packets come back through A5ParseCallback.
        if (serviceUuid != null && serviceUuid.equals(GattUuids.PEDOMETER_SERVICE_UUID_A5)) {
            protoDecoder.decodePackage(characteristicUuid, data, MOMBO_PLUS_COMMAND_VERSION);
        }
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    @Override
    protected void postMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {

    }

    @Override
    protected void syncNextFile(String dataType) {

    }

    @Override
    protected void postCharacteristicActionStateChange(final GattOperationType operation, final UUID serviceUuid, final UUID characteristicUuid) {
        // A ReadDone during READ_DEVICE_INFO means the device-info reads have finished, so the
        // next queued state is run. A ReadDone in any other state only moves the GATT queue.
        if (GattOperationType.ReadDone == operation) {
            if (DeviceOperationState.READ_DEVICE_INFO == currentWorkingflow) {
                handleWorkingflow(getNextWorkingflow());
            } else {
                handleNextBluetoothGattEvent();
            }
        } else if (GattOperationType.DisableDone == operation) {
            handleWorkingflow(getNextWorkingflow());
        } else if (GattOperationType.EnableDone == operation) {
            // A5ParseCallback.onPacketSent reads this flag to decide whether a verified packet may
            // advance the state out of ENABLE_CHARACTERISTIC.
            isSetNotifyDone = true;
            if (currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {
                currentWorkingflow = getNextWorkingflow();
                // Only WRITE_AUTH_RESPONSE is started from here. Any other next state is stored
                // but not run.
                if (currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE) {
                    handleWorkingflow(currentWorkingflow);
                }
            }
        }
    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value) {
        return true;
    }

    @Override
    protected void postPushMessage(final DeviceContext context) {
        // Only logs the pair command and its payload; nothing is sent to the device.
        if (context != null && context.getPairSetting() != null) {
            LSDevicePairSetting pair = context.getPairSetting();
            LSPairCommand pairCmd = pair.getPairCmd();
            Object pairObj = pair.getObj();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "push msg=" + pairObj + ", cmd=" + pairCmd, LogType.Operating_Msg, null, true));

        }
    }

    @Override
    protected void postHandleMessage(final Message msg) {

    }

    @Override
    protected void postGattOperationTimeout(GattOperationType currentAction, GattOperation currentGattOperation) {

    }

    @Override
    protected boolean getReconnectPermission(final int reconnectCount) {
        // Reconnection is allowed for any retry count.
        return true;
    }

    @Override
    public void init(Context cntext, Handler callbackHandler, GattStateCallback gattCallback) {
        super.init(cntext, callbackHandler, gattCallback);

    }

    @Override
    public void onConnected(GattConnectionWorker worker, GattService gattService, int status) {
        super.onConnected(worker, gattService, status);
        // The connect params must be an LSDeviceInfo; any other type throws ClassCastException.
        mDeviceInfo = (LSDeviceInfo) worker.getConnectParams();
        notifyConnectState(LSConnectState.ConnectSuccess);
        // Reset on each connection so that a command version or notify flag from an earlier link
        // does not carry into this one.
        currentCmdVersion = null;
        isSetNotifyDone = false;
        protoDecoder = new A5ProtoDecoder(mDeviceAddress, decodeListener);

        // An unrecognised service still reports ConnectSuccess, but it returns before the queue is
        // built, so no reads, notifications or auth write follow.
        LSProtocolType protocolType = OtaFileManager.getInstance().getProtocolType(gattService.getServiceUuid());
        if (protocolType == LSProtocolType.Unknown) {
            String uuidShowInfo = gattService.getServiceUuid() == null ? "null" : gattService.getServiceUuid().toString();
            String warningInfo = "failed to parse protocol,undefined service = " + uuidShowInfo;
            this.printLogMessage(getGeneralLogInfo(mDeviceAddress, warningInfo, LogType.Warning_Message, null, true));
            callbackConnectState(ConnectState.ConnectSuccess);
            return;
        }
        // Only the characteristics that belong to the detected protocol are kept in the queue of
        // characteristics.
        Queue<BluetoothGattCharacteristic> characteristicQueue = UuidUtils.getProtocolCharacteristics(gattService.getCharacteristics(), protocolType);
        mDeviceGattService.setCharacteristicQueue(characteristicQueue);
        String workingInfo = "protocol=" + protocolType + "; characteristics{" + UuidUtils.formatCharacteristics(characteristicQueue) + "}";
        printLogMessage(getGeneralLogInfo(mDeviceAddress, workingInfo, LogType.Data_Parse, null, true));
        mDeviceInfo.setProtocolType(protocolType.toString());
        // The head state is removed and run at once; later states are pulled by getNextWorkingflow
        // from the GATT callbacks.
        currentProtocolMessageQueue = buildInitialWorkflowQueue();
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        handleWorkingflow(currentWorkingflow);
    }

    @Override
    public void onDisconnect(DisconnectReason disconnectReason) {
        super.onDisconnect(disconnectReason);
    }

    @Override
    public void onCancel(int connectFailNumber) {
        super.onCancel(connectFailNumber);
    }

    /**
     * Fixed order: read device info, enable A503 notifications, write the working mode, then wait
     * for the burn-code exchange to end the link.
     */
    private Queue<ProtoMessage> buildInitialWorkflowQueue() {
        Queue<ProtoMessage> result = new LinkedList<ProtoMessage>();
        ProtoMessage readInfoMsg = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
        ProtoMessage enableMsg = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);
        ProtoMessage authMsg = new ProtoMessage(DeviceOperationState.WRITE_AUTH_RESPONSE);
        ProtoMessage disconnectMsg = new ProtoMessage(DeviceOperationState.WAITING_FOR_DISCONNECT);
        result.add(readInfoMsg);
        result.add(enableMsg);

        result.add(authMsg);
        result.add(disconnectMsg);
        return result;
    }

    /**
     * Each handled state starts one GATT action, and that action's completion callback advances
     * the queue. A null state, or one without a branch such as WAITING_FOR_DISCONNECT, only logs a
     * warning.
     */
    void handleWorkingflow(DeviceOperationState operState) {
        if (operState == null) {
            String warningInfo = "failed to handle msg action,is null.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, warningInfo, LogType.Warning_Message, null, true));
            return;
        } else if (operState == DeviceOperationState.READ_DEVICE_INFO) {
            List<String> uuidList = new ArrayList<String>();
            uuidList.add("2A23");
            uuidList.add("2A27");
            uuidList.add("FCC8");
            uuidList.add("2A28");
            // Four reads are queued. postCharacteristicRead advances after each one, and the final
            // ReadDone moves on to the next state.
            readCharacteristic(uuidList);
        } else if (operState == DeviceOperationState.RESET_MTU) {
            // No MTU change is made; the state is skipped immediately by running the next one.
            handleWorkingflow(getNextWorkingflow());
        } else if (operState == DeviceOperationState.DISABLE_CHARACTERISTIC) {
            List<String> uuidList = new ArrayList<String>();
            uuidList.add("A501");
            disableCharacteristic(uuidList, mDeviceGattService.getCharacteristics());
        } else if (operState == DeviceOperationState.ENABLE_CHARACTERISTIC) {
            List<String> uuidList = new ArrayList<String>();
            uuidList.add("A503");
            enableCharacteristic(uuidList, mDeviceGattService.getCharacteristics());
        } else if (operState == DeviceOperationState.WRITE_AUTH_RESPONSE) {
            // The payload is the working-mode string as bytes, or null when checkDeviceMode
            // rejects it. It is sent with serial "8001" and packet index 1.
            byte[] response = buildWorkingModeData();
            byte[] outputData = protoDecoder.encodePackage("8001", response, MOMBO_PLUS_COMMAND_VERSION);
            this.sendPacket(outputData, 1, null);
        } else {
            String warningInfo = "failed to handle msg action,undefined=" + operState;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, warningInfo, LogType.Warning_Message, null, true));
        }
    }

    @SuppressLint("InlinedApi")
    synchronized void sendPacket(byte[] data, int packetIndex, String tag) {
        addRsponsePacket(data, GattUuids.PEDOMETER_SERVICE_UUID_A5, GattUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, packetIndex, tag);
        handleNextBluetoothGattEvent();
    }

    private void notifyConnectState(LSConnectState connectState) {
        // Only these four states are forwarded; any other LSConnectState is dropped without a
        // callback.
        if (LSConnectState.ConnectSuccess == connectState
                || LSConnectState.Disconnect == connectState
                || LSConnectState.ConnectFailure == connectState
                || LSConnectState.Connecting == connectState) {
            callbackConnectState(ConnectState.fromValue(connectState.getStatus()));
        }
    }

    private byte[] buildWorkingModeData() {

        // A working mode rejected by checkDeviceMode yields null instead of bytes.
        boolean verify = checkDeviceMode(mDeviceInfo.getWorkingMode());
        if (!verify) {
            return null;
        }
        return ByteUtils.stringToBytes(mDeviceInfo.getWorkingMode());
    }

    /**
     * Handles two burn-code replies. "62" checks the device's burn code against the local one;
     * "63" sends an acknowledgement and finishes. Any other command does nothing.
     */
    void handleBurnCodeResponse(ProtoPacket response) {
        if (response.getPacketCommand().equalsIgnoreCase("62")) {
            if (mDeviceInfo.getBurnCodeData() == null) {
                String warningInfo = "failed to write burn code info,undefined" + ",mac=" + mDeviceAddress;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, warningInfo, LogType.Warning_Message, null, true));
                return;
            }
            // On a match, the result is reported and the link is cancelled. On a mismatch, the
            // local burn code is re-encoded and sent again.
            boolean matched = isBurnCodeMatched(receivedBurnCode);
            if (matched) {
                //二维码验证成功

                updateConnectionMode(ConnectionMode.Sync);
                // The device leaves factory mode, so that the next connection syncs normally.
                mDeviceInfo.setDeviceMode(null);
                mDeviceInfo.getBurnCodeData().setBattery(receivedBurnCode.getBattery());
                mDeviceInfo.getBurnCodeData().setState(true);
                callbackDeviceData(mDeviceInfo.getBurnCodeData());
                cancelDeviceConnected(DisconnectReason.Cancel);
            } else {
                //二维码验证失败，重新发送二维码
                ATBurnCodeData bundata = mDeviceInfo.getBurnCodeData();
                ATBurnCodeSetting codeSetting = new ATBurnCodeSetting();
                codeSetting.setDeviceId(bundata.getDeviceId());
                codeSetting.setManufactureData(bundata.getManufactureData());
                byte[] data = codeSetting.encodeCmdBytes();
                // The reply's own serial number is reused so that the resend answers that packet.
                byte[] outputData = protoDecoder.encodePackage(response.getPacketSerialNumber(), data, MOMBO_PLUS_COMMAND_VERSION);
                this.sendPacket(outputData, codeSetting.getCmd(), null);
            }
        } else if (response.getPacketCommand().equalsIgnoreCase("63")) {

            // The state advances before the acknowledgement is queued, so later callbacks already
            // see the new state.
            currentWorkingflow = getNextWorkingflow();
            // Acknowledges with option "01". sendCommand parses the command as hex for the packet
            // index, so "63" becomes 99.
            this.sendCommand(response.getPacketSerialNumber(), response.getPacketCommand(), "01");
            updateConnectionMode(ConnectionMode.Sync);
            mDeviceInfo.setDeviceMode(null);

            // Battery is copied only if a burn code was parsed; with no local burn code data
            // nothing is reported.
            if(mDeviceInfo.getBurnCodeData()==null){
                return;
            }
            if(receivedBurnCode!=null){
                mDeviceInfo.getBurnCodeData().setBattery(receivedBurnCode.getBattery());
            }
            mDeviceInfo.getBurnCodeData().setState(true);
            callbackDeviceData(mDeviceInfo.getBurnCodeData());
        }
    }

    /**
     * Encodes with currentCmdVersion, taken from the last verified packet, whereas the other sends
     * here use MOMBO_PLUS_COMMAND_VERSION.
     */
    private void sendCommand(String serialNumber, String command, String option) {
        byte[] data = CommandEncoder.formatCommonResponse(option, command);
        byte[] outputData = protoDecoder.encodePackage(serialNumber, data, currentCmdVersion);
        this.sendPacket(outputData, Integer.parseInt(command, 16), null);
    }

    /**
     * 判断二维码信息是否与绑定设备一致
     */
    private boolean isBurnCodeMatched(ATBurnCodeData buncode) {
        // All three fields must match, ignoring case; for example, device id "ab12" matches a
        // local "AB12". A missing received or local burn code never matches.
        if (buncode == null) {
            return false;
        }
        if (mDeviceInfo.getBurnCodeData() == null) {
            return false;
        }
        ATBurnCodeData loData = mDeviceInfo.getBurnCodeData();
        // Both records are logged at error level under the tag LS-BLE on every check.
        Log.e("LS-BLE", "Check >> " + buncode.toString() + "; local=" + loData.toString());
        if (!buncode.getDeviceId().equalsIgnoreCase(loData.getDeviceId())) {
            return false;
        }
        if (!buncode.getManufactureData().equalsIgnoreCase(loData.getManufactureData())) {
            return false;
        }
        if (!buncode.getDeviceType().equalsIgnoreCase(loData.getDeviceType())) {
            return false;
        }
        return true;
    }
}
