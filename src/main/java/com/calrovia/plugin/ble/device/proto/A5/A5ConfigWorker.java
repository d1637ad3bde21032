/*
 * Checks over BLE whether an A5 device holds the burn code kept locally in the device info, and
 * writes that code to the device when it does not. After connecting, it runs a fixed queue of
 * steps: read the device-information characteristics, enable notifications on A503, write the
 * login response, then wait for disconnect. GATT completion callbacks and the device's login
 * request move the flow from step to step. Notifications from the A5 service go to a decoder whose
 * listener parses burn-code data and answers commands 62 and 63. A matching burn code is reported
 * with its battery and the link is cancelled.
 */
package com.calrovia.plugin.ble.device.proto.A5;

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
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATLoginInfo;
import com.calrovia.plugin.ble.data.tracker.setting.ATBurnCodeSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATStatusControlSetting;
import com.calrovia.plugin.ble.device.logic.push.IPushMessage;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5ProtoDecoder;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5ProtoEncoder;
import com.calrovia.plugin.ble.device.proto.IProtoAction;
import com.calrovia.plugin.ble.device.proto.IProtoManager;
import com.calrovia.plugin.ble.device.proto.IProtoMessage;
import com.calrovia.plugin.ble.device.proto.IProtoPacket;
import com.calrovia.plugin.ble.device.proto.IProtoPacketListener;
import com.calrovia.plugin.ble.device.proto.IProtoParser;
import com.calrovia.plugin.ble.device.proto.IProtoServiceProfiles;
import com.calrovia.plugin.ble.device.proto.IProtoWorker;
import com.calrovia.plugin.ble.link.gatt.IBConnectMode;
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
import com.calrovia.plugin.ble.utils.CommonlyUtils;
import com.calrovia.plugin.ble.utils.DataParseUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Help the users check device(A5) burnCode whether configured.
 */
public class A5ConfigWorker extends IProtoWorker {
    public A5ConfigWorker(String macAddress) {
        super(macAddress);
    }

    @Override
    public void init(Context context, Handler handler, IBGattClientListener bleListener) {
        super.init(context, handler, bleListener);
    }

    /**
     * Built from the content of each verified login request.
     */
    private ATLoginInfo loginInfo;
    /**
     * Created anew on every connection with decodeListener, so decoded A5 packets reach the
     * listener callbacks; also frames every outgoing packet.
     */
    private IProtoParser mDecoder;
    /**
     * The last verified login request; its command version becomes currentCmdVersion, which
     * writeResp uses when framing replies.
     */
    private IProtoPacket currentDataPackage;
    /**
     * Burn code reported in the latest measured-data packet; it is compared against the local copy
     * in mDeviceInfo and supplies the battery level. It is not reset on connect, and a later
     * packet of another type leaves it unchanged.
     */
    private ATBurnCodeData mBurnCodeData;

    /**
     * Answers decoded device commands: 62 asks for the burn-code check and 63 closes the exchange.
     * Other commands are ignored.
     */
    private void handlePacket(IProtoPacket currentDataPackage) {
        String log = null;
        if (currentDataPackage.getPacketCommand().equalsIgnoreCase(CMD_62)) {
            // Without a local burn code there is nothing to compare or write, so the packet is
            // only logged.
            if (mDeviceInfo.getBurnCodeData() == null) {
                log = "failed to write burn code info,undefined,mac=" + mDeviceAddress;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
                return;
            }

            // Device and local codes agree on id, manufacture data and type, so the device is
            // already configured and the result is reported with the device's battery.
            if (checkBurnCode(mBurnCodeData)) {
                updateConnectionMode(IBConnectMode.Sync);

                mDeviceInfo.getBurnCodeData().setBattery(mBurnCodeData.getBattery());
                mDeviceInfo.getBurnCodeData().setState(true);
                callbackDeviceData(mDeviceInfo.getBurnCodeData());

                // Cancelling right after the callback ends the session, so no write follows a
                // matching code.
                cancelDeviceConnected(IBGattDisconnectState.Cancel);

            } else {

                // Mismatch or no device data yet: the local id and manufacture data are encoded as
                // a burn-code setting and written. Completion is watched in
                // postCharacteristicWrite.
                ATBurnCodeData info = mDeviceInfo.getBurnCodeData();
                ATBurnCodeSetting setting = new ATBurnCodeSetting();
                setting.setDeviceId(info.getDeviceId());
                setting.setManufactureData(info.getManufactureData());
                byte[] cmdBytes = setting.encodeCmdBytes();
                // Reuses the serial number of the incoming 62 packet and the fixed command version
                // AA01.
                byte[] pushCmdPacket = mDecoder.encodePackage(currentDataPackage.getPacketSerialNumber(), cmdBytes, "AA01");
                writeCommandToDevice(pushCmdPacket, setting.getCmd(), null);
            }

        } else if (currentDataPackage.getPacketCommand().equalsIgnoreCase(CMD_63)) {
            // Moves the flow one step and acknowledges the 63 packet with state 01 before
            // reporting.
            currentWorkingflow = getNextWorkingflow();
            writeResp(currentDataPackage.getPacketSerialNumber(), currentDataPackage.getPacketCommand(), "01");
            updateConnectionMode(IBConnectMode.Sync);
            if (mDeviceInfo.getBurnCodeData() == null) {
                return;
            }
            // Battery is copied only if the device sent burn-code data; the state is set to true
            // either way.
            if (mBurnCodeData != null) {
                mDeviceInfo.getBurnCodeData().setBattery(mBurnCodeData.getBattery());
            }
            mDeviceInfo.getBurnCodeData().setState(true);
            callbackDeviceData(mDeviceInfo.getBurnCodeData());
        }
    }

    /**
     * Receives packets from mDecoder. Measured data carries burn-code records, and login requests
     * drive the authentication step.
     */
    private IProtoPacketListener decodeListener = new IProtoPacketListener() {
        @Override
        public void onUntreatedDataPackage(String mac, Collection<IProtoPacket> datas) {

        }

        @Override
        public void onMeasuredDataDataPackage(String mac, IProtoPacket dp) {
            if (dp == null)
                return;
            byte[] cmdBytes = dp.getContentData();
            // The last four bytes of the content are dropped before parsing; for example, 20
            // content bytes give a 16-byte payload. The content must hold at least four bytes.
            byte[] payload = new byte[cmdBytes.length - 4];
            ByteBuffer buffer = ByteBuffer.wrap(cmdBytes);
            buffer.get(payload, 0, payload.length);

            ATDeviceData deviceData = ATDataProfile.parseData(payload, mac);
            String log;
            // The instanceof test also rejects null, so only burn-code records replace
            // mBurnCodeData.
            if (deviceData != null && deviceData instanceof ATBurnCodeData) {
                mBurnCodeData = (ATBurnCodeData) deviceData;
                log = "#" + mBurnCodeData.toString();
                printLogMessage(getGeneralLogInfo(mac, log, ActionEvent.Warning_Message, null, true));
            }
            // The command is handled whether or not the payload was burn-code data, so a 62
            // without it takes the write path.
            handlePacket(dp);
        }

        @Override
        public void onLoginRequestDataPackage(String mac, IProtoPacket iProtoPacket) {
            String log = null;
            // A verified login request records its version and login info. An unverified one is
            // answered with a refusal.
            if (iProtoPacket != null && iProtoPacket.isVerified()) {
                currentDataPackage = iProtoPacket;
                currentCmdVersion = currentDataPackage.getCommandVersion();
                loginInfo = new ATLoginInfo(iProtoPacket.getContentData());
                // The flow advances only when notifications are already enabled and it still sits
                // at ENABLE_CHARACTERISTIC; otherwise the packet is handled as a normal command.
                if (isSetNotifyDone && currentWorkingflow == IProtoAction.ENABLE_CHARACTERISTIC) {
                    currentWorkingflow = getNextWorkingflow();
                    if (currentWorkingflow == IProtoAction.WRITE_AUTH_RESPONSE) {
                        handleProtocolWorkingflow(currentWorkingflow);
                    } else {
                        // Any step other than the auth response at this point ends the connection.
                        cancelDeviceConnected(IBGattDisconnectState.Cancel);
                    }
                } else {
                    handlePacket(iProtoPacket);
                }

            } else {
                // CRC check failed: the expected and actual values are logged, and an auth
                // response with state 00 is sent back under the packet's own serial number.
                log = "#LoginException,expect=" + iProtoPacket.getExpectCRC() + "; actual=" + iProtoPacket.getActualCRC();
                printLogMessage(getGeneralLogInfo(mac, log, ActionEvent.Warning_Message, null, true));
                byte[] loginBytes = A5ProtoEncoder.getAuthResponseCommand("00", currentCmdVersion);
                String serialNumber = iProtoPacket.getPacketSerialNumber();
                byte[] authResponsePacket = mDecoder.encodePackage(serialNumber, loginBytes, currentCmdVersion);
                A5ConfigWorker.this.writeCommandToDevice(authResponsePacket, 1, null);
            }
        }
    };

    /**
     * Sets up per-connection state and starts the step queue. The step queue runs only when the
     * services map to a known protocol.
     */
    @Override
    public void onConnected(IBGattClient gattClient, IBGattService bluetoothGattService, int connectCount) {
        super.onConnected(gattClient, bluetoothGattService, connectCount);
        mDeviceInfo = (LSDeviceInfo) gattClient.getGattDevice();
        updateDeviceConnectState(LSConnectState.ConnectSuccess);
        // Clears the version and notify flag from any earlier connection so the login handler does
        // not act on stale values.
        currentCmdVersion = null;
        isSetNotifyDone = false;
        mDecoder = new A5ProtoDecoder(mDeviceAddress, decodeListener);
        String log = null;
        LSProtocolType protocolType = IProtoManager.getInstance().getProtocolTypeByServices(bluetoothGattService.getGattServices());
        // With an unknown protocol, success is reported but no step runs and no decoder traffic is
        // expected.
        if (protocolType == LSProtocolType.Unknown) {
            String service = bluetoothGattService.getGattServices() == null ? "null" : bluetoothGattService.getGattServices().toString();
            log = "failed to parse protocol,undefined service = " + service;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
            callbackConnectState(IBGattConnectState.ConnectSuccess);
            return;
        }
        // The enable queue is reordered for the detected protocol before any characteristic is
        // enabled.
        Queue<BluetoothGattCharacteristic> enableCharacteristics = CommonlyUtils.resetEnableCharacterQueue(bluetoothGattService.getEnableCharacteristics(), protocolType);
        mDeviceGattService.setEnableCharacteristics(enableCharacteristics);
        log = "protocol=" + protocolType + "; characteristics{" + CommonlyUtils.formatGattCharacteristiclist(enableCharacteristics) + "}";
        printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Data_Parse, null, true));
        mDeviceInfo.setProtocolType(protocolType.toString());
        currentProtocolMessageQueue = createPairMsgQueue();
        // Takes the first queued step, READ_DEVICE_INFO, and starts it; later steps are pulled
        // through getNextWorkingflow.
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        handleProtocolWorkingflow(currentWorkingflow);
    }

    @Override
    public void onDisconnect(IBGattDisconnectState disconnectState) {
        super.onDisconnect(disconnectState);
    }

    @Override
    public void onCancel(int code) {
        super.onCancel(code);
    }

    /**
     * Reconnecting is allowed for every attempt count.
     */
    @Override
    protected boolean getReconnectPermission(int count) {
        return true;
    }

    @Override
    protected void postGattOperationTimeout(IBGattOperation gattOperation, IBGattMessage msg) {

    }

    @Override
    protected void postHandleMessage(Message message) {

    }

    /**
     * Drives the step queue from GATT operation completions.
     */
    @Override
    protected void postCharacteristicActionStateChange(IBGattOperation gattStatus, UUID uuidService, UUID uuidCharacteristic) {
        // A read completion advances the flow when it is at READ_DEVICE_INFO; otherwise it only
        // pumps the next queued GATT event.
        if (IBGattOperation.ReadDone == gattStatus) {
            if (IProtoAction.READ_DEVICE_INFO == currentWorkingflow) {
                handleProtocolWorkingflow(getNextWorkingflow());
            } else {
                handleNextBluetoothGattEvent();
            }

        } else if (IBGattOperation.DisableDone == gattStatus) {
            handleProtocolWorkingflow(getNextWorkingflow());
        } else if (IBGattOperation.EnableDone == gattStatus) {
            // Recorded so a login request that arrives later can tell that notifications are
            // ready.
            isSetNotifyDone = true;
            if (currentWorkingflow == IProtoAction.ENABLE_CHARACTERISTIC) {
                currentWorkingflow = getNextWorkingflow();
                // Only the auth-response step is started here; any other next step waits for
                // another trigger.
                if (currentWorkingflow == IProtoAction.WRITE_AUTH_RESPONSE) {
                    handleProtocolWorkingflow(currentWorkingflow);
                }
            }
        }
    }


    /**
     * Stores values read from the device-information service and the battery characteristic.
     */
    @Override
    protected void postCharacteristicRead(UUID uuidService, UUID uuidCharacteristic, byte[] value) {
        if (IProtoServiceProfiles.DEVICEINFO_SERVICE_UUID.equals(uuidService)) {
            parseCharacteristicReadResults(uuidService, uuidCharacteristic, value);
            // The next queued event is started before the value is stored; the stored id does not
            // affect that event.
            handleNextBluetoothGattEvent();
            if (IProtoServiceProfiles.DEVICEINFO_SERVICE_SYSTEM_ID_CHARACTERISTIC_UUID.equals(uuidCharacteristic)) {
                // The system ID becomes both the hex device id and the serial number.
                mDeviceInfo.setDeviceId(ByteUtils.byte2hexString(value));
                mDeviceInfo.setDeviceSn(DataParseUtils.toDeviceSn(value));
            }
        } else if (IProtoServiceProfiles.CHARACTERISTIC_UUID_ANCS_TEXT_READ.equals(uuidCharacteristic)) {
            ATBatteryInfo batteryInfo = new ATBatteryInfo(value);
            mDeviceInfo.setBattery(batteryInfo.getBattery());
            handleNextBluetoothGattEvent();
        }
    }

    /**
     * Pumps the write queue, then reacts to the step that just completed.
     */
    @Override
    protected void postCharacteristicWrite(UUID uuidService, UUID uuidCharacteristic, byte[] values, IBGattPacket msg) {
        handleNextBluetoothGattEvent();
        // Once the auth response is written, the flow moves to the next queued step,
        // WAITING_FOR_DISCONNECT.
        if (currentWorkingflow == IProtoAction.WRITE_AUTH_RESPONSE) {
            currentWorkingflow = getNextWorkingflow();
            return;
        } else if (currentWorkingflow == IProtoAction.WAITING_FOR_DISCONNECT && msg != null && msg.isFinishedWriting() && msg.getCmd() == 0x62) {
            mWorkerHandler.removeCallbacks(null);
            mWorkerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    printLogMessage(getGeneralLogInfo(mDeviceAddress, "start burn code checkin.", ActionEvent.Warning_Message, null, true));
                    cancelDeviceConnected(IBGattDisconnectState.Cancel);
                }
            }, 2000L);
        }
    }

    @Override
    protected void postCharacteristicChange(UUID uuidService, UUID uuidCharacteristic, byte[] value) {
        // Only notifications from the A5 service are decoded, always with command version AA01.
        if (uuidService != null && uuidService.equals(IProtoServiceProfiles.PEDOMETER_SERVICE_UUID_A5)) {
            mDecoder.decodePackage(uuidCharacteristic, value, "AA01");
        }
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }

    @Override
    protected void syncNextFile(String hash) {
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }


    @Override
    protected boolean checkFileDataPrintPermission(UUID uuidCharacteristic, int writeType, byte[] value) {
        return true;
    }

    @Override
    protected void postPushMessage(IPushMessage imsg) {
        // Push messages without a pair setting are ignored; the others are only logged.
        if (imsg == null || imsg.getPairSetting() == null) {
            return;
        }
        LSDevicePairSetting pairMsg = imsg.getPairSetting();
        LSPairCommand cmd = pairMsg.getPairCmd();
        Object obj = pairMsg.getObj();
        String log = null;
        log = "push msg=" + obj + ", cmd=" + cmd;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Operating_Msg, null, true));
    }


    /**
     * Fixed step order for each connection: read device info, enable notifications, write auth
     * response, wait for disconnect.
     */
    private Queue<IProtoMessage> createPairMsgQueue() {
        Queue<IProtoMessage> protocolStack = new LinkedList<>();
        IProtoMessage readDeviceId = new IProtoMessage(IProtoAction.READ_DEVICE_INFO);
        IProtoMessage enableMsg = new IProtoMessage(IProtoAction.ENABLE_CHARACTERISTIC);
        IProtoMessage writeAuthResponse = new IProtoMessage(IProtoAction.WRITE_AUTH_RESPONSE);
        IProtoMessage writeDisconnectMsg = new IProtoMessage(IProtoAction.WAITING_FOR_DISCONNECT);
        protocolStack.add(readDeviceId);
        protocolStack.add(enableMsg);
        protocolStack.add(writeAuthResponse);
        protocolStack.add(writeDisconnectMsg);
        return protocolStack;
    }


    /**
     * Starts one step. Read, disable and enable complete through
     * postCharacteristicActionStateChange, and the auth response completes through
     * postCharacteristicWrite.
     */
    private void handleProtocolWorkingflow(IProtoAction action) {
        if (action == null) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", ActionEvent.Warning_Message, null, true));
            return;
        }

        if (action == IProtoAction.READ_DEVICE_INFO) {
            List<String> readNames = new ArrayList<>();
            // Characteristics are named by their short hex ids, matching the strings the base
            // class resolves.
            readNames.add("2A23");
            readNames.add("2A27");
            readNames.add("FCC8");
            readNames.add("2A28");
            readCharacteristic(readNames);
        } else if (action == IProtoAction.RESET_MTU) {
            // Not in this worker's queue; if reached, it is skipped by moving straight to the next
            // step.
            handleProtocolWorkingflow(getNextWorkingflow());
        } else if (action == IProtoAction.DISABLE_CHARACTERISTIC) {
            List<String> closeCharacteristics = new ArrayList<>();
            closeCharacteristics.add("A501");
            // Disables A501 among the enabled characteristics; DisableDone then advances the flow.
            disableCharacteristic(closeCharacteristics, mDeviceGattService.getEnableCharacteristics());
        } else if (action == IProtoAction.ENABLE_CHARACTERISTIC) {
            List<String> items = new ArrayList<>();
            items.add("A503");
            enableCharacteristic(items, mDeviceGattService.getEnableCharacteristics());
        } else if (action == IProtoAction.WRITE_AUTH_RESPONSE) {
            // The reply body is the working mode; loginResp returns null when the mode check
            // fails.
            byte[] respBytes = loginResp();
            String packetNum = "8001";
            // The auth response always uses packet number 8001 and version AA01.
            byte[] packet = mDecoder.encodePackage(packetNum, respBytes, "AA01");
            writeCommandToDevice(packet, 1, null);
        } else {
            String msg = "failed to handle msg action,undefined=" + action;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Warning_Message, null, true));
        }
    }

    /**
     * Queues a packet for the A5 write characteristic with acknowledged writes, then pumps the
     * queue so it is sent. pushCmd tags the packet so postCharacteristicWrite can recognise it.
     */
    @SuppressLint("InlinedApi")
    private synchronized void writeCommandToDevice(byte commandData[], int pushCmd, String msgKey) {
        UUID service = IProtoServiceProfiles.PEDOMETER_SERVICE_UUID_A5;
        UUID characteristic = IProtoServiceProfiles.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID;
        int writeMode = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        addRsponsePacket(commandData, service, characteristic, writeMode, pushCmd, msgKey);
        handleNextBluetoothGattEvent();
    }

    /**
     * Reports the pairing result before cancelling, so listeners see the result ahead of the
     * disconnect.
     */
    @SuppressLint("NewApi")
    private void cancelDeviceConnected(IBGattDisconnectState disconnectStatus, int pairResults) {
        callbackDevicePairedResults(pairResults);
        cancelDeviceConnected(disconnectStatus);
    }

    private void callbackDevicePairedResults(int result) {
        // The task timeout is cancelled first so it cannot fire after the result is reported.
        cancelTaskTimeout();
        LSDevicePairSetting pairMsg = new LSDevicePairSetting(mDeviceAddress);
        pairMsg.setObj(result);
        pairMsg.setPairCmd(LSPairCommand.PairResults);
        pairMsg.setDevice(mDeviceInfo);
        callbackDeviceData(pairMsg);
    }

    /**
     * Compared case-insensitively with the packet command strings.
     */
    private final static String CMD_62 = "62";
    private final static String CMD_63 = "63";


    private void updateDeviceConnectState(LSConnectState connectState) {
        // Only these four states are forwarded as GATT connection states; any other state produces
        // no callback.
        if (LSConnectState.ConnectSuccess == connectState || LSConnectState.Disconnect == connectState
                || LSConnectState.ConnectFailure == connectState || LSConnectState.Connecting == connectState) {
            callbackConnectState(IBGattConnectState.getConnectionStatus(connectState.getStatus()));
        }
    }


    private void loginReset() {
        // Encodes a status-control setting with value 0 under the fixed packet number 8000 and
        // version AA01.
        ATStatusControlSetting setting = new ATStatusControlSetting(0);
        byte[] data = mDecoder.encodePackage("8000", setting.encodeCmdBytes(), "AA01");
        writeCommandToDevice(data, setting.getCmd(), null);
    }


    /**
     * Returns the working mode string as bytes, or null if checkDeviceMode rejects it.
     */
    private byte[] loginResp() {
        if (!checkDeviceMode(mDeviceInfo.getWorkingMode()))
            return null;
        String modeStr = mDeviceInfo.getWorkingMode();
        return ByteUtils.str2Bytes(modeStr);
    }

    private void writeResp(String packetNum, String cmd, String state) {
        byte[] responseData = A5ProtoEncoder.getNormalResponsePackage(state, cmd);
        byte[] responseDataPacket = mDecoder.encodePackage(packetNum, responseData, currentCmdVersion);
        // The hex command string also gives the tag for the write; for example, "63" parses to 99,
        // which is 0x63.
        writeCommandToDevice(responseDataPacket, Integer.parseInt(cmd, 16), null);
    }

    /**
     * Returns false when either side is null. Otherwise the code matches only if device id,
     * manufacture data and device type are equal, ignoring case.
     */
    private boolean checkBurnCode(ATBurnCodeData mBurnCod) {
        if (mBurnCod == null || mDeviceInfo.getBurnCodeData() == null)
            return false;
        ATBurnCodeData local = mDeviceInfo.getBurnCodeData();
        Log.e("LS-BLE", "Check >> " + mBurnCod.toString() + "; local=" + local.toString());
        if (!mBurnCod.getDeviceId().equalsIgnoreCase(local.getDeviceId()))
            return false;
        if (!mBurnCod.getManufactureData().equalsIgnoreCase(local.getManufactureData()))
            return false;
        if (!mBurnCod.getDeviceType().equalsIgnoreCase(local.getDeviceType()))
            return false;
        return true;
    }


}
