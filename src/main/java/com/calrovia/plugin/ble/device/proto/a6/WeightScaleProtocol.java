/*
 * Drives a Bluetooth LE session with A6-protocol scales and blood-pressure monitors, and pushes
 * firmware files to them. onConnected builds a queue of DeviceOperationState steps. Each GATT
 * callback (read, enable or disable done, write, notification) then either runs the current step,
 * asks getNextWorkingflow for the following one, or waits for a message from the device or the
 * app. Notifications are collected frame by frame in packetBuffer, joined with encryptKey,
 * acknowledged and dispatched by command: auth, init and device-id messages unblock workflow
 * steps, and measurements go out through callbackDeviceData. While firmwareUpdater is set, writes
 * and notifications on the DFU service go to it instead of the workflow.
 */
package com.calrovia.plugin.ble.device.proto.a6;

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
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.device.proto.a6.packet.DeviceDataMsg;
import com.calrovia.plugin.ble.device.proto.a6.packet.InitMsg;
import com.calrovia.plugin.ble.device.proto.a6.packet.LoginMsg;
import com.calrovia.plugin.ble.device.proto.a6.packet.RegisterMsg;
import com.calrovia.plugin.ble.device.proto.a6.packet.ScaleMsg;
import com.calrovia.plugin.ble.device.proto.a6.packet.ScalePacket;
import com.calrovia.plugin.ble.device.proto.a6.packet.SettingMsg;
import com.calrovia.plugin.ble.device.proto.a6.packet.SyncMsg;
import com.calrovia.plugin.ble.link.BluetoothController;
import com.calrovia.plugin.ble.link.OperationType;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattOperationType;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.GattOperation;
import com.calrovia.plugin.ble.link.gatt.GattPacket;
import com.calrovia.plugin.ble.link.gatt.GattService;
import com.calrovia.plugin.ble.link.gatt.GattStateCallback;
import com.calrovia.plugin.ble.link.gatt.IBGattUtils;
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

/**
 * Most of the per-connection fields below are reset in onConnected, so one instance can serve
 * repeated connections to the same address.
 */
public class WeightScaleProtocol extends BaseDeviceProtocol
{
    /**
     * Short service tag from IBGattUtils.getLogogram on the connected service UUID; the ENABLE and
     * DISABLE steps use it to look up which characteristics to switch.
     */
    private String deviceLogogram;
    /**
     * Device-id registration built from the id the app pushes in postPushMessage. The
     * REQUEST_DEVICE_ID step writes it, and handleDeviceIdRegister adopts its id on success. It
     * stays null until the app answers.
     */
    private RegisterMsg pairRequest;
    /**
     * The device's own auth request. Its verify code feeds WRITE_AUTH_RESPONSE and its user number
     * feeds START_MEASURE_DATA, so both steps may only run once it is set.
     */
    private LoginMsg authRequest;
    /**
     * Last decoded message in handleIncomingPacket, overwritten by every non-ack packet.
     */
    private ScaleMsg pendingPacket;
    /**
     * Set when the device sends RequestInit. It only gates when WRITE_INIT_RESPONSE runs; the
     * reply itself is built fresh.
     */
    private InitMsg initRequest;
    /**
     * Frame count announced by frame 0 of a notification; the frame numbered this minus one
     * triggers reassembly.
     */
    private int expectedPacketCount;

    /**
     * Frames of the message being received, keyed by frame number; the skip-list map keeps them in
     * ascending key order for ScalePacket.combine.
     */
    private Map<Integer, ScalePacket> packetBuffer;
    /**
     * Key from the device info, used both to encode outgoing messages and to combine incoming
     * frames; it may be null.
     */
    private byte[] encryptKey;
    /**
     * Upgrading only between a successful startFirmwareUpdate and its end; onDisconnect uses it to
     * tell a broken upgrade from an ordinary drop.
     */
    private LSUpgradeState upgradeState;
    /**
     * Message key of the last file push request, passed with every upgrade state and progress
     * callback so the app can match them.
     */
    private String fileMessageKey;
    /**
     * Non-null while an update runs. startFirmwareUpdate refuses a second request while it is set,
     * and DFU callbacks are dropped while it is null.
     */
    private DfuUpgradeTask firmwareUpdater;
    /**
     * Big-endian int of the first four bytes of the feature characteristic; bit 15 carries the
     * registration state read by handleScaleRegistration.
     */
    private int featureFlags;

    public WeightScaleProtocol(String address)
    {
        super(address);
    }

    @Override
    public void init(Context context, Handler workerHandler, GattStateCallback gattStateCallback)
    {
        super.init(context, workerHandler, gattStateCallback);

    }

    /**
     * Resets per-connection state and starts the init queue. The serial number is cleared here; on
     * models with the register feature it is filled from the system id once the device-info reads
     * finish.
     */
    @Override
    public void onConnected(GattConnectionWorker worker, GattService gattService, int gattStatus)
    {
        super.onConnected(worker, gattService, gattStatus);
        this.notifyConnectState(LSConnectState.ConnectSuccess);
        this.deviceLogogram = IBGattUtils.getLogogram(gattService.getServiceUuid());

        mDeviceInfo = (LSDeviceInfo) worker.getConnectParams();
        encryptKey = mDeviceInfo.getEncryptKey(AES_KEY);
        // Only whether a key exists is logged; the key bytes are masked.
        String msg = "#Encrypt.Key=" + (encryptKey != null ? "******" : null) + "; Mac=" + mDeviceInfo.getMacAddress();
        printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
        // Stays false until EnableDone sets it for this connection.
        this.isSetNotifyDone = false;

        pairRequest = null;
        authRequest = null;
        initRequest = null;
        pendingPacket = null;
        firmwareUpdater = null;
        upgradeState = LSUpgradeState.Unknown;
        this.isFirmwareUpdating = false;
        packetBuffer = new ConcurrentSkipListMap<Integer, ScalePacket>();

        this.mDeviceInfo.setDeviceSn(null);

        // The head of the queue is removed and run at once; for both device types that head is
        // READ_DEVICE_INFO.
        currentProtocolMessageQueue = this.buildInitQueue();
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        this.handleWorkflowStep(currentWorkingflow);
    }

    /**
     * Only a disconnect during an upgrade produces a failure report. The code starts as
     * AbnormalDisconnect and becomes UserCancel for a requested disconnect. Bluetooth being off
     * overrides both because it is checked last: a Request disconnect with the adapter off reports
     * BluetoothUnavailable.
     */
    @Override
    public void onDisconnect(DisconnectReason disconnectReason)
    {
        super.onDisconnect(disconnectReason);
        if(LSUpgradeState.Upgrading == upgradeState)
        {
            // Clearing the updater and flags first lets a new update start after reconnecting.
            firmwareUpdater = null;
            upgradeState = LSUpgradeState.Unknown;
            this.isFirmwareUpdating = false;
            int errorCode = LSErrorCode.AbnormalDisconnect.getCode();
            boolean open = BluetoothController.getInstance().isBluetoothEnabled();
            if(disconnectReason == DisconnectReason.Request)
            {
                errorCode = LSErrorCode.UserCancel.getCode();
            }
            if(!open)
            {
                errorCode = LSErrorCode.BluetoothUnavailable.getCode();
            }
            String msg = "firmware update failed,errorCode=" + errorCode;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Upgrade_Message, null, true));
            this.onFilePushStateChanged(mDeviceAddress, fileMessageKey, LSUpgradeState.UpgradeFailure.getValue(), errorCode);
        }
    }

    @Override
    public void onCancel(int errorCode)
    {
        super.onCancel(errorCode);
    }

    /**
     * Reconnects are allowed for any attempt count.
     */
    @Override
    protected boolean getReconnectPermission(int reconnectCount)
    {
        return true;
    }

    /**
     * Routes app requests by what they carry: a pairing setting, a file setting (start or cancel
     * firmware), a device command setting, or raw command bytes. Only DeviceIdRequest with a
     * String id is accepted as pairing; anything else is logged.
     */
    @Override
    protected void postPushMessage(DeviceContext hmDeviceReq)
    {
        if(hmDeviceReq != null && hmDeviceReq.getPairSetting() != null)
        {
            LSDevicePairSetting setting = hmDeviceReq.getPairSetting();
            LSPairCommand cmd = setting.getPairCmd();
            Object obj = setting.getObj();
            if(cmd == LSPairCommand.DeviceIdRequest && obj != null && obj instanceof String)
            {
                String msg = "#OnPairingMsg.Push=" + obj + "; cmd=" + cmd + "; step=" + currentWorkingflow;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Operating_Msg, null, true));
                // The request is stored in every case, but it is written now only if the workflow
                // is already waiting at REQUEST_DEVICE_ID.
                this.pairRequest = new RegisterMsg((String) obj, 1);
                if(currentWorkingflow == DeviceOperationState.REQUEST_DEVICE_ID)
                {
                    this.handleWorkflowStep(currentWorkingflow);
                }
            }
            else
            {
                String msg = "#OnPairingMsgFailed.Undefined=" + obj + "; cmd=" + cmd + "; step=" + currentWorkingflow;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
            }
        }
        else if(hmDeviceReq.getSyncSetting() != null && hmDeviceReq.getSyncSetting() instanceof ATFileSetting)
        {
            if(hmDeviceReq.getMsgType() == OperationType.CancelFileUpdating)
            {
                this.cancelFirmwareUpdate();
            }
            else
            {
                ATFileSetting fileSetting = (ATFileSetting) hmDeviceReq.getSyncSetting();
                // Stored before starting so that failure reports raised inside startFirmwareUpdate
                // already carry this key.
                fileMessageKey = hmDeviceReq.getMsgKey();
                this.startFirmwareUpdate(fileSetting.getFile());
            }

        }
        else if(hmDeviceReq.getSyncSetting() != null && hmDeviceReq.getSyncSetting() instanceof IDeviceCmdSetting)
        {
            this.handleCustomSetting((IDeviceCmdSetting) hmDeviceReq.getSyncSetting(), hmDeviceReq.getMsgKey());
        }
        else if (hmDeviceReq.getData() != null) {
            // The message key travels as the packet tag, so postCharacteristicWrite reports
            // success once the last frame is written.
            this.writeCommandPacketWithTag(hmDeviceReq.getCmd(), hmDeviceReq.getData(),
                    GattUuids.CHARACTERISTIC_UUID_A6_WRITE,hmDeviceReq.getMsgKey());
        }
        else
        {
            String msg = "#OnPairingMsgFailed.Undefined=" + hmDeviceReq;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
        }
    }

    @Override
    protected void postGattOperationTimeout(GattOperationType gattOperation, GattOperation action)
    {
    }

    @Override
    protected void postHandleMessage(Message msg)
    {
    }

    /**
     * Advances the workflow on GATT completion events. Every branch depends on currentWorkingflow,
     * so a completion that arrives at another step only continues the GATT queue or does nothing.
     */
    @Override
    protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid)
    {
        if(GattOperationType.ReadDone == operation)
        {
            if(DeviceOperationState.READ_DEVICE_INFO == currentWorkingflow)
            {
                // For YM402 or TEX models the serial is taken from the system id and the device
                // info goes to the app. The init queue is then swapped for buildReconnectQueue,
                // which adds WRITE_USER_INFO and, for unregistered devices, REQUEST_DEVICE_ID.
                if (hasRegisterFeature()){
                    this.mDeviceInfo.setDeviceSn( this.mDeviceInfo.getSystemId());
                    this.callbackDeviceData(mDeviceInfo);
                    currentProtocolMessageQueue = this.buildReconnectQueue();
                    currentProtocolMessage = currentProtocolMessageQueue.remove();
                    currentWorkingflow = currentProtocolMessage.getAction();
                    this.handleWorkflowStep(currentWorkingflow);
                }else {
                    this.handleWorkflowStep(this.getNextWorkingflow());
                }
            }
            else
            {
                // Reads outside READ_DEVICE_INFO only let the GATT queue continue.
                this.handleNextBluetoothGattEvent();
            }
        }
        else if(GattOperationType.DisableDone == operation)
        {
            // In both queues DISABLE_CHARACTERISTIC is followed by ENABLE_CHARACTERISTIC, so this
            // starts the enable step.
            this.handleWorkflowStep(this.getNextWorkingflow());
        }
        else if(GattOperationType.EnableDone == operation)
        {
            this.isSetNotifyDone = true;

            // Move past the enable step so the checks below see the step that follows it.
            if(currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC)
            {
                currentWorkingflow = this.getNextWorkingflow();
            }

            // The auth reply needs the device's verify code. If the auth request has not arrived
            // yet, handleDeviceIdReset runs this step when it does.
            if(currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE && authRequest != null)
            {
                this.handleWorkflowStep(currentWorkingflow);
            }
            else if(currentWorkingflow == DeviceOperationState.REQUEST_DEVICE_ID)
            {
                // Asks the app for a device id with an empty setting; the answer comes back
                // through postPushMessage, which then writes it.
                LSDevicePairSetting setting = new LSDevicePairSetting(mDeviceAddress);
                setting.setObj(null);
                setting.setPairCmd(LSPairCommand.DeviceIdRequest);
                this.callbackDeviceData(setting);
            }
            else if(isFirmwareUpdating && this.firmwareUpdater != null)
            {
                // When no workflow case matches and an update is pending, this EnableDone is taken
                // as the DFU characteristics being ready, so the download starts.
                this.firmwareUpdater.startDownload();
            }
        }
    }

    /**
     * Stores values from single characteristic reads, then always continues the GATT queue so that
     * the next queued read is issued.
     */
    @Override
    protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data)
    {
        if(GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid))
        {
            this.parseCharacteristicReadResults(serviceUuid, characteristicUuid, data);
        }
        else if(GattUuids.CHARACTERISTIC_UUID_A6_BATTERY.equals(characteristicUuid))
        {
            if(data != null)
            {
                // Only the first byte is used, read unsigned (0 to 255).
                mDeviceInfo.setBattery(ByteUtils.toUnsignedInt(data[0]));
            }
        }
        else if(GattUuids.CHARACTERISTIC_UUID_A6_FEATURE.equals(characteristicUuid))
        {
            if(data != null)
            {
                // getInt needs at least four bytes and reads them most significant first; bytes 00
                // 00 80 00 give 32768.
                featureFlags = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getInt();
                handleScaleRegistration(featureFlags, data);
            }
        }
        this.handleNextBluetoothGattEvent();
    }

    /**
     * Handles write completions. DFU writes belong to firmwareUpdater and return before the
     * workflow logic. Other writes report tagged results and decide when the next step runs.
     */
    @Override
    protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet)
    {
        if(serviceUuid != null && serviceUuid.equals(GattUuids.DEVICE_DFU_SERVICE_UUID))
        {
            if(this.firmwareUpdater != null)
            {
                this.firmwareUpdater.getGattCallback().onCharacteristicWrite(serviceUuid, characteristicUuid, data, packet);
            }
            return;
        }

        // Only the last frame of a tagged write reports success, so a command split into several
        // frames produces one result.
        if(packet.isLastFrame() && packet.hasMsgKey())
        {
            this.onSettingPushResults(mDeviceAddress, packet.getMsgKey(), true, LSErrorCode.Success);
        }

        // After the auth reply is fully written the workflow moves on. Time and user-info steps
        // are scheduled after 500 ms as a CurrentStepRetryTask. The init reply runs at once only
        // if RequestInit has already come; otherwise handleInitRequest runs it. This branch
        // returns without continuing the GATT queue.
        if(packet.getCmd() == LSScaleCmd.ResponseAuth.getValue() && packet.isLastFrame())
        {
            currentWorkingflow = this.getNextWorkingflow();
            if(currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME
                    || currentWorkingflow == DeviceOperationState.WRITE_USER_INFO)
            {
                this.mWorkerHandler.postDelayed(new CurrentStepRetryTask(this),
                        500l);
            }
            else if(currentWorkingflow == DeviceOperationState.WRITE_INIT_RESPONSE && initRequest != null)
            {
                this.handleWorkflowStep(currentWorkingflow);
            }
            return;
        }
        else if (packet.getCmd() == LSScaleCmd.ResponseInit.getValue()
                || packet.getCmd() == LSScaleCmd.MeasureData.getValue()
                || packet.getCmd() == LSScaleCmd.MeasureDataBpm.getValue()
                || packet.getCmd() == LSScaleCmd.PushScaleTime.getValue()
                || packet.getCmd() == LSScaleCmd.SyncingData.getValue()) {
            // For these commands the last frame schedules a WorkflowRunnable after 500 ms; earlier
            // frames continue the GATT queue so the remaining frames go out.
            if (packet.isLastFrame()){
                this.mWorkerHandler.postDelayed(new WorkflowRunnable(this),
                        500l);
            }else {
                this.handleNextBluetoothGattEvent();
            }
            return;
        }
        this.handleNextBluetoothGattEvent();

    }

    /**
     * Reassembles notifications. Ack frames skip buffering, and data frames are stored by number
     * and combined when the frame numbered count minus one arrives. For a 3-frame message, frame 0
     * sets expectedPacketCount to 3 and opens a new buffer, and frame 2 (2 + 1 == 3) triggers
     * combine.
     */
    @Override
    protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data)
    {
        if(serviceUuid != null && serviceUuid.equals(GattUuids.DEVICE_DFU_SERVICE_UUID) )
        {
            if(this.firmwareUpdater != null)
            {
                this.firmwareUpdater.getGattCallback().onCharacteristicChanged(serviceUuid, characteristicUuid, data);
            }
            return;
        }

        ScalePacket packet = new ScalePacket(data);
        if(packet.isAckPacket())
        {
            handleIncomingPacket(packet);
        }
        else
        {
            // Frame 0 always starts a new buffer, which discards any unfinished message.
            if(packet.getFrameNum() == 0)
            {
                expectedPacketCount = packet.getFrameCount();
                packetBuffer = new ConcurrentSkipListMap<Integer, ScalePacket>();
            }

            // A repeated frame number replaces the earlier frame in the map.
            packetBuffer.put(packet.getFrameNum(), packet);
            if(packet.getFrameNum() + 1 == expectedPacketCount)
            {
                handleIncomingPacket(ScalePacket.combine(packetBuffer, encryptKey));
            }
        }
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status)
    {
    }

    /**
     * Allows printing for any characteristic and any length.
     */
    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value)
    {
        return true;
    }

    @Override
    protected String getWriteCharacteristicStatus()
    {
        return null;
    }

    @Override
    protected void syncNextFile(String timeString)
    {
    }

    /**
     * 创建初始队列
     */
    private Queue<ProtoMessage> buildInitQueue()
    {
        // A6 and GG scales get READ_DEVICE_INFO, DISABLE, ENABLE, AUTH, INIT, UTC,
        // START_MEASURE_DATA and WAITING_FOR_DISCONNECT. Other devices get the same order without
        // the init reply. WRITE_UTC_TIME stays in the A6 order, but handleWorkflowStep passes over
        // it for A6 and GG.
        Queue<ProtoMessage> queue = new LinkedList<ProtoMessage>();

        ProtoMessage step01 = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
        ProtoMessage step02 = new ProtoMessage(DeviceOperationState.DISABLE_CHARACTERISTIC);
        ProtoMessage step03 = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);

        ProtoMessage step04 = new ProtoMessage(DeviceOperationState.WRITE_AUTH_RESPONSE);
        ProtoMessage step05 = new ProtoMessage(DeviceOperationState.WRITE_INIT_RESPONSE);
        ProtoMessage step06 = new ProtoMessage(DeviceOperationState.WRITE_USER_INFO);
        ProtoMessage step07 = new ProtoMessage(DeviceOperationState.WRITE_UTC_TIME);

        ProtoMessage step08 = new ProtoMessage(DeviceOperationState.START_MEASURE_DATA);
        ProtoMessage step09 = new ProtoMessage(DeviceOperationState.WAITING_FOR_DISCONNECT);
        if(this.isA6Scale())
        {
            queue.add(step01);
            queue.add(step02);
            queue.add(step03);
            queue.add(step04);
            queue.add(step05);
            queue.add(step07);
            queue.add(step08);
            queue.add(step09);
        }
        else
        {
            queue.add(step01);
            queue.add(step02);
            queue.add(step03);
            queue.add(step04);
            queue.add(step07);
            queue.add(step08);
            queue.add(step09);
        }

        return queue;
    }

    /**
     * 创建跳过读取设备信息的队列
     */
    private Queue<ProtoMessage> buildReconnectQueue()
    {
        // Order is DISABLE and ENABLE, then REQUEST_DEVICE_ID only while isDeviceRegistered is
        // false, then AUTH, INIT, USER_INFO, UTC, START_MEASURE_DATA and WAITING_FOR_DISCONNECT.
        // The registration state comes from handleScaleRegistration reading the feature flags.
        Queue<ProtoMessage> queue = new LinkedList<ProtoMessage>();

        ProtoMessage step02 = new ProtoMessage(DeviceOperationState.DISABLE_CHARACTERISTIC);
        ProtoMessage step03 = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);

        ProtoMessage step04 = new ProtoMessage(DeviceOperationState.REQUEST_DEVICE_ID);
        ProtoMessage step05 = new ProtoMessage(DeviceOperationState.WRITE_AUTH_RESPONSE);
        ProtoMessage step06 = new ProtoMessage(DeviceOperationState.WRITE_INIT_RESPONSE);
        ProtoMessage step07 = new ProtoMessage(DeviceOperationState.WRITE_UTC_TIME);
        ProtoMessage step08 = new ProtoMessage(DeviceOperationState.START_MEASURE_DATA);
        ProtoMessage step09 = new ProtoMessage(DeviceOperationState.WAITING_FOR_DISCONNECT);

        queue.add(step02);
        queue.add(step03);
        if(!this.isDeviceRegistered())
        {
            queue.add(step04);
        }
        queue.add(step05);
        queue.add(step06);
        queue.add(step07);
        queue.add(step08);
        queue.add((step09));

        return queue;
    }

    /**
     * 处理工作流程
     */
    void handleWorkflowStep(DeviceOperationState action)
    {
        // Runs one step by issuing its GATT action, and the reply or completion callback decides
        // the next step. Steps that do not apply call getNextWorkingflow and recurse, so one call
        // can pass several steps. A null action is logged and ignored.
        if(action == null)
        {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", LogType.Warning_Message, null, true));
            return;
        }

        if(action == DeviceOperationState.READ_DEVICE_INFO)
        {
            List<String> characteristics = new ArrayList<String>();
            // 2A24 to 2A29 are the standard Device Information characteristics; the two A6
            // characteristics are read through the same call, and all results arrive in
            // postCharacteristicRead.
            characteristics.add("2A24");//model
            characteristics.add("2A25");
            characteristics.add("2A26");
            characteristics.add("2A27");
            characteristics.add("2A28");
            characteristics.add("2A29");

            characteristics.add("A640");
            characteristics.add("A641");
            this.readCharacteristic(characteristics);
        }
        else if(action == DeviceOperationState.ENABLE_CHARACTERISTIC)
        {
            List<UUID> characteristics = IBGattUtils.findServiceCharacteristics(deviceLogogram, mDeviceGattService.getGattServices());
            this.enableCharacteristic(characteristics, mDeviceGattService.getGattServices());
        }
        else if(action == DeviceOperationState.DISABLE_CHARACTERISTIC)
        {
            List<UUID> characteristics = IBGattUtils.findServiceCharacteristics(deviceLogogram, mDeviceGattService.getGattServices());
            this.disableCharacteristic(characteristics, mDeviceGattService.getGattServices());
        }
        else if(action == DeviceOperationState.REQUEST_DEVICE_ID)
        {
            // Registered devices skip the request. Unregistered ones need pairRequest here; this
            // step is only run after postPushMessage has set it.
            if(isDeviceRegistered())
            {
                this.handleWorkflowStep(getNextWorkingflow());
            }
            else
            {
                this.writeCommandPacket(pairRequest.getCmd(), pairRequest.encode(encryptKey), GattUuids.CHARACTERISTIC_UUID_A6_WRITE);
            }
        }
        else if(action == DeviceOperationState.WRITE_AUTH_RESPONSE)
        {
            // The reply echoes the device's verify code, so authRequest must be set; every caller
            // either checks it or has just set it.
            final LoginMsg msg = new LoginMsg(0, authRequest.getVerifyCode(), true);

            this.writeCommandPacket(msg.getCmd(), msg.encode(encryptKey), GattUuids.CHARACTERISTIC_UUID_A6_WRITE);
        }
        else if(action == DeviceOperationState.WRITE_INIT_RESPONSE)
        {
            // The reply carries no data from initRequest.
            final InitMsg msg = new InitMsg();

            this.writeCommandPacket(msg.getCmd(), msg.encode(encryptKey), GattUuids.CHARACTERISTIC_UUID_A6_WRITE);
        }
        else if(action == DeviceOperationState.START_MEASURE_DATA)
        {
            SyncMsg sync = null;
            // A6 and GG sync with the auth user number. Other devices use the device user number
            // instead when the app does not sync all data and that number is above 0. With auth
            // user 2, device user 1 and syncAll false, 1 is sent; with syncAll true, 2 is sent.
            if(isA6Scale())
            {
                sync = new SyncMsg(LSScaleCmd.SyncingData.getValue(), authRequest.getUserNumber(), true);
            }
            else
            {
                int userNumber = authRequest.getUserNumber();
                if(!mDeviceInfo.isSyncAllData() && mDeviceInfo.getDeviceUserNumber() > 0)
                {
                    userNumber = mDeviceInfo.getDeviceUserNumber();
                }
                String msg = "#SyncData.User=" + userNumber + "; All=" + mDeviceInfo.isSyncAllData() + "; DevUser=" + authRequest.getUserNumber();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.App_Message, null, true));
                sync = new SyncMsg(LSScaleCmd.SyncingDataBpm.getValue(), userNumber, true);
            }
            this.writeCommandPacket(sync.getCmd(), sync.encode(encryptKey), GattUuids.CHARACTERISTIC_UUID_A6_WRITE);
        }
        else if(action == DeviceOperationState.WRITE_USER_INFO)
        {
            // Null means there is no user info or the service is not SERVICE_UUID_SCALE_A6, and
            // the step is then passed over.
            WSUserInfoSetting userInfoSetting = buildUserInfoSetting();
            if(userInfoSetting != null)
            {
                String msgLog = "#OnUserInfo.Update=" + userInfoSetting.toString();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, msgLog, LogType.Pairing_Msg, null, true));
                this.writeCommandPacket(userInfoSetting.getCmd(), userInfoSetting.encodeCmdBytes(), GattUuids.CHARACTERISTIC_UUID_A6_WRITE);
            }
            else
            {
                this.handleWorkflowStep(getNextWorkingflow());
            }
        }
        else if(action == DeviceOperationState.WRITE_UTC_TIME)
        {
            // A6 and GG devices get no time setting here; the step is passed over.
            if(isA6Scale())
            {
                this.handleWorkflowStep(getNextWorkingflow());
            }
            else
            {
                BPTimeSetting timeSetting = new BPTimeSetting();
                timeSetting.setEncryptKey(encryptKey);
                this.writeCommandPacket(timeSetting.getCmd(), timeSetting.encodeCmdBytes(), GattUuids.CHARACTERISTIC_UUID_A6_WRITE);
            }
        }
        else if(action == DeviceOperationState.WAITING_FOR_DISCONNECT)
        {
        }
        else
        {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,undefined=" + action, LogType.Warning_Message, null, true));
        }

    }

    /**
     * Queues one command as a write without response to the connected service and kicks the GATT
     * queue. Null or empty data is logged and dropped. No tag is passed, so no push result is
     * reported for it.
     */
    @SuppressLint("InlinedApi")
    private synchronized void writeCommandPacket(int cmdType, byte[] datas, UUID characteristicUUID)
    {
        if(datas == null || datas.length == 0)
        {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "#OnCommandWrite.Failed = No Data!", LogType.Warning_Message, null, true));
            return;
        }

        this.addRsponsePacket(datas, mDeviceGattService.getServiceUuid(), characteristicUUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, cmdType, null);

        this.handleNextBluetoothGattEvent();
    }

    private void notifyConnectState(LSConnectState connectState)
    {
        // Only these four states are forwarded; any other LSConnectState is ignored.
        if(LSConnectState.ConnectSuccess == connectState || LSConnectState.Disconnect == connectState || LSConnectState.ConnectFailure == connectState || LSConnectState.Connecting == connectState)
        {
            this.callbackConnectState(ConnectState.fromValue(connectState.getStatus()));
        }
    }

    /**
     * Registration status 1 means registered; missing device info counts as unregistered.
     */
    private boolean isDeviceRegistered()
    {
        if(mDeviceInfo != null)
        {
            return mDeviceInfo.getRegisterStatus() == 1;
        }
        return false;
    }

    /**
     * Returns a setting only for the SERVICE_UUID_SCALE_A6 service (not GG) and only when user
     * info is present; otherwise it returns null.
     */
    private WSUserInfoSetting buildUserInfoSetting()
    {
        if(mDeviceInfo != null && mDeviceInfo.getUserInfo() != null)
        {
            ATUserInfo userInfo = mDeviceInfo.getUserInfo();

            if(mDeviceGattService.getServiceUuid() != null && mDeviceGattService.getServiceUuid().equals(GattUuids.SERVICE_UUID_SCALE_A6))
            {
                WSUserInfoSetting setting = new WSUserInfoSetting();
                setting.setAge(userInfo.getAge());
                setting.setAthlete(userInfo.isAthlete());
                setting.setAthleteLevel(userInfo.getAthleteActivityLevel());
                setting.setHeight(userInfo.getHeight());
                setting.setWeight(userInfo.getWeight());
                setting.setGender(userInfo.getUserGender());

                return setting;
            }
        }
        return null;
    }

    /**
     * 判断是否为A6或GG秤服务
     */
    private boolean isA6Scale()
    {
        UUID serviceUUID = mDeviceGattService.getServiceUuid();

        // A missing service UUID counts as not A6.
        if(serviceUUID == null)
        {
            return false;
        }

        return (serviceUUID.equals(GattUuids.SERVICE_UUID_SCALE_A6)
                || serviceUUID.equals(GattUuids.SERVICE_UUID_SCALE_GG));
    }

    /**
     * Handles the device's auth request: the new device id is xorHex of the verify code in hex and
     * the MAC address string. The auth step runs now only if the workflow is already there;
     * otherwise EnableDone or handleDeviceIdRegister runs it when that step is reached.
     */
    private void handleDeviceIdReset(LoginMsg packet)
    {
        String updatedDeviceId = ScalePacket.xorHex(ByteUtils.toHexString(packet.getVerifyCode()), mDeviceAddress);
        String msg = "#OnDeviceId.Reset=" + mDeviceInfo.getDeviceId() + "; toNew=" + updatedDeviceId + "; device=" + mDeviceAddress;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
        mDeviceInfo.setDeviceId(updatedDeviceId);

        if(currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE)
        {
            this.handleWorkflowStep(currentWorkingflow);
        }
    }

    private void handleDeviceIdRegister(RegisterMsg packet)
    {
        // Only result 1 adopts the pushed id. Any other result keeps the old id but still lets the
        // workflow move on.
        if(packet.getResults() == 1)
        {
            String msg = "#OnDeviceId.Register=" + pairRequest.getDeviceId() + "(" + packet.getResults() + ")";

            this.printLogMessage(this.getGeneralLogInfo(mDeviceInfo.getMacAddress(), msg, LogType.Warning_Message, null, true));

            mDeviceInfo.setDeviceId(pairRequest.getDeviceId());
        }

        // The current step is moved on here. The auth step runs at once if the auth request has
        // already arrived; otherwise handleDeviceIdReset runs it.
        if(currentWorkingflow == DeviceOperationState.REQUEST_DEVICE_ID)
        {
            currentWorkingflow = this.getNextWorkingflow();
            if(currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE && authRequest != null)
            {
                this.handleWorkflowStep(currentWorkingflow);
            }
        }
    }

    /**
     * Setting replies advance the workflow only from the user-info or time step; at other steps
     * they are only logged. %04X prints the pushed command as four hex digits.
     */
    private void handleSettingResponse(SettingMsg packet)
    {
        String msg = "#OnSettingResp.State=" + packet.getState() + "; cmd=" + String.format("%04X", packet.getPushCmd().getValue());
        printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Callback_Msg, null, true));
        if(currentWorkingflow == DeviceOperationState.WRITE_USER_INFO || currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME)
        {
            this.handleWorkflowStep(this.getNextWorkingflow());
        }
    }

    /**
     * Stores the init request. If the workflow has not reached WRITE_INIT_RESPONSE yet,
     * postCharacteristicWrite runs that step after the auth reply is written.
     */
    private void handleInitRequest(InitMsg packet)
    {
        this.initRequest = packet;
        String msgLog = "#OnInitRequest" + packet.toString() + "; step=" + currentWorkingflow;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, msgLog, LogType.Warning_Message, null, true));
        if(currentWorkingflow == DeviceOperationState.WRITE_INIT_RESPONSE)
        {
            this.handleWorkflowStep(currentWorkingflow);
        }
    }

    /**
     * Acknowledges and dispatches one complete packet. Acks are ignored. Every other packet is
     * acked on the ack characteristic before decoding, even one that carries no message. The casts
     * rely on the decoder returning the message class that matches each command.
     */
    private void handleIncomingPacket(ScalePacket incomingPacket)
    {
        if(incomingPacket.isAckPacket())
        {
            return;
        }

        this.writeCommandPacket(0, ScalePacket.ackBytes(true), GattUuids.CHARACTERISTIC_UUID_A6_WRITE_ACK);

        if(incomingPacket.getDataMsg() == null)
        {
            return;
        }

        this.pendingPacket = incomingPacket.getDataMsg();
        if(this.pendingPacket == null)
        {
            String msg = "#OnPacketException.Undefined=" + incomingPacket.toString();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
            return;
        }
        else if(pendingPacket.getCmd() == LSScaleCmd.RequestAuth.getValue())
        {
            authRequest = (LoginMsg) pendingPacket;
            handleDeviceIdReset(authRequest);
        }
        else if(pendingPacket.getCmd() == LSScaleCmd.ResponseDeviceID.getValue())
        {
            handleDeviceIdRegister((RegisterMsg) pendingPacket);
        }
        else if(pendingPacket.getCmd() == LSScaleCmd.ResponseSetting.getValue() || pendingPacket.getCmd() == LSScaleCmd.ResponseSettingBpm.getValue())
        {
            handleSettingResponse((SettingMsg) pendingPacket);
        }
        else if(pendingPacket.getCmd() == LSScaleCmd.MeasureDataBpm.getValue()
                || pendingPacket.getCmd() == LSScaleCmd.StartMeasuringResp.getValue())
        {
            SyncMsg syncMsg = (SyncMsg) pendingPacket;
            LSBloodPressure bp = syncMsg.getBloodPressure();
            // On StartMeasuringResp a response code of 1 is reported as BPMErrorInfo; every other
            // case is passed on as a reading.
            if(bp.getRespCode() == 1 && pendingPacket.getCmd() == LSScaleCmd.StartMeasuringResp.getValue())
            {
                BPMErrorInfo info = new BPMErrorInfo(bp.getSrcData());
                info.setErrorCode(bp.getRespCode());
                info.setBroadcastId(mDeviceInfo.getBroadcastID());
                this.callbackDeviceData(info);
            }
            else
            {
                syncMsg.getBloodPressure().setBroadcastId(mDeviceInfo.getBroadcastID());
                this.callbackDeviceData(syncMsg.getBloodPressure());
            }
        }
        else if(pendingPacket.getCmd() == LSScaleCmd.MeasureData.getValue())
        {
            SyncMsg syncMsg = (SyncMsg) pendingPacket;
            syncMsg.getWeight().setBroadcastId(mDeviceInfo.getBroadcastID());
            this.callbackDeviceData(syncMsg.getWeight());
        }
        else if(pendingPacket.getCmd() == LSScaleCmd.HeartbeatData.getValue())
        {
            SyncMsg syncMsg = (SyncMsg) pendingPacket;
            syncMsg.getHeartbeat().setBroadcastId(mDeviceInfo.getBroadcastID());
            this.callbackDeviceData(syncMsg.getHeartbeat());
        }
        else if(pendingPacket.getCmd() == LSScaleCmd.ErrorStatus.getValue()
                || pendingPacket.getCmd() == LSScaleCmd.MeasurementStatus.getValue())
        {
            DeviceDataMsg deviceDataMsg = (DeviceDataMsg) pendingPacket;
            // The broadcast id is set only when data is present.
            if(deviceDataMsg.getData() != null)
            {
                deviceDataMsg.getData().setBroadcastId(mDeviceInfo.getBroadcastID());
            }
            this.callbackDeviceData(deviceDataMsg.getData());
        }
        else if(pendingPacket.getCmd() == LSScaleCmd.RequestInit.getValue())
        {
            this.handleInitRequest((InitMsg) pendingPacket);
        }
        else if(pendingPacket.getCmd() == LSScaleCmd.BloodOxygenData.getValue())
        {
            SyncMsg syncMsg = (SyncMsg) pendingPacket;
            syncMsg.getBloodOxygen().setBroadcastId(mDeviceInfo.getBroadcastID());
            this.callbackDeviceData(syncMsg.getBloodOxygen());
        }
        else if(pendingPacket.getCmd() == LSScaleCmd.PlethysmogramData.getValue())
        {
            SyncMsg syncMsg = (SyncMsg) pendingPacket;
            syncMsg.getPulseWave().setBroadcastId(mDeviceInfo.getBroadcastID());
            this.callbackDeviceData(syncMsg.getPulseWave());
        }
        else if(pendingPacket.getCmd() == LSScaleCmd.TemperatureData.getValue())
        {
            SyncMsg syncMsg = (SyncMsg) pendingPacket;
            syncMsg.getTemperature().setBroadcastId(mDeviceInfo.getBroadcastID());
            this.callbackDeviceData(syncMsg.getTemperature());
        }
    }

    /**
     * Queues a write from the DFU task on the DFU service. Any write type other than no-response
     * becomes a default write with response. Command type is 0 and there is no tag, so no push
     * result is reported.
     */
    public void onDfuResponse(byte[] value, UUID characteristic, int writeType)
    {
        int _writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType)
        {
            _writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }

        this.addResponseBytes(value, GattUuids.DEVICE_DFU_SERVICE_UUID, characteristic, _writeType, 0,null);

        this.handleNextBluetoothGattEvent();
    }

    /**
     * Success and failure both end the update: the flags are reset and the updater is dropped, so
     * a new update can start. Other states are only forwarded. Every state reaches the app with
     * fileMessageKey.
     */
    public void setUpgradeState(LSUpgradeState state, int errorCode)
    {
        if(LSUpgradeState.UpgradeSuccess == state)
        {
            isFirmwareUpdating = false;
            upgradeState = LSUpgradeState.Unknown;
            this.firmwareUpdater = null;
            this.onFilePushStateChanged(mDeviceAddress, fileMessageKey, state.getValue(), errorCode);
        }
        else
        {
            if(LSUpgradeState.UpgradeFailure == state)
            {
                isFirmwareUpdating = false;
                upgradeState = LSUpgradeState.Unknown;

                this.firmwareUpdater = null;
            }
            this.onFilePushStateChanged(mDeviceAddress, fileMessageKey, state.getValue(), errorCode);
        }
    }

    /**
     * Forwards progress unchanged, with fileMessageKey.
     */
    public void reportUpgradeProgress(int progress)
    {
        this.onFilePushProgressChanged(mDeviceAddress, fileMessageKey, progress);
    }

    /**
     * Only one update may run; a second request is logged and ignored. isFirmwareUpdating is set
     * before the task is built, so the check below sees whether the task constructor reported
     * failure through setUpgradeState. Without characteristics for the 1530 tag, the update fails
     * as DeviceUnsupported.
     */
    private void startFirmwareUpdate(File file)
    {
        if(this.firmwareUpdater != null)
        {
            String msg = "Unable to send firmware update request again,mac=" + mDeviceAddress;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
            return;
        }
        isFirmwareUpdating = true;

        List<UUID> characteristics = IBGattUtils.findServiceCharacteristics("1530", mDeviceGattService.getGattServices());
        if(characteristics != null && characteristics.size() > 0)
        {
            upgradeState = LSUpgradeState.Upgrading;

            DfuUpgradeTask task = new DfuUpgradeTask(this, mDeviceAddress, file);
            // A file the parser refuses has already reported the failure and cleared the updater:
            // nothing is switched on for it, so no late EnableDone starts the next update twice.
            this.firmwareUpdater = isFirmwareUpdating ? task : null;
            if(this.firmwareUpdater != null)
            {
                // Enabling the DFU characteristics ends in an EnableDone, where the download is
                // started.
                this.enableCharacteristic(characteristics, mDeviceGattService.getGattServices());
            }
        }
        else
        {
            isFirmwareUpdating = false;
            this.setUpgradeState(LSUpgradeState.UpgradeFailure, LSErrorCode.DeviceUnsupported.getCode());
        }

    }

    /**
     * Does nothing when no update runs; otherwise it cancels and reports failure with UserCancel.
     */
    private void cancelFirmwareUpdate()
    {
        if(this.firmwareUpdater != null)
        {
            this.firmwareUpdater.cancelDownload();
            this.setUpgradeState(LSUpgradeState.UpgradeFailure, LSErrorCode.UserCancel.getCode());
        }
    }
    /**
     * Works like writeCommandPacket, but the tag goes with the packet, so postCharacteristicWrite
     * reports the push result under it when the last frame is written.
     */
    @SuppressLint("InlinedApi")
    private synchronized void writeCommandPacketWithTag(int cmdType, byte[] datas,UUID characteristicUUID,String tag)
    {
        if(datas == null || datas.length == 0)
        {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "#OnCommandWrite.Failed = No Data!", LogType.Warning_Message, null, true));
            return;
        }

        this.addRsponsePacket(datas, mDeviceGattService.getServiceUuid(), characteristicUUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, cmdType,tag);

        this.handleNextBluetoothGattEvent();
    }

    /**
     * Bit 15 (mask 32768) of the flags decides registration, and a clear bit makes isRegister
     * true. Flags 0x8000 give isRegister false and status 1. Flags 0 give isRegister true, status
     * 0, and an LSScaleState with reset sent to the app.
     */
    private void handleScaleRegistration(int flags, byte[] values){

        boolean isRegister = ((flags & 32768) >> 15)==0;
        String msg = "#ScaleRegistered.State=" + isRegister + "; Model=" + mDeviceInfo.getModelNumber();
        printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));

        // The state is logged before this check, so a missing model still leaves a log line.
        if (mDeviceInfo.getModelNumber() == null){
            return;
        }
        // GBS-2012-B models only report the reset state, and only on an A6 or GG service; their
        // registration status is never changed.
        if (mDeviceInfo.getModelNumber().toUpperCase().startsWith("GBS-2012-B")){

            if (this.isA6Scale() && isRegister){
                LSScaleState registerState = new LSScaleState(values);
                registerState.setReset(true);
                registerState.setBroadcastId(this.mDeviceInfo.getBroadcastID());
                this.callbackDeviceData(registerState);
            }
            return;
        }

        // For YM402 and TEX models the status feeds isDeviceRegistered, which decides whether
        // buildReconnectQueue includes REQUEST_DEVICE_ID.
        if (this.hasRegisterFeature()){
            this.mDeviceInfo.setRegisterStatus(isRegister ? 0 : 1);

            if (isRegister){
                LSScaleState registerState = new LSScaleState(values);
                registerState.setReset(true);
                registerState.setBroadcastId(this.mDeviceInfo.getBroadcastID());
                this.callbackDeviceData(registerState);
            }
        }


    }

    /**
     * Matches YM402 or TEX anywhere in the model number, ignoring case; no model means no feature.
     */
    private boolean hasRegisterFeature(){

        if ( mDeviceInfo != null &&  mDeviceInfo.getModelNumber() != null){

            String model =  mDeviceInfo.getModelNumber().toUpperCase();

            return model.contains("YM402") || model.contains("TEX");
        }

        return false;
    }

}
