/*
 * Drives a fixed, queue-ordered pairing handshake with one device over GATT. After connecting it
 * reads device info and resets then re-enables notifications. It then exchanges a password,
 * broadcast ID and random number, writes an XOR result, binds a user, optionally writes user info,
 * and writes UTC time and a disconnect command, reporting pair result 0 when the device then
 * disconnects. Steps advance from three event sources: GATT operation completions, write
 * completions (advanceAfterWrite) and notification packets (handlePacket), so some steps start
 * only once two of these have happened. currentWorkingflow, the flags and the byte arrays are the
 * shared state that onConnected resets, while the user to bind arrives through a UserConfirm push
 * and device user lists leave as UserConfirm callbacks, directly or through the delayed
 * UserProfilesReporter.
 */
package com.calrovia.plugin.ble.device.proto.handshake;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSDeviceUserProfiles;
import com.calrovia.plugin.ble.data.LSPairCommand;
import com.calrovia.plugin.ble.data.LSUserInfo;
import com.calrovia.plugin.ble.device.logic.LSScanController;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.GattOperation;
import com.calrovia.plugin.ble.link.gatt.GattOperationType;
import com.calrovia.plugin.ble.link.gatt.GattPacket;
import com.calrovia.plugin.ble.link.gatt.GattService;
import com.calrovia.plugin.ble.link.gatt.GattStateCallback;
import com.calrovia.plugin.ble.link.gatt.IBGattUtils;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Fills in the BaseDeviceProtocol hooks; hooks left empty mean this handshake ignores those
 * events.
 */
public class PairingDevice extends BaseDeviceProtocol {
    /**
     * Four bytes taken from a password notification; null until one arrives, and cleared again
     * when notifications are re-enabled, so the RECEIVE_PASSWORD step can tell whether it may run.
     */
    private byte[] passwordBytes;
    /**
     * Users collected from user-information notifications; package-visible because
     * UserProfilesReporter reads and replaces it, and swapped for a new list after each report so
     * the next batch starts empty.
     */
    List<LSUserInfo> userList;
    /**
     * Four bytes from the random-number notification, later combined with the stored password by
     * buildXorResult.
     */
    private byte[] randomNumberBytes;
    /**
     * broadcastWritten and randomReceived together gate leaving WRITE_BROADCAST_ID: the broadcast
     * write may finish before or after the random-number notification arrives, and whichever
     * happens second advances the workflow.
     */
    private boolean broadcastWritten;
    private boolean randomReceived;
    /**
     * User to bind; applyUserInfo sets it even when that user then fails validation.
     */
    private LSUserInfo currentUser;
    /**
     * Short form of the connected service UUID, used to find which characteristics to disable and
     * enable.
     */
    private String logogram;

    public PairingDevice(String address) {
        super(address);
    }


    @Override
    public void init(Context context, Handler workerHandler, GattStateCallback callback) {
        super.init(context, workerHandler, callback);
    }

    @Override
    public void onConnected(final GattConnectionWorker gattWorker, final GattService deviceGattService, int status) {
        super.onConnected(gattWorker, deviceGattService, status);
        // Connection success is reported before any handshake step runs.
        notifyConnectState(LSConnectState.ConnectSuccess);
        logogram = IBGattUtils.getLogogram(deviceGattService.getServiceUuid());
        mDeviceInfo = (LSDeviceInfo) gattWorker.getConnectParams();
        // All handshake state is reset here so a new connection, including a permitted reconnect,
        // starts without a password, random number, flags or users from an earlier attempt.
        isSetNotifyDone = false;
        broadcastWritten = false;
        randomReceived = false;
        userList = new ArrayList<LSUserInfo>();
        passwordBytes = null;
        randomNumberBytes = null;
        // Clears the serial stored on the device info before this connection's reads.
        mDeviceInfo.setDeviceSn(null);

        // The queue is rebuilt on each connection; its first entry, READ_DEVICE_INFO, is taken off
        // and run directly, and later steps come from getNextWorkingflow.
        currentProtocolMessageQueue = buildWorkflowQueue();
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        runWorkflowStep(currentWorkingflow);
    }

    @Override
    public void onDisconnect(DisconnectReason disconnectReason) {
        super.onDisconnect(disconnectReason);
        // Only a disconnect after the disconnect command was written counts as a completed
        // pairing; earlier drops give no pair result here.
        if (currentWorkingflow == DeviceOperationState.WAITING_FOR_DISCONNECT) {
            LSScanController.getInstance().removeScanCaching(mDeviceAddress);
            currentWorkingflow = null;
            // currentWorkingflow is cleared first, so a second disconnect event no longer matches
            // and cannot report the result again.
            callbackPairResult(0);
        }
    }

    @Override
    public void onCancel(int cancelState) {
        super.onCancel(cancelState);
    }


    @Override
    protected boolean getReconnectPermission(int reconnectCount) {
        // Reconnects are allowed for any count.
        return true;
    }


    @Override
    protected void postPushMessage(DeviceContext context) {
        // Only a UserConfirm with a user that passes applyUserInfo is acted on; every other
        // command, and a UserConfirm with a rejected user, falls through to the warning log.
        if (context == null || context.getPairSetting() == null) return;
        LSDevicePairSetting deviceSetting = context.getPairSetting();
        LSPairCommand pairCmd = deviceSetting.getPairCmd();
        Object obj = deviceSetting.getObj();
        if (pairCmd == LSPairCommand.UserConfirm && applyUserInfo(obj)) {
            String logInfo = "#PairCmd.UserConfirm=" + obj + "; Step=" + currentWorkingflow;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogType.Operating_Msg, null, true));
            // If the workflow is parked on the bind step waiting for this user, binding resumes
            // now; at any other step the user is only stored, and advanceAfterWrite checks it
            // after the XOR write.
            if (currentWorkingflow == DeviceOperationState.WRITE_BIND_USER_NUMBER) {
                runWorkflowStep(currentWorkingflow);
            }
            return;
        }
        String logInfo = "#PairCmd.Undefined=" + pairCmd + "; obj=" + obj + "; Step=" + currentWorkingflow;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogType.Warning_Message, null, true));
    }

    @Override
    protected void postGattOperationTimeout(GattOperationType operation, GattOperation currentAction) {
    }

    @Override
    protected void postHandleMessage(Message workerMessage) {
    }

    @Override
    protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid) {
        if (GattOperationType.ReadDone == operation) {
            // While in READ_DEVICE_INFO a read completion moves on to DISABLE_CHARACTERISTIC;
            // other read completions only dispatch the next queued GATT operation.
            if (DeviceOperationState.READ_DEVICE_INFO == currentWorkingflow) {
                runWorkflowStep(getNextWorkingflow());
            } else {
                handleNextBluetoothGattEvent();
            }
        } else if (GattOperationType.DisableDone == operation) {
            // Disabling finished, so the following step, enabling notifications, is run.
            runWorkflowStep(getNextWorkingflow());

        } else if (GattOperationType.EnableDone == operation) {
            isSetNotifyDone = true;
            if (currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {
                // Step is moved to RECEIVE_PASSWORD without running it, because the password may
                // not have arrived yet.
                currentWorkingflow = getNextWorkingflow();
            }
            //防止Notify在password解析之前就开启的情况。
            if (currentWorkingflow == DeviceOperationState.RECEIVE_PASSWORD && passwordBytes != null && passwordBytes.length > 0) {
                // Password arrived before EnableDone, when parsePassword could not run the step,
                // so it runs here; if it arrives later, parsePassword runs it instead.
                runWorkflowStep(currentWorkingflow);
            }
        }//end.EnableDone
    }


    @Override
    protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Only reads from the device-information service are parsed, but the next GATT event is
        // dispatched after every read.
        if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
            parseCharacteristicReadResults(serviceUuid, characteristicUuid, data);
        }
        handleNextBluetoothGattEvent();
    }


    @Override
    protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet) {
        //指令处理
        advanceAfterWrite();
    }


    @Override
    protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        handlePacket(data);
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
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
    protected void syncNextFile(String fileName) {
    }

    /**
     * 组装设备配对或广播逻辑运行流程
     */
    private Queue<ProtoMessage> buildWorkflowQueue() {
        // Queue order is the handshake order; RECEIVE_PASSWORD and RECEIVE_RANDOM_NUMBER write
        // nothing to the device and only mark points where a notification must already have
        // arrived.
        Queue<ProtoMessage> protoMessageQueue = new LinkedList<ProtoMessage>();
        ProtoMessage msg = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
        ProtoMessage disabled = new ProtoMessage(DeviceOperationState.DISABLE_CHARACTERISTIC);//步骤一
        ProtoMessage enable = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);//步骤一
        ProtoMessage password = new ProtoMessage(DeviceOperationState.RECEIVE_PASSWORD);//步骤二
        ProtoMessage writeTagId = new ProtoMessage(DeviceOperationState.WRITE_BROADCAST_ID);//步骤三
        ProtoMessage randomSn = new ProtoMessage(DeviceOperationState.RECEIVE_RANDOM_NUMBER);//步骤四
        ProtoMessage signSn = new ProtoMessage(DeviceOperationState.WRITE_XOR_RESULTS);//步骤五
        ProtoMessage userId = new ProtoMessage(DeviceOperationState.WRITE_BIND_USER_NUMBER);//步骤六
        ProtoMessage userInfo = new ProtoMessage(DeviceOperationState.WRITE_USER_INFO);//步骤七
        ProtoMessage writeUtc = new ProtoMessage(DeviceOperationState.WRITE_UTC_TIME);//步骤八
        ProtoMessage writeDisconnect = new ProtoMessage(DeviceOperationState.WRITE_DISCONNECT);//步骤九
        ProtoMessage waitDisconnect = new ProtoMessage(DeviceOperationState.WAITING_FOR_DISCONNECT);//步骤十

        protoMessageQueue.add(msg);
        protoMessageQueue.add(disabled);
        protoMessageQueue.add(enable);
        protoMessageQueue.add(password);
        protoMessageQueue.add(writeTagId);
        protoMessageQueue.add(randomSn);
        protoMessageQueue.add(signSn);
        protoMessageQueue.add(userId);
        protoMessageQueue.add(userInfo);
        protoMessageQueue.add(writeUtc);
        protoMessageQueue.add(writeDisconnect);
        protoMessageQueue.add(waitDisconnect);
        return protoMessageQueue;
    }

    /**
     * 步骤驱动，处理每个Work状态的消息
     *
     * @param action
     */
    private void runWorkflowStep(DeviceOperationState action) {
        if (action == null) {
            String logMsg = "failed to handle msg action,is null.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
            return;
        }
        // The six short UUID strings are read in one batch; a ReadDone while still in this step
        // starts the next step.
        if (action == DeviceOperationState.READ_DEVICE_INFO) {
            List<String> uuids = new ArrayList<String>();
            uuids.add("2A24");
            uuids.add("2A25");
            uuids.add("2A26");
            uuids.add("2A27");
            uuids.add("2A28");
            uuids.add("2A29");
            readCharacteristic(uuids);
        } else if (action == DeviceOperationState.ENABLE_CHARACTERISTIC) {
            // Stale password and random number are cleared before notifications are enabled, so
            // only values notified after this point are used.
            passwordBytes = null;
            randomNumberBytes = null;
            enableCharacteristic(IBGattUtils.findServiceCharacteristics(logogram, mDeviceGattService.getServices()),
                    mDeviceGattService.getServices());
        } else if (action == DeviceOperationState.DISABLE_CHARACTERISTIC) {
            disableCharacteristic(IBGattUtils.findServiceCharacteristics(logogram, mDeviceGattService.getServices()),
                    mDeviceGattService.getServices());
        } else if (action == DeviceOperationState.RECEIVE_PASSWORD) {
            // Stores the four password bytes as a hex string, which WRITE_XOR_RESULTS reads back
            // from the device info; this step sends nothing, so it runs the next step at once.
            mDeviceInfo.setPassword(ByteUtils.toHexString(passwordBytes));
            runWorkflowStep(getNextWorkingflow());//DeviceOperationState.WRITE_BROADCAST_ID
        } else if (action == DeviceOperationState.WRITE_BROADCAST_ID) {
            // Broadcast ID is the current Unix time in seconds as at least eight upper-case hex
            // digits, e.g. 255 seconds gives "000000FF"; it is saved on the device info and sent
            // to the device.
            long utcTimestamp = System.currentTimeMillis() / 1000;
            String tagId = String.format("%08X", utcTimestamp);
            mDeviceInfo.setBroadcastID(tagId);
            byte[] broadcastBytes = PacketCodec.buildBroadcastIdPacket(ByteUtils.hexToBytes(tagId));
            writeCommandPacket(broadcastBytes);
        } else if (action == DeviceOperationState.RECEIVE_RANDOM_NUMBER) {
            // Nothing to send: parseRandomNumber has already stored the random number before this
            // step can be reached.
            runWorkflowStep(getNextWorkingflow());
        } else if (action == DeviceOperationState.WRITE_XOR_RESULTS) {
            // Combines the hex password stored at RECEIVE_PASSWORD with the four random-number
            // bytes.
            byte[] signBytes = PacketCodec.buildXorResult(mDeviceInfo.getPassword(), randomNumberBytes);
            writeCommandPacket(signBytes);
        } else if (action == DeviceOperationState.WRITE_BIND_USER_NUMBER) {
            // Relies on currentUser having been accepted by applyUserInfo; the workflow parks
            // before this step until that holds.
            int pairId = currentUser.getUserNumber();
            String userName = currentUser.getUserName();
            mDeviceInfo.setDeviceUserNumber(pairId);
            byte[] userBytes = PacketCodec.buildBindUserPacket(pairId, userName);
            writeCommandPacket(userBytes);
        } else if (action == DeviceOperationState.WRITE_USER_INFO) {
            // Devices whose service UUIDs show no multi-user support skip the user-info write and
            // go straight to the UTC time step.
            boolean isSupportMultiUsers = isSupportMultiUsers(mDeviceGattService.getServiceUuids());
            if (!isSupportMultiUsers) {
                runWorkflowStep(getNextWorkingflow());
                return;
            }
            byte[] userBytes = buildUserInfoPacket();
            int userId = currentUser.getUserNumber();
            // Overwrites byte 2 with the low 8 bits of the user number, e.g. user 3 sets it to
            // 0x03; user number 0, or a packet of three bytes or fewer, leaves it unchanged.
            if (userBytes != null && userBytes.length > 3 && userId != 0) {
                userBytes[2] = (byte) userId;
            }
            writeCommandPacket(userBytes);
        } else if (action == DeviceOperationState.WRITE_UTC_TIME) {
            byte[] bytes = PacketCodec.buildUtcTimePacket();
            writeCommandPacket(bytes);
        } else if (action == DeviceOperationState.WRITE_DISCONNECT) {
            byte[] cancelBytes = PacketCodec.buildDisconnectPacket();
            writeCommandPacket(cancelBytes);
        } else if (action == DeviceOperationState.WAITING_FOR_DISCONNECT) {
            cancelWithState(DisconnectReason.Cancel, 0);
        } else {
            String logMsg = "failed to handle msg action,undefined=" + action;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));

        }

    }


    @SuppressLint("InlinedApi")
    private synchronized void writeCommandPacket(byte[] valueBytes) {
        // A null or empty packet is logged and dropped; with no write there is no write
        // completion, so the workflow stays at the current step.
        if (valueBytes == null || valueBytes.length == 0) {
            String logMsg = "#Write.Failed = No Data!";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
            return;
        }


        UUID uuid = GattUuids.CHARACTERISTIC_UUID_COMMON_WRITE;
        // Queues the packet on the common write characteristic of the connected service with the
        // default write type, which asks for a write response; dispatching the next GATT event
        // sends it, and its completion comes back through postCharacteristicWrite.
        addRsponsePacket(valueBytes, mDeviceGattService.getServiceUuid(), uuid, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, 0, null);
        handleNextBluetoothGattEvent();
    }


    /**
     * Reports the pair result, then cancels the connection.
     */
    @SuppressLint("NewApi")
    private void cancelWithState(DisconnectReason cancelState, int pairResult) {
        callbackPairResult(pairResult);
        cancelDeviceConnected(cancelState);
    }


    private void callbackPairResult(int stateCode) {
        // Stops the pending task timeout before reporting, and the result is marked so that
        // reconnecting is cancelled.
        cancelTaskTimeout();
        LSDevicePairSetting deviceSetting = new LSDevicePairSetting(mDeviceAddress);
        deviceSetting.setObj(stateCode);
        deviceSetting.setPairCmd(LSPairCommand.PairResults);
        deviceSetting.setDevice(mDeviceInfo);
        deviceSetting.setCancelReconnect(true);
        String logInfo = "#PairState=" + stateCode + "; Dev=" + mDeviceAddress;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogType.Callback_Msg, null, true));
        callbackDeviceData(deviceSetting);
    }

    /**
     * notify Connect state
     *
     * @param connectState
     */
    private void notifyConnectState(LSConnectState connectState) {
        // Only these four states are forwarded, translated to the link-layer ConnectState by their
        // status value.
        if (LSConnectState.ConnectSuccess == connectState
                || LSConnectState.Disconnect == connectState
                || LSConnectState.ConnectFailure == connectState
                || LSConnectState.Connecting == connectState) {
            ConnectState connState = ConnectState.fromValue(connectState.getStatus());
            callbackConnectState(connState);
        }
    }


    private byte[] buildUserInfoPacket() {
        // The default 15-byte packet starting 0x51, 0x00 is returned only when no user is set;
        // otherwise the user's own bytes replace it.
        byte[] userBytes = new byte[15];
        userBytes[0] = (byte) 0x51;
        userBytes[1] = (byte) 0x00;
        if (currentUser != null) {
            userBytes = currentUser.getBytes();
        }
        return userBytes;
    }

    /**
     * 初始化用户信息
     */
    private boolean applyUserInfo(Object obj) {
        // Accepts a user whose name is non-null and at most 16 characters and whose number is
        // above zero, e.g. number 2 with name "Ann" passes, while number 0 or a 17-character name
        // fails; currentUser is replaced before the check, so a rejected user still becomes the
        // current one.
        if (obj != null && obj instanceof LSUserInfo) {
            currentUser = (LSUserInfo) obj;
            int pairId = currentUser.getUserNumber();
            String sName = currentUser.getUserName();
            String msg = "#Device.User=" + pairId + "; Name=" + sName;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
            if (sName != null) {
                if (sName.length() <= 16) {
                    return pairId > 0;
                }
            }
            return false;
        }
        return false;
    }


    private void parseRandomNumber(byte[] packetBytes) {
        // Needs a type byte plus four data bytes; shorter packets are only logged.
        if (packetBytes.length < 5) {
            String logInfo = "#Device.Packet=" + ByteUtils.bytesToHexString(packetBytes);
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogType.Data_Parse, null, true));
            return;
        }
        randomNumberBytes = new byte[4];
        randomNumberBytes[0] = packetBytes[1];
        randomNumberBytes[1] = packetBytes[2];
        randomNumberBytes[2] = packetBytes[3];
        randomNumberBytes[3] = packetBytes[4];
        // Whichever comes second, this notification or the broadcast write completion, moves the
        // workflow on; if the write has not finished yet, advanceAfterWrite does it.
        randomReceived = true;
        if (currentWorkingflow == DeviceOperationState.WRITE_BROADCAST_ID && broadcastWritten && randomReceived) {
            runWorkflowStep(getNextWorkingflow());
        }
    }

    private void parsePassword(byte[] packetBytes) {
        if (packetBytes.length < 5) {
            String logInfo = "#Device.Packet=" + ByteUtils.bytesToHexString(packetBytes);
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogType.Data_Parse, null, true));
            return;
        }
        passwordBytes = new byte[4];
        passwordBytes[0] = packetBytes[1];
        passwordBytes[1] = packetBytes[2];
        passwordBytes[2] = packetBytes[3];
        passwordBytes[3] = packetBytes[4];
        //防止Notify在password解析之前就开启的情况。
        if (currentWorkingflow == DeviceOperationState.RECEIVE_PASSWORD) {
            // Runs the step only if EnableDone has already moved the workflow here; otherwise
            // postCharacteristicActionStateChange runs it once notifications are ready.
            runWorkflowStep(currentWorkingflow);
        }
    }

    private void parseUserInfo(byte[] packetBytes) {
        int userNumber = PacketCodec.parseUserNumber(packetBytes);
        String userName = PacketCodec.parseUserName(packetBytes);
        LSUserInfo userInfo = new LSUserInfo(userNumber, userName);
        userList.add(userInfo);
        // Expected user count comes from the firmware version; when the list reaches it with fewer
        // than 9 users it is reported at once, e.g. a count of 2 reports on the second packet, and
        // a count of -1 (unknown) restarts a timer instead.
        int registerCount = PacketCodec.getRegisterUserCount(mDeviceInfo.getFirmwareVersion());
        if (userList.size() == registerCount) {
            //当用户数小于9个时
            if (userList.size() < 9) {
                ArrayList<LSUserInfo> allUser = new ArrayList<>(userList);
                LSDeviceUserProfiles deviceUserProfiles = new LSDeviceUserProfiles();
                deviceUserProfiles.setUsers(allUser);
                LSDevicePairSetting deviceSetting = new LSDevicePairSetting(mDeviceAddress);
                deviceSetting.setObj(deviceUserProfiles);
                deviceSetting.setPairCmd(LSPairCommand.UserConfirm);
                callbackDeviceData(deviceSetting);
                userList = new ArrayList<LSUserInfo>();
            }
        } else {
            // 第二种情况，需要延时判断
            //当注册用户为-1时，不知道当前会不会有其他的用户注册。需要延时2秒来判断是否所有的用户注册完成。
            //如果2秒内没有用户注册，则认为所有用户都收到了。
            if (registerCount == -1) {
                // Removing before re-posting keeps a single pending report, 2000 ms after the
                // latest user packet.
                mWorkerHandler.removeCallbacks(userListTimeoutTask);
                mWorkerHandler.postDelayed(userListTimeoutTask, 2000);
            }
        }

    }

    private void handlePacket(byte[] valueBytes) {
        if (valueBytes == null || valueBytes.length == 0) {
            return;
        }
        if (valueBytes[0] == (byte) 0xA0) {//password
            parsePassword(valueBytes);
        } else if (valueBytes[0] == (byte) 0xA1) {//random sn.
            parseRandomNumber(valueBytes);
        } else if (valueBytes[0] == (byte) 0x83) {//user information
            parseUserInfo(valueBytes);
        } else {
            String logInfo = "#Device.Packet=" + ByteUtils.bytesToHexString(valueBytes);
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, LogType.Data_Parse, null, true));
        }
    }

    /**
     * Shares this object's userList with the reporter; parseUserInfo posts it on the worker
     * handler.
     */
    private Runnable userListTimeoutTask = new UserProfilesReporter(this);

    private void advanceAfterWrite() {
        // Write completions are routed by the current step: a step whose write finished runs the
        // next one unless it must also wait for a notification, a user or a disconnect.
        if (currentWorkingflow == DeviceOperationState.WRITE_BROADCAST_ID) {
            broadcastWritten = true;
            if (randomReceived && broadcastWritten) {
                runWorkflowStep(getNextWorkingflow());
            }
        } else if (currentWorkingflow == DeviceOperationState.WRITE_XOR_RESULTS) {
            DeviceOperationState nextAction = getNextWorkingflow();
            // After the XOR write the workflow parks on the bind step unless a valid user is
            // already confirmed. Otherwise binding waits for a UserConfirm from the caller.
            if (nextAction == DeviceOperationState.WRITE_BIND_USER_NUMBER && !applyUserInfo(currentUser)) {
                currentWorkingflow = nextAction;
            } else {
                runWorkflowStep(nextAction);
            }
        } else if (currentWorkingflow == DeviceOperationState.WRITE_USER_INFO) {
            runWorkflowStep(getNextWorkingflow());
        } else if (currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME) {
            runWorkflowStep(getNextWorkingflow());
        } else if (currentWorkingflow == DeviceOperationState.WRITE_DISCONNECT) {
            // After the disconnect command the step is only set, not run: the workflow waits for
            // the device to drop, and onDisconnect then reports the result.
            currentWorkingflow = getNextWorkingflow();//DeviceOperationState.WAITING_FOR_DISCONNECT
        } else {
            // Other steps, such as WRITE_BIND_USER_NUMBER, run the next step as soon as their
            // write completes.
            runWorkflowStep(getNextWorkingflow());
        }
    }
}
