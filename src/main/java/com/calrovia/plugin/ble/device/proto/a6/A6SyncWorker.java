/*
 * Runs the connection protocol for devices that speak the A6 frame format, and reports weight,
 * blood pressure, heartbeat, blood oxygen and pulse-wave readings. On each connect, onConnected
 * resets all per-link state and builds a queue of steps: read device info, disable and re-enable
 * notifications, optionally register a device id, answer the device's login and init requests,
 * write the time, request stored data, then wait for the device to drop the link. Most steps go
 * forward only when two things have both happened: the device has sent its request, and the
 * worker's previous write has finished. Incoming notifications are rebuilt from numbered frames,
 * acknowledged, and sent on by command code. Pushed settings, custom commands and firmware updates
 * enter through postPushMessage; firmware traffic on the DFU service is passed to an A6OtaPlugin
 * that calls back into this worker.
 */
package com.calrovia.plugin.ble.device.proto.A6;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.data.IDeviceCmdSetting;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSPairCommand;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.bpm.BPMErrorInfo;
import com.calrovia.plugin.ble.data.bpm.BPTimeSetting;
import com.calrovia.plugin.ble.data.bpm.LSBloodPressure;
import com.calrovia.plugin.ble.data.scale.LSScaleCmd;
import com.calrovia.plugin.ble.data.scale.LSScaleState;
import com.calrovia.plugin.ble.data.scale.WSUserInfoSetting;
import com.calrovia.plugin.ble.data.tracker.ATUserInfo;
import com.calrovia.plugin.ble.data.tracker.setting.ATFileSetting;
import com.calrovia.plugin.ble.device.logic.push.IPushMessage;
import com.calrovia.plugin.ble.device.proto.A6.parser.A6BpmMsg;
import com.calrovia.plugin.ble.device.proto.A6.parser.A6InitMsg;
import com.calrovia.plugin.ble.device.proto.A6.parser.A6LoginMsg;
import com.calrovia.plugin.ble.device.proto.A6.parser.A6RegisterMsg;
import com.calrovia.plugin.ble.device.proto.A6.parser.A6ScaleMsg;
import com.calrovia.plugin.ble.device.proto.A6.parser.A6ScalePacket;
import com.calrovia.plugin.ble.device.proto.A6.parser.A6SettingMsg;
import com.calrovia.plugin.ble.device.proto.A6.parser.A6SyncMsg;
import com.calrovia.plugin.ble.device.proto.IProtoAction;
import com.calrovia.plugin.ble.device.proto.IProtoMessage;
import com.calrovia.plugin.ble.device.proto.IProtoServiceProfiles;
import com.calrovia.plugin.ble.device.proto.IProtoWorker;
import com.calrovia.plugin.ble.link.IBMessageCategory;
import com.calrovia.plugin.ble.link.IBluetoothAdapter;
import com.calrovia.plugin.ble.link.gatt.IBGattClient;
import com.calrovia.plugin.ble.link.gatt.IBGattClientListener;
import com.calrovia.plugin.ble.link.gatt.IBGattConnectState;
import com.calrovia.plugin.ble.link.gatt.IBGattDisconnectState;
import com.calrovia.plugin.ble.link.gatt.IBGattMessage;
import com.calrovia.plugin.ble.link.gatt.IBGattOperation;
import com.calrovia.plugin.ble.link.gatt.IBGattPacket;
import com.calrovia.plugin.ble.link.gatt.IBGattService;
import com.calrovia.plugin.ble.link.gatt.IBGattUtils;
import com.calrovia.plugin.ble.link.log.ActionEvent;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

public class A6SyncWorker extends IProtoWorker {

    /**
     * The device's auth request, stored by handleDevicePacket. Its verify code is echoed in the
     * auth response and its user number picks the data to sync. It is null from each connect until
     * the device sends RequestAuth, and the auth step waits on it.
     */
    private A6LoginMsg loginRequest;

    /**
     * The message most recently decoded from a complete device packet; handleDevicePacket replaces
     * it on every data packet.
     */
    private A6ScaleMsg scaleMsg;

    /**
     * Set when the device sends RequestInit. After the auth write finishes, the init response goes
     * out at once only if this is already non-null; otherwise handleInitRequest sends it later.
     */
    private A6InitMsg initRequest;
    /**
     * The short form of the main service from IBGattUtils.getLogogram, used to pick which
     * characteristics to enable or disable.
     */
    private String serviceName;
    /**
     * Built in postPushMessage from the device id the app supplies. It is written at the
     * REQUEST_DEVICE_ID step, and its id is stored on the device info when the register reply
     * reports result 1.
     */
    private A6RegisterMsg registerMsg;

    /**
     * Frames of the notification being rebuilt, keyed by frame number. The skip-list map keeps
     * keys in ascending order, and a repeated frame number replaces the earlier frame.
     */
    private Map<Integer, A6ScalePacket> packets;

    /**
     * Total frames in the current notification, taken from frame 0. A later frame whose number
     * plus one equals this value triggers the merge.
     */
    private int countOfPacket;

    /**
     * The feature characteristic read as a big-endian int; bit 15 is tested in checkScaleFeature.
     */
    private int feature;

    /**
     * Non-null only while a firmware update is running. startUpdating refuses a second update
     * while it is set, and every success, failure or disconnect path sets it back to null.
     */
    private A6OtaPlugin mOtaPlugin;

    /**
     * Upgrading from the moment the OTA characteristics are enabled until the update ends.
     * onDisconnect reports a failure only in this state.
     */
    private LSUpgradeState mDeviceUpgradeStatus;

    /**
     * Message key of the file push that started the update, returned with every progress and state
     * callback.
     */
    private String mFileMsgKey;

    public A6SyncWorker(String macAddress) {
        super(macAddress);
    }

    @Override
    public void init(Context context, Handler handler, IBGattClientListener listener) {
        super.init(context, handler, listener);
    }

    /**
     * Every field that could carry over from an earlier link is reset here before the first step
     * runs, so a reconnect always starts the handshake from the top of a fresh queue.
     */
    @Override
    public void onConnected(IBGattClient client, IBGattService service, int status) {
        super.onConnected(client, service, status);
        // The connected state is reported before any protocol step, so listeners learn of the link
        // even if the handshake stalls later.
        updateDeviceConnectState(LSConnectState.ConnectSuccess);
        serviceName = IBGattUtils.getLogogram(service.getMainService());
        this.mDeviceInfo = (LSDeviceInfo) client.getGattDevice();
        isSetNotifyDone = false;
        registerMsg = null;
        loginRequest = null;
        initRequest = null;
        this.scaleMsg = null;
        mOtaPlugin = null;
        mDeviceUpgradeStatus = LSUpgradeState.Unknown;
        isFirmwareUpdating = false;
        // A fresh map drops any partial frames left over from the previous link.
        packets = new ConcurrentSkipListMap<>();
        // The serial number is cleared so that a stale value is never reported. Pulse oximeters
        // get the system id copied into it after the info read.
        mDeviceInfo.setDeviceSn(null);
        // The first step taken from the queue is always READ_DEVICE_INFO; the steps after it are
        // pulled through getNextWorkingflow as each one finishes.
        this.currentProtocolMessageQueue = createSyncMsgQueue();
        this.currentProtocolMessage = currentProtocolMessageQueue.remove();
        this.currentWorkingflow = currentProtocolMessage.getAction();

        handleProtocolWorkingflow(currentWorkingflow);
    }

    /**
     * Only an update in progress is turned into a failure report; a plain disconnect after syncing
     * needs nothing beyond the base class.
     */
    @Override
    public void onDisconnect(IBGattDisconnectState state) {
        super.onDisconnect(state);
        if (LSUpgradeState.Upgrading == mDeviceUpgradeStatus) {
            mOtaPlugin = null;
            mDeviceUpgradeStatus = LSUpgradeState.Unknown;
            this.isFirmwareUpdating = false;
            int errorCode = LSErrorCode.AbnormalDisconnect.getCode();
            boolean bleStatus = IBluetoothAdapter.getInstance().isBluetoothEnabled();
            // The error code is picked by precedence: Bluetooth turned off beats a requested
            // disconnect, which beats the AbnormalDisconnect default. For example, a requested
            // disconnect with the adapter off reports BluetoothUnavailable.
            if (state == IBGattDisconnectState.Request) {
                errorCode = LSErrorCode.UserCancel.getCode();
            }
            if (!bleStatus) {
                errorCode = LSErrorCode.BluetoothUnavailable.getCode();
            }
            String logMsg = "firmware update failed,errorCode=" + errorCode;
            this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Upgrade_Message, null, true));
            // The failure goes out under mFileMsgKey, so the caller can match it to the file push
            // that started the update.
            onFilePushStateChanged(mDeviceAddress, mFileMsgKey, LSUpgradeState.UpgradeFailure.getValue(), errorCode);
        }

    }


    @Override
    public void onCancel(int status) {
        super.onCancel(status);
    }

    /**
     * Reconnecting is allowed whatever the attempt count.
     */
    @Override
    protected boolean getReconnectPermission(int reconnectCount) {
        return true;
    }

    /**
     * Messages without a pair setting are sync settings, custom commands or raw command data;
     * messages with a pair setting may only carry the device id the worker asked for at
     * REQUEST_DEVICE_ID.
     */
    @Override
    protected void postPushMessage(IPushMessage msg) {
        String logMsg = null;
        if (null == msg || null == msg.getPairSetting()) {
            if (msg.getSyncSetting() != null && msg.getSyncSetting() instanceof ATFileSetting) {
                // A file setting either cancels the running update or starts a new one; the
                // message key is saved first so the later callbacks can report under it.
                if (msg.getMsgType() == IBMessageCategory.CancelFileUpdating) {
                    this.cancelUpdating();
                } else {
                    ATFileSetting fileSetting = (ATFileSetting) msg.getSyncSetting();
                    mFileMsgKey = fileSetting.getMsgKey();
                    this.startUpdating(fileSetting.getFile());
                }

            } else if (msg.getSyncSetting() != null && msg.getSyncSetting() instanceof IDeviceCmdSetting) {
                IDeviceCmdSetting customCmd = (IDeviceCmdSetting) msg.getSyncSetting();
                handleCustomSetting(customCmd, msg.getMsgKey());
            } else if (null != msg.getData()) {
                // Raw data is queued with its message key, so postCharacteristicWrite can report
                // success once the last packet has been written.
                this.writePushSetting(msg.getCmd(), msg.getData(), IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_WRITE, msg.getMsgKey());
            } else {
                logMsg = "#OnPairingMsgFailed.Undefined=" + msg;
                this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));
            }
            return;
        }
        LSDevicePairSetting pairMsg = msg.getPairSetting();
        LSPairCommand cmd = pairMsg.getPairCmd();
        Object obj = pairMsg.getObj();
        // Only a DeviceIdRequest whose payload is a String is accepted; any other pair command is
        // logged and dropped, and the workflow stays where it is.
        if (cmd != LSPairCommand.DeviceIdRequest || obj == null || !(obj instanceof String)) {
            logMsg = "#OnPairingMsgFailed.Undefined=" + obj + "; cmd=" + cmd + "; step=" + currentWorkingflow;
            this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));
            return;
        }
        logMsg = "#OnPairingMsg.Push=" + obj + "; cmd=" + cmd + "; step=" + currentWorkingflow;
        this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Operating_Msg, null, true));
        // The register message is always stored. It is sent at once only if the flow is already
        // waiting at REQUEST_DEVICE_ID, which happens after EnableDone has asked the app for the
        // id.
        registerMsg = new A6RegisterMsg((String) obj, 1);
        if (currentWorkingflow == IProtoAction.REQUEST_DEVICE_ID) {
            handleProtocolWorkingflow(currentWorkingflow);
        }

    }

    @Override
    protected void postHandleMessage(Message msg) {

    }

    /**
     * Moves the handshake forward on GATT completions: the end of the info reads, the end of
     * disabling, and the end of enabling notifications.
     */
    @Override
    protected void postCharacteristicActionStateChange(IBGattOperation state, UUID servie, UUID characteristic) {
        if (IBGattOperation.ReadDone == state) {
            if (IProtoAction.READ_DEVICE_INFO == currentWorkingflow) {
                // A pulse oximeter reports its serial number here and switches to
                // resetSyncMsgQueue. That queue leaves out the info read, which is already done,
                // and may add a register step.
                if (isPulseOximeter()) {
                    this.mDeviceInfo.setDeviceSn(this.mDeviceInfo.getSystemId());
                    this.callbackDeviceData(this.mDeviceInfo);
                    this.currentProtocolMessageQueue = resetSyncMsgQueue();
                    this.currentProtocolMessage = currentProtocolMessageQueue.remove();
                    this.currentWorkingflow = currentProtocolMessage.getAction();
                    handleProtocolWorkingflow(currentWorkingflow);
                } else {
                    handleProtocolWorkingflow(getNextWorkingflow());
                }

            } else {

                // For any other flow a finished read only moves the shared GATT queue on.
                handleNextBluetoothGattEvent();
            }
        } else if (IBGattOperation.DisableDone == state) {
            handleProtocolWorkingflow(getNextWorkingflow());
        } else if (IBGattOperation.EnableDone == state) {
            // Once notifications are on, the current step decides what runs next: the auth
            // response if the login request came in early, a device id request to the app, or the
            // OTA download if an update is waiting.
            isSetNotifyDone = true;
            if (currentWorkingflow == IProtoAction.ENABLE_CHARACTERISTIC) {
                // The flow leaves ENABLE_CHARACTERISTIC here. If the device's login request comes
                // in later, handleLoginPacket sends the auth response, because the flow is already
                // at WRITE_AUTH_RESPONSE.
                currentWorkingflow = getNextWorkingflow();
            }
            if (currentWorkingflow == IProtoAction.WRITE_AUTH_RESPONSE && loginRequest != null) {
                handleProtocolWorkingflow(currentWorkingflow);
            } else if (currentWorkingflow == IProtoAction.REQUEST_DEVICE_ID) {
                // The app is asked for a device id with a null payload; the flow stays at
                // REQUEST_DEVICE_ID until postPushMessage brings the id back.
                LSDevicePairSetting pairMsg = new LSDevicePairSetting(mDeviceAddress);
                pairMsg.setObj(null);
                pairMsg.setPairCmd(LSPairCommand.DeviceIdRequest);
                this.callbackDeviceData(pairMsg);
            } else if (this.isFirmwareUpdating && this.mOtaPlugin != null) {
                mOtaPlugin.startDownloading();
            }
        }

    }


    @Override
    protected void postCharacteristicRead(UUID servie, UUID characteristic, byte[] data) {
        // Device information reads go to the base parser; battery and feature reads are handled
        // here, and each read result moves the GATT queue on.
        if (IProtoServiceProfiles.DEVICEINFO_SERVICE_UUID.equals(servie)) {
            parseCharacteristicReadResults(servie, characteristic, data);
        } else if (IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_BATTERY.equals(characteristic) && data != null) {
            // Battery level is the first byte read as unsigned, so a raw 0xFF gives 255, not -1.
            mDeviceInfo.setBattery(ByteUtils.toUnsignedInt(data[0]));
        } else if (IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_FEATURE.equals(characteristic) && data != null) {
            // getInt takes the first four bytes as big-endian, so data shorter than four bytes
            // throws BufferUnderflowException.
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            feature = buffer.getInt();
            this.checkScaleFeature(feature, data);
        }
        handleNextBluetoothGattEvent();
    }

    /**
     * DFU writes go to the OTA plugin. Other writes report push results, and a finished handshake
     * write schedules the next step.
     */
    @Override
    protected void postCharacteristicWrite(UUID servie, UUID characteristic, byte[] data,IBGattPacket packet) {
        if (servie != null && servie.equals(IProtoServiceProfiles.DEVICE_DFU_SERVICE_UUID)) {
            if (mOtaPlugin != null)
                mOtaPlugin.getProtoWorkerListener().onCharacteristicWrite(servie, characteristic, data, packet);
        } else {
            // A multi-part write counts as finished only after its last part; push settings report
            // success at that point.
            if (packet.isFinishedWriting()) {
                if (packet.isPushMessage()) {
                    onSettingPushResults(mDeviceAddress, packet.getMsgKey(), true, LSErrorCode.Success);
                }
            }
            // When the auth response finishes, the next step is chosen. The time and user info
            // steps run after 500 ms. The init response runs now only if the device has already
            // asked for it; otherwise handleInitRequest sends it.
            if (packet.getCmd() == LSScaleCmd.ResponseAuth.getValue()) {
                if (packet.isFinishedWriting()) {
                    currentWorkingflow = getNextWorkingflow();
                    if (currentWorkingflow == IProtoAction.WRITE_UTC_TIME || currentWorkingflow == IProtoAction.WRITE_USER_INFO) {
                        mWorkerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleProtocolWorkingflow(currentWorkingflow);
                            }
                        }, 500);
                    } else if (currentWorkingflow == IProtoAction.WRITE_INIT_RESPONSE && initRequest != null) {
                        handleProtocolWorkingflow(currentWorkingflow);
                    }
                } else {
                    // Until the whole auth response has been written, its remaining parts are sent
                    // first.
                    handleNextBluetoothGattEvent();
                }

            } else if (packet.getCmd() == LSScaleCmd.ResponseInit.getValue() || packet.getCmd() == LSScaleCmd.MeasureData.getValue()
                    || packet.getCmd() == LSScaleCmd.MeasureDataBpm.getValue() || packet.getCmd() == LSScaleCmd.PushScaleTime.getValue()
                    || packet.getCmd() == LSScaleCmd.SyncingData.getValue()) {
                // When one of these writes finishes, the next step runs 500 ms later. This is the
                // path that moves the flow past the init response and the data request.
                if (packet.isFinishedWriting()) {
                    mWorkerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleProtocolWorkingflow(getNextWorkingflow());
                        }
                    }, 500);
                } else {
                    handleNextBluetoothGattEvent();
                }
            } else {
                handleNextBluetoothGattEvent();
            }
        }
    }

    @Override
    protected void postCharacteristicChange(UUID servie, UUID characteristic, byte[] data) {
        // Notifications from the DFU service go only to the OTA plugin; all others are treated as
        // A6 frames.
        if (servie != null && servie.equals(IProtoServiceProfiles.DEVICE_DFU_SERVICE_UUID)) {
            if (mOtaPlugin != null)
                mOtaPlugin.getProtoWorkerListener().onCharacteristicChange(servie, characteristic, data);
        } else {
            A6ScalePacket packet = new A6ScalePacket(data);
            // Ack frames skip rebuilding; handleDevicePacket returns right away for them, so they
            // are neither acknowledged nor dispatched.
            if (packet.isAckPacket()) {
                handleDevicePacket(packet);
                return;
            }
            // Frame 0 starts a new notification, resets the count and throws away any frames from
            // an incomplete earlier one.
            if (packet.getFrameNum() == 0) {
                countOfPacket = packet.getFrameCount();
                packets = new ConcurrentSkipListMap<>();
            }
            packets.put(packet.getFrameNum(), packet);

            // The packet is merged when its last frame arrives. For example, a frame count of 3
            // merges on frame 2, since 2 + 1 == 3, and a single-frame packet with count 1 merges
            // on frame 0.
            if (packet.getFrameNum() + 1 == countOfPacket) {
                A6ScalePacket completePack = A6ScalePacket.mergePackets(packets);
                handleDevicePacket(completePack);
            }
        }
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristic, int count, byte[] command) {
        return true;
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    @Override
    protected void syncNextFile(String msgKey) {

    }

    @Override
    protected void postGattOperationTimeout(IBGattOperation state, IBGattMessage operation) {

    }

    /**
     * Scale devices get an init response step between auth and time; other devices go straight
     * from auth to time. Both queues begin with the info read and end by waiting for disconnect.
     */
    private Queue<IProtoMessage> createSyncMsgQueue() {
        Queue<IProtoMessage> queues = new LinkedList<>();
        IProtoMessage readMsg = new IProtoMessage(IProtoAction.READ_DEVICE_INFO);
        IProtoMessage disableMsg = new IProtoMessage(IProtoAction.DISABLE_CHARACTERISTIC);
        IProtoMessage enableMsg = new IProtoMessage(IProtoAction.ENABLE_CHARACTERISTIC);
        IProtoMessage loginMsg = new IProtoMessage(IProtoAction.WRITE_AUTH_RESPONSE);
        IProtoMessage initMsg = new IProtoMessage(IProtoAction.WRITE_INIT_RESPONSE);
        IProtoMessage userMsg = new IProtoMessage(IProtoAction.WRITE_USER_INFO);
        IProtoMessage utcMsg = new IProtoMessage(IProtoAction.WRITE_UTC_TIME);
        IProtoMessage syncMsg = new IProtoMessage(IProtoAction.START_MEASURE_DATA);
        IProtoMessage endMsg = new IProtoMessage(IProtoAction.WAITING_FOR_DISCONNECT);
        if (isScaleDeviceSync()) {
            queues.add(readMsg);
            queues.add(disableMsg);
            queues.add(enableMsg);
            queues.add(loginMsg);
            queues.add(initMsg);
            queues.add(utcMsg);
            queues.add(syncMsg);
            queues.add(endMsg);
        } else {
            queues.add(readMsg);
            queues.add(disableMsg);
            queues.add(enableMsg);
            queues.add(loginMsg);
            queues.add(utcMsg);
            queues.add(syncMsg);
            queues.add(endMsg);
        }
        return queues;
    }

    /**
     * Used after the info read for pulse oximeters. It restarts at disable and enable, and it adds
     * the register step only while checkRegisterState is false.
     */
    private Queue<IProtoMessage> resetSyncMsgQueue() {
        Queue<IProtoMessage> queues = new LinkedList<>();
        IProtoMessage disableMsg = new IProtoMessage(IProtoAction.DISABLE_CHARACTERISTIC);
        IProtoMessage enableMsg = new IProtoMessage(IProtoAction.ENABLE_CHARACTERISTIC);
        IProtoMessage registerMsg = new IProtoMessage(IProtoAction.REQUEST_DEVICE_ID);
        IProtoMessage loginMsg = new IProtoMessage(IProtoAction.WRITE_AUTH_RESPONSE);
        IProtoMessage initMsg = new IProtoMessage(IProtoAction.WRITE_INIT_RESPONSE);
        IProtoMessage utcMsg = new IProtoMessage(IProtoAction.WRITE_UTC_TIME);
        IProtoMessage syncMsg = new IProtoMessage(IProtoAction.START_MEASURE_DATA);
        IProtoMessage endMsg = new IProtoMessage(IProtoAction.WAITING_FOR_DISCONNECT);
        queues.add(disableMsg);
        queues.add(enableMsg);
        if (!this.checkRegisterState()) {
            queues.add(registerMsg);
        }
        queues.add(loginMsg);
        queues.add(initMsg);
        queues.add(utcMsg);
        queues.add(syncMsg);
        queues.add(endMsg);
        return queues;
    }

    /**
     * Runs one protocol step. Each write step only queues a GATT write; the next step is triggered
     * by a write completion, a device reply, or a direct call when a step has nothing to send.
     */
    private void handleProtocolWorkingflow(IProtoAction action) {
        if (action == null) {
            String msg = "failed to handle msg action,is null.";
            this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Warning_Message, null, true));
            return;
        }
        // These short characteristic ids are read in order through the base read queue, and
        // ReadDone comes back to postCharacteristicActionStateChange.
        if (action == IProtoAction.READ_DEVICE_INFO) {
            List<String> readItems = new ArrayList<String>();
            readItems.add("2A24");
            readItems.add("2A25");
            readItems.add("2A26");
            readItems.add("2A27");
            readItems.add("2A28");
            readItems.add("2A29");
            readItems.add("A640");
            readItems.add("A641");
            this.readCharacteristic(readItems);
        } else if (action == IProtoAction.ENABLE_CHARACTERISTIC) {
            // The enable and disable steps use the same characteristic list, filtered by the main
            // service's short name, so disabling first clears any notification state left by an
            // earlier session.
            List<String> enableItems = IBGattUtils.findServiceCharacteristics(serviceName,mDeviceGattService.getEnableCharacteristics());
            this.enableCharacteristic(enableItems, mDeviceGattService.getEnableCharacteristics());
        } else if (action == IProtoAction.DISABLE_CHARACTERISTIC) {
            List<String> enableItems =IBGattUtils.findServiceCharacteristics(serviceName, mDeviceGattService.getEnableCharacteristics());
            this.disableCharacteristic(enableItems, mDeviceGattService.getEnableCharacteristics());
        } else if (action == IProtoAction.REQUEST_DEVICE_ID) {
            // A device that is already registered skips the write and goes straight on to the next
            // step.
            if (this.checkRegisterState()) {
                handleProtocolWorkingflow(getNextWorkingflow());
                return;
            }
            // This relies on registerMsg having been set by postPushMessage before the step is
            // run.
            this.writeCommandToDevice(this.registerMsg.getCmd(), this.registerMsg.encode(), IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_WRITE);
        } else if (action == IProtoAction.WRITE_AUTH_RESPONSE) {
            int errorCode = 0;
            // The auth response always carries error code 0 and echoes the device's verify code,
            // so loginRequest must already be set.
            A6LoginMsg loginMsg = new A6LoginMsg(errorCode, this.loginRequest.getVerifyCode(), true);
            this.writeCommandToDevice(loginMsg.getCmd(), loginMsg.encode(), IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_WRITE);
        } else if (action == IProtoAction.WRITE_INIT_RESPONSE) {
            A6InitMsg initMsg = new A6InitMsg();
            this.writeCommandToDevice(initMsg.getCmd(), initMsg.encode(), IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_WRITE);
        } else if (action == IProtoAction.START_MEASURE_DATA) {
            A6SyncMsg syncMsg = null;
            // Scales request SyncingData for the login user. Other devices request SyncingDataBpm
            // and may override the user number.
            if (this.isScaleDeviceSync()) {
                syncMsg = new A6SyncMsg(LSScaleCmd.SyncingData.getValue(), loginRequest.getUserNumber(), true);
            } else {
                int syncUser = loginRequest.getUserNumber();

                // If syncing all data is off and the device info holds a user number above 0, that
                // number is used. For example, a login user of 1 with device user number 2 syncs
                // user 2.
                if (!this.mDeviceInfo.isSyncAllData() && this.mDeviceInfo.getDeviceUserNumber() > 0) {
                    syncUser = this.mDeviceInfo.getDeviceUserNumber();
                }
                String log = "#SyncData.User=" + syncUser + "; All=" + mDeviceInfo.isSyncAllData() + "; DevUser=" + loginRequest.getUserNumber();
                this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, log, ActionEvent.App_Message, null, true));
                syncMsg = new A6SyncMsg(LSScaleCmd.SyncingDataBpm.getValue(), syncUser, true);
            }
            this.writeCommandToDevice(syncMsg.getCmd(), syncMsg.encode(), IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_WRITE);
        } else if (action == IProtoAction.WRITE_USER_INFO) {
            // With no user info setting available, the step sends nothing and moves straight on.
            WSUserInfoSetting setting = this.isSupportUserInfoUpdate();
            if (setting != null) {
                String log = "#OnUserInfo.Update=" + setting.toString();
                this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Pairing_Msg, null, true));
                this.writeCommandToDevice(setting.getCmd(), setting.encodeCmdBytes(), IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_WRITE);
            } else {
                handleProtocolWorkingflow(getNextWorkingflow());
            }
        } else if (action == IProtoAction.WRITE_UTC_TIME) {
            // Scales skip the time write; for other devices, handleSettingResponse or the write
            // completion moves the flow on.
            if (this.isScaleDeviceSync()) {
                handleProtocolWorkingflow(getNextWorkingflow());
            } else {
                //then write utc
                BPTimeSetting timeSetting = new BPTimeSetting();
                this.writeCommandToDevice(timeSetting.getCmd(), timeSetting.encodeCmdBytes(), IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_WRITE);
            }

        } else if (action == IProtoAction.WAITING_FOR_DISCONNECT) {
            // nothing to send, wait for the device to disconnect
        } else {
            String msg = "failed to handle msg action,undefined=" + action;
            this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Warning_Message, null, true));
        }
    }

    @SuppressLint("InlinedApi")
    private synchronized void writeCommandToDevice(int cmd, byte[] cmdBytes, UUID characteristicId) {
        if (cmdBytes == null || cmdBytes.length == 0) {
            String log = "#OnCommandWrite.Failed = No Data!";
            this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
            return;
        }
        UUID serviceUUID = this.mDeviceGattService.getMainService();
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;

        addRsponsePacket(cmdBytes, serviceUUID, characteristicId, writeType, cmd, null);
        handleNextBluetoothGattEvent();

    }

    /**
     * Only these four states are forwarded to listeners; any other state is ignored.
     */
    private void updateDeviceConnectState(LSConnectState state) {
        if (LSConnectState.ConnectSuccess == state
                || LSConnectState.Disconnect == state
                || LSConnectState.ConnectFailure == state || LSConnectState.Connecting == state) {
            this.callbackConnectState(IBGattConnectState.getConnectionStatus(state.getStatus()));
        }

    }

    /**
     * A device counts as registered only when its register status is exactly 1; with no device
     * info it counts as not registered.
     */
    private boolean checkRegisterState() {
        if (null != this.mDeviceInfo)
            return this.mDeviceInfo.getRegisterStatus() == 1;
        return false;
    }


    /**
     * A user info setting is built only when device info with user info exists and the main
     * service is the A6 scale service; in every other case the result is null.
     */
    private WSUserInfoSetting isSupportUserInfoUpdate() {
        if (null != this.mDeviceInfo && this.mDeviceInfo.getUserInfo() != null) {
            ATUserInfo userInfo = this.mDeviceInfo.getUserInfo();
            if (mDeviceGattService.getMainService() != null
                    && mDeviceGattService.getMainService().equals(IProtoServiceProfiles.SERVICE_UUID_SCALE_A6)) {
                WSUserInfoSetting setting = new WSUserInfoSetting();
                setting.setAge(userInfo.getAge());
                setting.setAthlete(userInfo.isAthlete());
                setting.setAthleteLevel(userInfo.getAthleteActivityLevel());
                setting.setHeight(userInfo.getHeight());
                setting.setWeight(userInfo.getWeight());
                setting.setGender(userInfo.getUserGender());
                return setting;
            }
            // user info is only synced for the A6 scale service
            return null;
        } else {
            return null;
        }

    }

    /**
     * Both scale service UUIDs count as scale sync; a null main service counts as not a scale.
     */
    private boolean isScaleDeviceSync() {
        UUID dataService = mDeviceGattService.getMainService();
        if (null == dataService)
            return false;
        return dataService.equals(IProtoServiceProfiles.SERVICE_UUID_SCALE_A6)
                || dataService.equals(IProtoServiceProfiles.SERVICE_UUID_SCALE_GG);
    }


    private void handleLoginPacket(A6LoginMsg loginPacket) {
        // the device id is derived from the login verification code
        String verifyCode = ByteUtils.byte2hexString(loginPacket.getVerifyCode());
        // The device id is taken from the hex string of the verify code together with the MAC
        // address, and it replaces any id stored earlier.
        String deviceId = A6ScalePacket.getDeviceId(verifyCode, mDeviceAddress);
        String log = "#OnDeviceId.Reset=" + mDeviceInfo.getDeviceId() + "; toNew=" + deviceId + "; device=" + this.mDeviceAddress;
        this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
        mDeviceInfo.setDeviceId(deviceId);
        // The auth response is sent from here only if the flow already waits at that step;
        // otherwise EnableDone sends it once it sees loginRequest set.
        if (currentWorkingflow == IProtoAction.WRITE_AUTH_RESPONSE) {
            handleProtocolWorkingflow(currentWorkingflow);
            return;
        }

    }


    private void handleRegisterRespPacket(A6RegisterMsg resp) {
        // The pushed id is stored only on result 1; other results leave the id unchanged but still
        // move the flow forward.
        if (resp.getResults() == 1) {
            String msg = "#OnDeviceId.Register=" + this.registerMsg.getDeviceId() + "(" + resp.getResults() + ")";
            this.printLogMessage(this.getGeneralLogInfo(mDeviceInfo.getMacAddress(), msg, ActionEvent.Warning_Message, null, true));
            mDeviceInfo.setDeviceId(this.registerMsg.getDeviceId());
        }
        // The register reply moves currentWorkingflow forward. The auth step runs at once if the
        // login request has already arrived; otherwise handleLoginPacket runs it.
        if (currentWorkingflow == IProtoAction.REQUEST_DEVICE_ID) {
            currentWorkingflow = getNextWorkingflow();
            if (currentWorkingflow == IProtoAction.WRITE_AUTH_RESPONSE && loginRequest != null) {
                handleProtocolWorkingflow(currentWorkingflow);
            }
        }
    }


    private void handleSettingResponse(A6SettingMsg resp) {
        String log = "#OnSettingResp.State=" + resp.getState() + "; cmd=" + String.format("%04X", resp.getPushCmd().getValue());
        this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Callback_Msg, null, true));
        // A settings reply moves the flow on only from the user info or time step; at any other
        // step it is only logged.
        if (currentWorkingflow == IProtoAction.WRITE_USER_INFO || currentWorkingflow == IProtoAction.WRITE_UTC_TIME) {
            handleProtocolWorkingflow(getNextWorkingflow());
        }

    }

    private void handleInitRequest(A6InitMsg resp) {
        this.initRequest = resp;
        String log = "#OnInitRequest" + resp.toString() + "; step=" + currentWorkingflow;
        this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
        // The request is always stored; it is answered now only if the flow has reached
        // WRITE_INIT_RESPONSE, otherwise the auth write completion sends it.
        if (currentWorkingflow == IProtoAction.WRITE_INIT_RESPONSE) {
            this.handleProtocolWorkingflow(this.currentWorkingflow);
        }

    }

    private void handleDevicePacket(A6ScalePacket devicePacket) {
        if (devicePacket.isAckPacket()) {
            return;
        }
        // ack confirm device data
        byte[] respMsg = A6ScalePacket.ackConfirm(true);
        this.writeCommandToDevice(0, respMsg, IProtoServiceProfiles.CHARACTERISTIC_UUID_A6_WRITE_ACK);
        if (devicePacket.getDataMsg() == null) {
            return;
        }
        this.scaleMsg = devicePacket.getDataMsg();
        if (null == this.scaleMsg) {
            String log = "#OnPacketException.Undefined=" + devicePacket.toString();
            this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
            return;
        }
        // Messages are dispatched on the command code; each cast relies on the packet parser
        // producing the matching message class for that code.
        if (this.scaleMsg.getCmd() == LSScaleCmd.RequestAuth.getValue()) {
            this.loginRequest = (A6LoginMsg) scaleMsg;
            this.handleLoginPacket(this.loginRequest);
        } else if (this.scaleMsg.getCmd() == LSScaleCmd.ResponseDeviceID.getValue()) {
            A6RegisterMsg resp = (A6RegisterMsg) this.scaleMsg;
            this.handleRegisterRespPacket(resp);
        } else if (this.scaleMsg.getCmd() == LSScaleCmd.ResponseSetting.getValue() ||
                this.scaleMsg.getCmd() == LSScaleCmd.ResponseSettingBpm.getValue()) {
            handleSettingResponse((A6SettingMsg) this.scaleMsg);
        } else if (this.scaleMsg.getCmd() == LSScaleCmd.MeasureDataBpm.getValue()
                || this.scaleMsg.getCmd() == LSScaleCmd.StartMeasuringResp.getValue()) {
            A6SyncMsg syncMsg = (A6SyncMsg) this.scaleMsg;
            LSBloodPressure bloodPressure = syncMsg.getBloodPressure();

            // A StartMeasuringResp with response code 1 is reported as a blood pressure error;
            // every other case is reported as a reading, each tagged with the broadcast id.
            if (bloodPressure.getRespCode() == 1
                    && this.scaleMsg.getCmd() == LSScaleCmd.StartMeasuringResp.getValue()) {
                BPMErrorInfo errorInfo = new BPMErrorInfo(bloodPressure.getSrcData());
                errorInfo.setErrorCode(bloodPressure.getRespCode());
                errorInfo.setBroadcastId(this.mDeviceInfo.getBroadcastID());
                this.callbackDeviceData(errorInfo);
            } else {
                syncMsg.getBloodPressure().setBroadcastId(this.mDeviceInfo.getBroadcastID());
                this.callbackDeviceData(syncMsg.getBloodPressure());
            }
        } else if (this.scaleMsg.getCmd() == LSScaleCmd.MeasureData.getValue()) {
            A6SyncMsg syncMsg = (A6SyncMsg) this.scaleMsg;
            syncMsg.getWeight().setBroadcastId(this.mDeviceInfo.getBroadcastID());
            this.callbackDeviceData(syncMsg.getWeight());
        } else if (this.scaleMsg.getCmd() == LSScaleCmd.HeartbeatData.getValue()) {
            A6SyncMsg syncMsg = (A6SyncMsg) this.scaleMsg;
            syncMsg.getHeartbeat().setBroadcastId(this.mDeviceInfo.getBroadcastID());
            this.callbackDeviceData(syncMsg.getHeartbeat());
        } else if (this.scaleMsg.getCmd() == LSScaleCmd.ErrorStatus.getValue()
                || this.scaleMsg.getCmd() == LSScaleCmd.MeasurementStatus.getValue()) {
            A6BpmMsg bpmMsg = (A6BpmMsg) this.scaleMsg;
            // The broadcast id is set only on a non-null object, but the object is passed to the
            // callback even when it is null.
            if (bpmMsg.getObj() != null) {
                bpmMsg.getObj().setBroadcastId(this.mDeviceInfo.getBroadcastID());
            }
            this.callbackDeviceData(bpmMsg.getObj());
        } else if (this.scaleMsg.getCmd() == LSScaleCmd.RequestInit.getValue()) {
            this.handleInitRequest((A6InitMsg) scaleMsg);
        } else if (this.scaleMsg.getCmd() == LSScaleCmd.BloodOxygenData.getValue()) {
            A6SyncMsg syncMsg = (A6SyncMsg) this.scaleMsg;
            syncMsg.getBloodOxygen().setBroadcastId(this.mDeviceInfo.getBroadcastID());
            this.callbackDeviceData(syncMsg.getBloodOxygen());
        } else if (this.scaleMsg.getCmd() == LSScaleCmd.PlethysmogramData.getValue()) {
            A6SyncMsg syncMsg = (A6SyncMsg) this.scaleMsg;
            syncMsg.getPulseWave().setBroadcastId(this.mDeviceInfo.getBroadcastID());
            this.callbackDeviceData(syncMsg.getPulseWave());
        }
    }

    /**
     * Writes OTA data on the DFU service with command 0. A no-response write type is kept; any
     * other value becomes WRITE_TYPE_DEFAULT.
     */
    public void writeOtaFileData(byte[] commandData, UUID characteristicId, int writeType) {

        UUID serviceUUID = IProtoServiceProfiles.DEVICE_DFU_SERVICE_UUID;
        int cmd = 0;
        if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType) {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        } else {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        }
        addResponseBytes(commandData, serviceUUID, characteristicId, writeType, cmd, null);
        handleNextBluetoothGattEvent();
    }


    /**
     * Success and failure both clear the update state and drop the plugin, so a new update can
     * start; every other state is only passed on to the listener.
     */
    public void callbackUpgradeState(LSUpgradeState state, int error) {
        if (LSUpgradeState.UpgradeSuccess == state) {
            this.isFirmwareUpdating = false;
            mDeviceUpgradeStatus = LSUpgradeState.Unknown;
            mOtaPlugin = null;
            onFilePushStateChanged(mDeviceAddress, mFileMsgKey, state.getValue(), error);
        } else {
            if (LSUpgradeState.UpgradeFailure == state) {
                this.isFirmwareUpdating = false;
                mDeviceUpgradeStatus = LSUpgradeState.Unknown;
                mOtaPlugin = null;
            }
            onFilePushStateChanged(mDeviceAddress, mFileMsgKey, state.getValue(), error);
        }
    }

    /**
     * Progress is passed through as given, under the file push's message key.
     */
    public void callbackUpgradeProgress(int progress) {
        onFilePushProgressChanged(mDeviceAddress, mFileMsgKey, progress);
    }

    private void startUpdating(File file) {
        String log = null;
        // Only one update at a time: while a plugin exists, a new file push is logged and ignored
        // without any state callback.
        if (mOtaPlugin != null) {
            log = "Unable to send firmware update request again,mac=" + this.mDeviceAddress;
            this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
            return;
        }
        this.isFirmwareUpdating = true;
        // The OTA characteristics are looked up by this short id in the enable list. Enabling them
        // leads to EnableDone, which starts the plugin's download.
        List<String> characters = IBGattUtils.findServiceCharacteristics("1530", mDeviceGattService.getEnableCharacteristics());
        if (characters != null && characters.size() > 0) {
            mDeviceUpgradeStatus = LSUpgradeState.Upgrading;
            this.mOtaPlugin = new A6OtaPlugin(this, this.mDeviceAddress, file);
            this.enableCharacteristic(characters, mDeviceGattService.getEnableCharacteristics());
        } else {
            // With no matching characteristics the update fails at once as DeviceUnsupported,
            // through the same callback that clears the state.
            this.isFirmwareUpdating = false;
            this.callbackUpgradeState(LSUpgradeState.UpgradeFailure, LSErrorCode.DeviceUnsupported.getCode());
        }
    }

    private void cancelUpdating() {
        // Cancelling with no update running does nothing; otherwise the download is stopped and a
        // UserCancel failure is reported.
        if (this.mOtaPlugin != null) {
            this.mOtaPlugin.cancelDownloading();
            this.callbackUpgradeState(LSUpgradeState.UpgradeFailure, LSErrorCode.UserCancel.getCode());
        }
    }

    @SuppressLint("InlinedApi")
    private synchronized void writePushSetting(int cmd, byte[] cmdBytes, UUID characteristicId, String msgKey) {
        if (cmdBytes == null || cmdBytes.length == 0) {
            String log = "#OnCommandWrite.Failed = No Data!";
            this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
            return;
        }
        UUID serviceUUID = this.mDeviceGattService.getMainService();
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        addRsponsePacket(cmdBytes, serviceUUID, characteristicId, writeType, cmd, msgKey);
        handleNextBluetoothGattEvent();
    }

    private void checkScaleFeature(int feature, byte[] values) {

        // Tests bit 15 (mask 32768): register is true when the bit is clear. For example, feature
        // 0x8000 gives false and feature 0 gives true.
        boolean register = ((feature & 32768) >> 15) == 0;
        String log = "#ScaleRegistered.State=" + register + "; Model=" + this.mDeviceInfo.getModelNumber();
        this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
        // With no model number nothing more is done; the state is only logged.
        if (null == this.mDeviceInfo.getModelNumber())
            return;
        String model = this.mDeviceInfo.getModelNumber().toUpperCase();
        // A model with this prefix reports a reset scale state, but only on a scale service and
        // only when the bit is clear.
        if (model.startsWith("GBS-2012-B")) {
            if (this.isScaleDeviceSync() && register) {
                LSScaleState scaleState = new LSScaleState(values);
                scaleState.setReset(true);
                scaleState.setBroadcastId(this.mDeviceInfo.getBroadcastID());
                this.callbackDeviceData(scaleState);
            }
        } else if (this.isPulseOximeter()) {
            // For pulse oximeters the bit also sets the register status: a clear bit gives 0, so
            // the reset queue adds REQUEST_DEVICE_ID, and a set bit gives 1, which skips it.
            this.mDeviceInfo.setRegisterStatus(register ? 0 : 1);
            if (register) {
                LSScaleState scaleState = new LSScaleState(values);
                scaleState.setReset(true);
                scaleState.setBroadcastId(this.mDeviceInfo.getBroadcastID());
                this.callbackDeviceData(scaleState);
            }
        }
    }


    /**
     * The model check ignores case and matches the text anywhere in the model number; without
     * device info or a model it is false.
     */
    private boolean isPulseOximeter() {
        if (this.mDeviceInfo != null && this.mDeviceInfo.getModelNumber() != null) {
            String model = this.mDeviceInfo.getModelNumber();
            return model.toUpperCase().contains("YM402");
        } else {
            return false;
        }
    }
}
