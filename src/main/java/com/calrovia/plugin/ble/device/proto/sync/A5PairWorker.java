/*
 * Runs a pairing session with an A5-protocol BLE device once GATT connects. onConnected builds a
 * fixed queue of DeviceOperationState steps (read device info, disable and enable notifications,
 * auth response, random check, pair confirm, results, disconnect) and runs the first one. GATT
 * completion callbacks and decoded device packets then move currentWorkingflow on and call
 * handleProtocolWorkingflow. App decisions arrive through postPushMessage into setPairingRequest,
 * setPairingRandom and setPairingConfirm, and each acts only in its matching state. Outgoing
 * commands go through writeCommandToDevice, and the pairing result is reported at most once per
 * connection, guarded by mPairState.
 */
package com.calrovia.plugin.ble.device.proto.sync;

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
import com.calrovia.plugin.ble.data.LSProtocolType;
import com.calrovia.plugin.ble.data.tracker.ATBatteryInfo;
import com.calrovia.plugin.ble.data.tracker.ATCmdProfile;
import com.calrovia.plugin.ble.data.tracker.ATDataProfile;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATLoginInfo;
import com.calrovia.plugin.ble.data.tracker.ATPairConfirmInfo;
import com.calrovia.plugin.ble.data.tracker.ATPairConfirmRequest;
import com.calrovia.plugin.ble.data.tracker.ATPairConfirmState;
import com.calrovia.plugin.ble.data.tracker.ATUserInfo;
import com.calrovia.plugin.ble.data.tracker.setting.ATStatusControlSetting;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.OtaFileManager;
import com.calrovia.plugin.ble.device.proto.ProtoCodec;
import com.calrovia.plugin.ble.device.proto.ProtoListener;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.device.proto.ProtoPacket;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5ProtoDecoder;
import com.calrovia.plugin.ble.device.proto.A5.parser.CommandEncoder;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.GattPacket;
import com.calrovia.plugin.ble.link.gatt.GattService;
import com.calrovia.plugin.ble.link.gatt.GattStateCallback;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattOperation;
import com.calrovia.plugin.ble.link.gatt.GattOperationType;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.DataParseUtils;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class A5PairWorker extends BaseDeviceProtocol {
    private ProtoListener decodeListener;
    /**
     * The defaults "0" and "N" differ, so the random check reports no match until a code equal to
     * the device's is supplied.
     */
    private String deviceRandom = "0";
    private String userRandom = "N";
    private boolean userPairConfirmSuccess = false;
    /**
     * Holds the first pairing result reported on this connection; -2 means none has been reported
     * yet, and any later result is dropped.
     */
    private int mPairState;
    /**
     * Package-private, unlike the fields above; the EnableDone branch of
     * postCharacteristicActionStateChange uses isLoginSuccess and loginInfo to decide whether to
     * ask the app for a pair request.
     */
    boolean isLoginSuccess;
    ATLoginInfo loginInfo;
    ProtoCodec mDecoder;
    /**
     * The serial number of this packet is echoed in the auth response, random check, pair confirm
     * and user info replies, so one must have been received before any of those steps runs.
     */
    ProtoPacket currentDataPackage;

    public A5PairWorker(String mDeviceAddress) {
        super(mDeviceAddress);
        decodeListener = new PairPacketHandler(this);
    }

    @Override
    public void init(Context context, Handler handler, GattStateCallback callback) {
        super.init(context, handler, callback);
    }

    @Override
    public void onConnected(GattConnectionWorker connectService, GattService service, int status) {
        super.onConnected(connectService, service, status);

        // The connect params are cast to LSDeviceInfo, so a worker connected with any other params
        // type throws ClassCastException here.
        mDeviceInfo = ((LSDeviceInfo) connectService.getConnectParams());
        updateDeviceConnectState(LSConnectState.ConnectSuccess);

        // Per-connection state is reset before the flow starts, so values from an earlier
        // connection on this instance do not carry into this pairing.
        isLoginSuccess = false;
        currentCmdVersion = null;
        isSetNotifyDone = false;
        mDecoder = new A5ProtoDecoder(mDeviceAddress, decodeListener);
        userPairConfirmSuccess = false;
        // -2 marks that no pair result has been reported yet
        mPairState = -2;

        LSProtocolType protocolType = OtaFileManager.getInstance().getProtocolType(service.getServiceUuid());

        // With an unknown service the connection is still reported as successful, but no pairing
        // queue is built and no step runs.
        if (protocolType == LSProtocolType.Unknown) {
            String logMsg = "failed to parse protocol," + "undefined service = " + (service.getServiceUuid() == null ? "null" : service.getServiceUuid().toString());
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
            callbackConnectState(ConnectState.ConnectSuccess);
            return;
        }

        Queue<BluetoothGattCharacteristic> needReadUUIDList = UuidUtils.getReadCharacteristics(service.getCharacteristics(), protocolType);
        mDeviceGattService.setReadQueue(needReadUUIDList);
        String logMsg = "protocol=" + protocolType + "; characteristics{" + UuidUtils.formatCharacteristics(needReadUUIDList) + "}";
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Data_Parse, null, true));
        mDeviceInfo.setProtocolType(protocolType.toString());
        // The queue head is removed and run here, so READ_DEVICE_INFO starts the session; later
        // steps come from getNextWorkingflow.
        currentProtocolMessageQueue = createPairMsgQueue();
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        handleProtocolWorkingflow(currentWorkingflow);
    }


    @Override
    public void onDisconnect(DisconnectReason disconnectCode) {
        // If a result was already reported, for example 0 after a successful pairing, the filter
        // in callbackDevicePairedResults drops this -1.
        super.onDisconnect(disconnectCode);
        callbackDevicePairedResults(-1);
    }

    @Override
    protected boolean getReconnectPermission(int reconnectCount) {
        // Reconnecting is never allowed, so a dropped link ends the pairing session.
        return false;
    }

    @Override
    public void onCancel(int errorCode) {
        super.onCancel(errorCode);
    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value) {
        return true;
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    @Override
    protected void syncNextFile(String deviceMacAddress) {

    }

    @Override
    protected void postHandleMessage(Message msg) {
    }

    @Override
    protected void postGattOperationTimeout(GattOperationType actionState, GattOperation operation) {
    }

    @Override
    protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Only notifications from the A5 service are decoded, and always with
        // MOMBO_PLUS_COMMAND_VERSION rather than currentCmdVersion.
        if (serviceUuid != null && serviceUuid.equals(GattUuids.PEDOMETER_SERVICE_UUID_A5)) {
            mDecoder.decodePackage(characteristicUuid, data, MOMBO_PLUS_COMMAND_VERSION);
        }
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }

    @Override
    protected void postPushMessage(DeviceContext deviceSettingEntity) {
        if (null == deviceSettingEntity) {
            return;
        } else if (null != deviceSettingEntity.getPairSetting()) {
            LSDevicePairSetting pairSetting = deviceSettingEntity.getPairSetting();
            LSPairCommand pairCommand = pairSetting.getPairCmd();
            Object o = pairSetting.getObj();

            String logMsg = "#Push.Message=" + o + ", Cmd=" + pairCommand + "; Tag=" + currentWorkingflow;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.App_Message, null, true));

            // Both the command and the object type must match; a PairConfirm whose object is not
            // an ATPairConfirmInfo falls through to the undefined-command warning.
            if (LSPairCommand.RandomCodeConfirm == pairCommand && o instanceof String) {
                setPairingRandom((String) o);
            } else if (LSPairCommand.PairConfirm == pairCommand && o instanceof ATPairConfirmInfo) {
                setPairingConfirm(((ATPairConfirmInfo) o).getConfirmState() == ATPairConfirmState.Success);
            } else if (LSPairCommand.PairRequest == pairCommand && o instanceof Boolean) {
                setPairingRequest((Boolean) o);
            } else {
                String warnMsg = "#PairCmd.Undefined=" + pairCommand;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, warnMsg, LogType.Warning_Message, null, true));
            }
        } else if (null != deviceSettingEntity.getSyncSetting() && null != deviceSettingEntity.getData()) {
            // Sync pushes use the default serial number, because they are not replies to a device
            // packet.
            writeCommandToDevice(mDecoder.encodePackage(DEFAULT_PUSH_PACKET_SERILNUMBER, deviceSettingEntity.getData(), currentCmdVersion), deviceSettingEntity.getCmd(), deviceSettingEntity.getMsgKey());
        }
    }

    @Override
    protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet) {
        // The GATT queue is advanced first, so the next queued write or read can start no matter
        // which branch follows.
        handleNextBluetoothGattEvent();
        if (DeviceOperationState.WRITE_PAIR_CONFIRM_RESULT == currentWorkingflow) {
            // Only the last frame (frame index equal to frame count) of a pair-confirm write moves
            // the flow on; with the queue order that is PROCESSING_PAIRED_RESULTS.
            if (null != packet && packet.getCmd() == ATCmdProfile.DataPairConfirmOfA5 && packet.getFrameIndex() == packet.getFrameCount()) {
                handleProtocolWorkingflow(getNextWorkingflow());
            }
        }
        if (null != packet && packet.hasMsgKey()) {
            // A push with a message key is reported as successful once its last frame has been
            // written, not after every frame.
            if (packet.getFrameCount() == packet.getFrameIndex()) {
                onSettingPushResults(mDeviceAddress, packet.getMsgKey(), true, LSErrorCode.Success);
            }
        }
    }

    @Override
    protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
            parseCharacteristicReadResults(serviceUuid, characteristicUuid, data);
            handleNextBluetoothGattEvent();

            // The serial is parsed from the system ID bytes, and the device ID is derived from
            // that same serial.
            if (GattUuids.DEVICEINFO_SERVICE_SYSTEM_ID_CHARACTERISTIC_UUID.equals(characteristicUuid)) {
                String deviceId = CommandEncoder.toDeviceId(CommandEncoder.parseDeviceSn(data));
                mDeviceInfo.setDeviceId(deviceId);
                String sn = CommandEncoder.parseDeviceSn(data);
                mDeviceInfo.setDeviceSn(sn);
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
    protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid) {
        if (GattOperationType.ReadDone == operation) {
            if (DeviceOperationState.READ_DEVICE_INFO == currentWorkingflow) {
                // An old product without system pair confirm reports pair result 0 and is
                // disconnected instead of going on to DISABLE_CHARACTERISTIC.
                if (isOldProduct() && !mDeviceInfo.isSystemPairConfirm()) {
                    cancelDeviceConnected(DisconnectReason.Cancel, 0);
                } else {
                    handleProtocolWorkingflow(getNextWorkingflow());
                }
            } else {
                handleNextBluetoothGattEvent();
            }
        } else if (GattOperationType.DisableDone == operation) {
            // A finished disable moves the flow on; in the queue order the next step is
            // ENABLE_CHARACTERISTIC.
            handleProtocolWorkingflow(getNextWorkingflow());
        } else if (GattOperationType.EnableDone == operation) {
            isSetNotifyDone = true;

            // The flow moves past ENABLE_CHARACTERISTIC only when login has already succeeded;
            // otherwise the step stays in place and only isSetNotifyDone records the change.
            if (isLoginSuccess && currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {
                currentWorkingflow = getNextWorkingflow();
                // The app is asked for a pair request with loginInfo; its answer comes back
                // through setPairingRequest, which sends the auth response.
                if (currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE) {
                    LSDevicePairSetting pairSetting = new LSDevicePairSetting(mDeviceAddress);
                    pairSetting.setObj(loginInfo);
                    pairSetting.setPairCmd(LSPairCommand.PairRequest);
                    callbackDeviceData(pairSetting);
                }
            }
        }
    }


    /**
     * The order here is the pairing order: each step assumes the one before it has finished, for
     * example enabling notifications before any reply is expected on A501.
     */
    private Queue<ProtoMessage> createPairMsgQueue() {
        Queue<ProtoMessage> msgQueue = new LinkedList<>();
        ProtoMessage readDeviceInfoMsg = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
        ProtoMessage disableNotifyMsg = new ProtoMessage(DeviceOperationState.DISABLE_CHARACTERISTIC);
        ProtoMessage enableNotifyMsg = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);
        ProtoMessage loginRespMsg = new ProtoMessage(DeviceOperationState.WRITE_AUTH_RESPONSE);
        ProtoMessage randomCheckNotifyMsg = new ProtoMessage(DeviceOperationState.WRITE_RANDOM_NUMBER_CHECK_RESULT);
        ProtoMessage pairConfirmMsg = new ProtoMessage(DeviceOperationState.WRITE_PAIR_CONFIRM_RESULT);
        ProtoMessage pairResultsMsg = new ProtoMessage(DeviceOperationState.PROCESSING_PAIRED_RESULTS);
        ProtoMessage disconnectMsg = new ProtoMessage(DeviceOperationState.WRITE_DISCONNECT);

        msgQueue.add(readDeviceInfoMsg);
        msgQueue.add(disableNotifyMsg);
        msgQueue.add(enableNotifyMsg);
        msgQueue.add(loginRespMsg);
        msgQueue.add(randomCheckNotifyMsg);
        msgQueue.add(pairConfirmMsg);
        msgQueue.add(pairResultsMsg);
        msgQueue.add(disconnectMsg);
        return msgQueue;
    }

    private void handleProtocolWorkingflow(DeviceOperationState action) {
        if (action == null) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", LogType.Warning_Message, null, true));
        } else if (action == DeviceOperationState.READ_DEVICE_INFO) {
            List<String> uuidList = new ArrayList<>();
            uuidList.add("2A23");
            uuidList.add("2A27");
            uuidList.add("FCC8");
            uuidList.add("2A28");
            uuidList.add("2A24");
            readCharacteristic(uuidList);
        } else if (action == DeviceOperationState.RESET_MTU) {
            // RESET_MTU is not in this class's queue; if it is reached, it is skipped straight to
            // the next step.
            handleProtocolWorkingflow(getNextWorkingflow());
        } else if (action == DeviceOperationState.DISABLE_CHARACTERISTIC) {
            List<String> uuidList = new ArrayList<>();
            uuidList.add("A501");
            disableCharacteristic(uuidList, mDeviceGattService.getCharacteristics());
        } else if (action == DeviceOperationState.ENABLE_CHARACTERISTIC) {
            enableCharacteristic(null, mDeviceGattService.getCharacteristics());
        } else if (action == DeviceOperationState.WRITE_AUTH_RESPONSE) {
            // Example: pair mode 4 gives auth type 4, mode 5 gives 5, and any other mode, such as
            // 1, gives 3.
            int pairMode = getCurrentDevice().getPairMode();
            int deviceAuthType = 3;
            if (pairMode == 4) {
                deviceAuthType = 4;
            } else if (pairMode == 5) {
                deviceAuthType = 5;
            }
            byte[] pairArgs = CommandEncoder.encodeAuthResponse(currentCmdVersion, deviceAuthType);
            String packageNumber = currentDataPackage.getPacketSerialNumber();
            writeCommandToDevice(mDecoder.encodePackage(packageNumber, pairArgs, currentCmdVersion), 1, null);
        } else if (action == DeviceOperationState.WRITE_RANDOM_NUMBER_CHECK_RESULT) {
            // For pair mode 5, analyzeDataPacket passes the device's own random, so the two match
            // and isPair is true.
            boolean isPair = deviceRandom.equals(userRandom);
            byte[] body = CommandEncoder.encodeRandomCheckResult(userRandom, isPair);
            String packageNumber = currentDataPackage.getPacketSerialNumber();
            writeCommandToDevice(mDecoder.encodePackage(packageNumber, body, currentCmdVersion), ATCmdProfile.DataPairRandomCodeOfA5, null);
        } else if (action == DeviceOperationState.RECEIVE_CONFIRM_PAIR) {
            // RECEIVE_CONFIRM_PAIR is not in this class's queue; the same PairConfirm prompt is
            // also raised from analyzeDataPacket.
            LSDevicePairSetting pairSetting = new LSDevicePairSetting(mDeviceAddress);
            pairSetting.setObj(null);
            pairSetting.setPairCmd(LSPairCommand.PairConfirm);
            callbackDeviceData(pairSetting);
        } else if (action == DeviceOperationState.WRITE_PAIR_CONFIRM_RESULT) {
            // A declined confirmation sends nothing to the device; it reports pair result 2 and
            // disconnects.
            if (userPairConfirmSuccess) {
                ATUserInfo userInfo = mDeviceInfo.getUserInfo();
                // These defaults (60.0 and 1.75) are sent when the device info has no user info.
                float weight = 60.0f;
                float height = 1.75f;
                if (null != userInfo) {
                    weight = userInfo.getWeight();
                    height = userInfo.getHeight();
                    String logMsg = "#PairUpdate.UserInfo=" + userInfo.toString();
                    printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
                }
                byte[] body = CommandEncoder.encodePairConfirmResult(userPairConfirmSuccess, weight, height);
                String packageNumber = currentDataPackage.getPacketSerialNumber();
                writeCommandToDevice(mDecoder.encodePackage(packageNumber, body, currentCmdVersion), ATCmdProfile.DataPairConfirmOfA5, null);
            } else {
                cancelDeviceConnected(DisconnectReason.Cancel, 2);
            }
        } else if (action == DeviceOperationState.PROCESSING_PAIRED_RESULTS) {
            // Reports 0 when the user confirmed and -1 otherwise; a result already stored in
            // mPairState suppresses this one.
            if (userPairConfirmSuccess) {
                callbackDevicePairedResults(0);
            } else {
                callbackDevicePairedResults(-1);
            }
        } else {
            String logMsg = "failed to handle msg action,undefined=" + action;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
        }
    }

    @SuppressLint("InlinedApi")
    synchronized final void writeCommandToDevice(byte[] byteData, int cmd, String labelName) {
        addRsponsePacket(byteData, GattUuids.PEDOMETER_SERVICE_UUID_A5, GattUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, cmd, labelName);
        handleNextBluetoothGattEvent();
    }


    @SuppressLint("NewApi")
    private void cancelDeviceConnected(DisconnectReason errorReason, int pairState) {
        // The result is reported before disconnecting, so it is stored in mPairState first and the
        // -1 from onDisconnect is filtered if that callback follows.
        callbackDevicePairedResults(pairState);
        cancelDeviceConnected(errorReason);
    }

    private void callbackDevicePairedResults(int results) {
        // First result wins: after 0 is stored, a later -1 is only logged.
        if (mPairState != -2) {
            String logMsg = "#PairState.Filter=" + results + "; State=" + mPairState;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
            return;
        }
        mPairState = results;
        // The task timeout is cancelled only together with the first reported result.
        cancelTaskTimeout();
        LSDevicePairSetting pairSetting = new LSDevicePairSetting(mDeviceAddress);
        pairSetting.setObj(results);
        pairSetting.setPairCmd(LSPairCommand.PairResults);
        pairSetting.setDevice(mDeviceInfo);
        callbackDeviceData(pairSetting);
    }

    public int setPairingRandom(String randomNumber) {
        // The code is accepted only while waiting for the random check; it is then stored and the
        // check result is written at once. Return 1 means accepted.
        if (currentWorkingflow == DeviceOperationState.WRITE_RANDOM_NUMBER_CHECK_RESULT) {
            userRandom = randomNumber;
            handleProtocolWorkingflow(currentWorkingflow);
            return 1;
        } else if (null != userRandom && null != randomNumber && randomNumber.equals(userRandom)) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "device pair,app input repeat random code", LogType.Warning_Message, "", true));
            return 12;
        } else {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "device unrequest,app input random code:" + randomNumber, LogType.Warning_Message, "", true));
            return 13;
        }
    }

    public void setPairingConfirm(boolean isOk) {
        String logMsg = "#PairConfirm.State=" + isOk + "; Mac=" + mDeviceAddress + "; Tag=" + currentWorkingflow;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));

        // Outside WRITE_PAIR_CONFIRM_RESULT the answer is only logged and userPairConfirmSuccess
        // keeps its value.
        if (currentWorkingflow == DeviceOperationState.WRITE_PAIR_CONFIRM_RESULT) {
            userPairConfirmSuccess = isOk;
            handleProtocolWorkingflow(currentWorkingflow);
        }

    }

    public void setPairingRequest(boolean isOk) {
        // In the auth-response step, true sends the auth response and false disconnects; in any
        // other state the answer is only logged.
        if (currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE) {
            if (isOk) {
                handleProtocolWorkingflow(currentWorkingflow);
            } else {
                disconnect();
            }
        } else {
            String logMsg = "failed to send pair request confirm," + "status error" + currentWorkingflow;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
        }
    }

    //设备连接状态 连接或断开
    private void updateDeviceConnectState(LSConnectState connectState) {
        // Only these four states are forwarded to the GATT callback; any other LSConnectState is
        // ignored.
        if (LSConnectState.ConnectSuccess == connectState || LSConnectState.Disconnect == connectState || LSConnectState.ConnectFailure == connectState || LSConnectState.Connecting == connectState) {
            callbackConnectState(ConnectState.fromValue(connectState.getStatus()));
        }
    }



    private void loginReset() {
        // Sends a status control command built with 0, using the default serial number because it
        // is not a reply.
        ATStatusControlSetting statusCommand = new ATStatusControlSetting(0);
        writeCommandToDevice(mDecoder.encodePackage(DEFAULT_PUSH_PACKET_SERILNUMBER, statusCommand.encodeCmdBytes(), currentCmdVersion), statusCommand.getCmd(), null);
    }

    final void loginResp() {
        // Replies with "01" under command id 1, echoing the serial number of the current device
        // packet.
        byte[] body = CommandEncoder.encodeLoginResponse("01", currentCmdVersion);
        String packageNumber = currentDataPackage.getPacketSerialNumber();
        writeCommandToDevice(mDecoder.encodePackage(packageNumber, body, currentCmdVersion), 1, null);
    }


    final void analyzeDataPacket(ProtoPacket dataPackage) {
        // The packet command is read as hexadecimal, for example "7B" gives 123 and "50" gives 80;
        // a non-hex command throws NumberFormatException.
        int command = Integer.parseInt(dataPackage.getPacketCommand(), 16);
        String logMsg = "";
        if (command == 123) {
            // The random code is taken from the protocol tag after its first six hex characters,
            // decoded from hex to bytes and then to a string.
            deviceRandom = ByteUtils.bytesToString(ByteUtils.hexToBytes(dataPackage.getProtocolTag().substring(6)));
            if (currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE) {
                // The step after WRITE_AUTH_RESPONSE is WRITE_RANDOM_NUMBER_CHECK_RESULT in the
                // queue, which lets the setPairingRandom call below be accepted.
                currentWorkingflow = getNextWorkingflow();
                logMsg = "#Random.Num=" + deviceRandom + "; PairMode=" + getCurrentDevice().getPairMode() + ", Tag=" + currentWorkingflow;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Pair_Results, null, true));
                if (getCurrentDevice().getPairMode() == 5) {
                    setPairingRandom(deviceRandom);
                } else {
                    LSDevicePairSetting pairSetting = new LSDevicePairSetting(mDeviceAddress);
                    pairSetting.setPairCmd(LSPairCommand.RandomCodeConfirm);
                    pairSetting.setObj(deviceRandom);
                    callbackDeviceData(pairSetting);
                }
            } else {
                logMsg = "#Pair.Exception=" + currentWorkingflow;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
                // A random code that arrives outside the auth-response step aborts pairing with
                // result -1.
                cancelDeviceConnected(DisconnectReason.Cancel, -1);
            }
        } else if (command == 227) {
            ATDeviceData deviceData = ATDataProfile.parseData(dataPackage.getContentData(), mDeviceAddress);
            logMsg = "#" + deviceData + ", action=" + currentWorkingflow;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Data_Parse, null, true));

            int status = 0;
            // If the data is not a pair confirm request, status stays 0 and the app is still asked
            // to confirm.
            if (null != deviceData && deviceData instanceof ATPairConfirmRequest) {
                ATPairConfirmRequest pairConfirmRequest = (ATPairConfirmRequest) deviceData;
                status = pairConfirmRequest.getStatus();
            }
            if (currentWorkingflow == DeviceOperationState.WRITE_RANDOM_NUMBER_CHECK_RESULT) {
                getNextWorkingflow();
            }

            if (status == 0) {
                LSDevicePairSetting pairSetting = new LSDevicePairSetting(mDeviceAddress);
                pairSetting.setObj(null);
                pairSetting.setPairCmd(LSPairCommand.PairConfirm);
                callbackDeviceData(pairSetting);
            } else {
                // A nonzero status from the device aborts pairing with result 15.
                cancelDeviceConnected(DisconnectReason.Cancel, 15);
            }
        } else if (command == 80) {
            ATUserInfo userInfo = mDeviceInfo.getUserInfo();
            byte[] body;
            // Without user info on the device, the default user info is sent instead, so the reply
            // is always written.
            if (null == userInfo) {
                body = CommandEncoder.formatUserInfo(CommandEncoder.getDefaultUserInfo());
            } else {
                logMsg = "#PairUpdate.UserInfo=" + userInfo.toString();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
                body = CommandEncoder.formatUserInfo(userInfo);
            }
            String packageNumber = currentDataPackage.getPacketSerialNumber();
            writeCommandToDevice(mDecoder.encodePackage(packageNumber, body, currentCmdVersion), 1, null);
        }
    }

}
