/*
 * Runs a BLE device connection whose one accepted push command is a firmware upgrade, which it
 * hands to an OtaWorker. On connect it resets all per-connection upgrade state, registers its
 * handler, and walks a queued workflow of reading info, enabling notifications and then waiting.
 * Push messages are routed by command: 0xFFFF checks the file and starts the worker, 0xFFFE
 * aborts, and any other command is rejected. While upgrading, DFU-service writes, notifications
 * and MTU changes are forwarded to the worker's GATT handler. The worker reports back through the
 * state and progress callbacks and sends packets through the DFU send methods.
 */
package com.calrovia.plugin.ble.device.proto.ota2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.device.logic.PushManager;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.logic.push.DeviceSyncState;
import com.calrovia.plugin.ble.device.logic.push.GattClientRegistry;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.ecg.OtaWorker;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.OtaFileManager;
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
import com.calrovia.plugin.ble.link.BluetoothController;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * OTA升级类
 */
@SuppressLint({"DefaultLocale", "InlinedApi"})
public class FirmwareUpgradeDevice extends BaseDeviceProtocol implements OtaWorker.Host {
    // Usable bytes per write, starting at 20; outside an upgrade an MTU change sets it to the MTU
    // minus the 3-byte ATT header.
    private int mtuPayloadSize = 20;
    private File upgradeFile;
    // Worker that runs the transfer; it is non-null only between a successful start and a final
    // state, abort or reconnect.
    private OtaWorker upgradeHandler;
    // Upgrading marks an active transfer; the other methods here only ever reset it to Unknown.
    private LSUpgradeState upgradeState;
    // Message key of the current upgrade request; every state and progress callback for the
    // upgrade is reported under this key.
    private String pushKey;

    /**
     * 构造器
     *
     * @param deviceAddress connect address
     */
    public FirmwareUpgradeDevice(String deviceAddress) {
        super(deviceAddress);
    }

    @Override
    protected boolean checkFileDataPrintPermission(final UUID characteristicUuid, int length, byte[] value) {
        // Only an active worker may suppress logging of file data; in every other case printing is
        // allowed.
        if (upgradeState == LSUpgradeState.Upgrading && upgradeHandler != null)
            return upgradeHandler.checkPrintPermission(characteristicUuid, length, value);
        return true;
    }

    @Override
    protected String getCurrentStatus() {
        return null;
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    @Override
    protected void syncNextFile(String address) {

    }

    @Override
    protected boolean getReconnectPermission(int reconnectCount) {
        return super.checkReconnectPermission(reconnectCount, 5, 3);
    }

    // Public hook that lets the plugin advance the pending GATT operation queue from outside.
    public void notifyNextTask() {
        this.printLogMessage(this.getGeneralLogInfo(this.mDeviceAddress, "notify next task from plugin.", LogType.Warning_Message, null, true));
        handleNextBluetoothGattEvent();
    }

    @Override
    public void init(Context context, Handler messageHandler, GattStateCallback callback) {
        super.init(context, messageHandler, callback);
    }

    @Override
    public void onConnected(GattConnectionWorker worker, GattService service, int connectStatus) {
        super.onConnected(worker, service, connectStatus);
        // The cast assumes the worker was connected with an LSDeviceInfo as its connect
        // parameters.
        mDeviceInfo = (LSDeviceInfo) worker.getConnectParams();
        // Sync state left over from an earlier connection to this address is cleared before the
        // new handler is registered, so stale state is not carried forward.
        DeviceSyncState clientState = GattClientRegistry.getInstance().find(mDeviceAddress);
        if (clientState != null)
            clientState.clear(mDeviceAddress);
        GattClientRegistry.getInstance().register(mDeviceAddress, mWorkerHandler);
        // Upgrade fields are reset here so a new connection never reuses a worker, file or key
        // from a previous link.
        pushKey = null;
        upgradeFile = null;
        currentCmdVersion = null;
        this.isSetNotifyDone = false;
        upgradeHandler = null;
        upgradeState = LSUpgradeState.Unknown;
        notifyConnectState(LSConnectState.ConnectSuccess);
        currentProtocolMessageQueue = buildWorkflowQueue();
        // The queue built just above holds three entries, so removing the first cannot fail; it
        // yields READ_DEVICE_INFO.
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        runWorkflowStep(currentWorkingflow);
    }

    @Override
    public void onDisconnect(DisconnectReason stateReason) {
        super.onDisconnect(stateReason);
        // 取消该异常的数据同步
        PushManager.getInstance().cancelPendingMessages(mDeviceAddress);
        // Failure is reported only if a transfer was active. The default code is
        // AbnormalDisconnect, a requested disconnect becomes UserCancel, and Bluetooth being off
        // overrides both. For example, a requested disconnect with Bluetooth off reports
        // BluetoothUnavailable.
        if (LSUpgradeState.Upgrading == upgradeState) {
            upgradeState = LSUpgradeState.Unknown;
            int errorCode = LSErrorCode.AbnormalDisconnect.getCode();
            boolean bluetoothEnabled = BluetoothController.getInstance().isEnabled();
            if (stateReason == DisconnectReason.Request)
                errorCode = LSErrorCode.UserCancel.getCode();
            if (!bluetoothEnabled) {
                errorCode = LSErrorCode.BluetoothUnavailable.getCode();
            }
            String errorMsg = "file update failed,errorCode=" + errorCode;
            this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, errorMsg, LogType.Upgrade_Message, null, true));
            onFilePushStateChanged(mDeviceAddress, this.pushKey, LSUpgradeState.UpgradeFailure.getValue(), errorCode);
        }
    }

    @Override
    public void onCancel(int stateReason) {
        super.onCancel(stateReason);
        PushManager.getInstance().cancelPendingMessages(this.mDeviceAddress);
    }

    @Override
    protected void postPushMessage(DeviceContext context) {
        // Every push is refused with DeviceNotConnected unless the connection has fully succeeded.
        if (LSConnectState.ConnectSuccess != this.getDeviceConnectState()) {
            onSettingPushResults(this.mDeviceAddress, context.getMsgKey(), false, LSErrorCode.DeviceNotConnected);
            return;
        }
        // Abort is checked before the upgrading guard so it can still reach an upgrade that is in
        // progress.
        if (context.getCmd() == 0xFFFE) {
            abortUpgrade(context.getMsgKey());
            return;
        }
        // During a transfer a repeated upgrade request is dropped without any callback, while
        // every other command gets FileUpdating.
        if (upgradeState == LSUpgradeState.Upgrading) {
            // 升级中，不允许更新
            String errorMsg = "no permission to push setting=" + context.getCmd() + ", file updating." + this.pushKey;
            this.printLogMessage(this.getGeneralLogInfo(mDeviceAddress, errorMsg, LogType.Warning_Message, null, true));
            // 升级中，重复的升级请求不回调结果
            if (context.getCmd() == 0xFFFF)
                return;
            onSettingPushResults(this.mDeviceAddress, context.getMsgKey(), false, LSErrorCode.FileUpdating);
            return;
        }

        if (context.getCmd() == 0xFFFF) {
            // 固件升级，进行升级文件校验
            this.pushKey = context.getMsgKey();
            startUpgrade(context.getFile(), context.getMsgKey());
        } else {
            onSettingPushResults(this.mDeviceAddress, context.getMsgKey(), false, LSErrorCode.DeviceUnsupported);
        }
    }

    @Override
    protected void postGattOperationTimeout(GattOperationType operation, GattOperation cacheOperation) {
        // A timed-out operation advances the queue so later operations do not stall behind it.
        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid) {
        // handle next state after characteristic action
        if (GattOperationType.DisableDone == operation) {
            // Only a disable completion moves the workflow on directly; enable completion goes
            // through onCharacteristicEnabled, and read completion just advances the GATT queue.
            runWorkflowStep(getNextWorkingflow());
        } else if (GattOperationType.EnableDone == operation) {
            onCharacteristicEnabled(operation, serviceUuid, characteristicUuid);
        } else if (GattOperationType.ReadDone == operation) {
            handleNextBluetoothGattEvent();
        }
    }

    @Override
    protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet) {
        // Writes on other services are ignored. The queue is advanced before the worker is told,
        // so the next packet can go out while the worker handles the acknowledgement.
        if (serviceUuid.equals(GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID)) {
            handleNextBluetoothGattEvent();
            if (upgradeHandler != null)
                upgradeHandler.getGattHandler().onCharacteristicWrite(serviceUuid, characteristicUuid, data, packet);
        }
    }

    @Override
    protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        if (serviceUuid.equals(GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID) && upgradeHandler != null) {
            upgradeHandler.getGattHandler().onCharacteristicChanged(serviceUuid, characteristicUuid, data);
        }
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // During a transfer the worker owns MTU handling and mtuPayloadSize is left unchanged.
        if (LSUpgradeState.Upgrading == upgradeState) {
            if (upgradeHandler != null) {
                upgradeHandler.getGattHandler().onMtuChanged(gatt, mtu, status);
            }
        } else {
            // For example, an MTU of 185 gives 182 payload bytes, and an MTU of 3 or less falls
            // back to 20.
            mtuPayloadSize = mtu - 3;  // MTU = Attribute Op Code(1 byte) + Attribute Handle (2 bytes) +  Value(n bytes).
            mtuPayloadSize = mtuPayloadSize > 0 ? mtuPayloadSize : 20;
            String logInfo = "A5SyncWorkerDel.onMtuChanged:" + mtu + "(" + this.mtuPayloadSize + ")" + "; staus=" + status;
            this.printLogMessage(this.getGeneralLogInfo(this.mDeviceAddress, logInfo, LogType.Warning_Message, null, true));
            // The workflow advances only when it is waiting on an MTU reset; otherwise the change
            // is just logged.
            if (this.currentWorkingflow == DeviceOperationState.RESET_MTU) {
                runWorkflowStep(getNextWorkingflow());
            }
        }
    }

    @Override
    protected void postHandleMessage(Message msg) {
        if (msg != null && msg.obj != null) {
            return;
        }
    }

    /**
     * build gatt operation queue
     *
     * @return workflow queue
     */
    private Queue<ProtoMessage> buildWorkflowQueue() {
        // Order matters: onConnected removes the first entry, and each later step is pulled
        // through getNextWorkingflow.
        Queue<ProtoMessage> queue = new LinkedList<>();
        ProtoMessage readMsg = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
        ProtoMessage enableMsg = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);
        ProtoMessage waitMsg = new ProtoMessage(DeviceOperationState.WAITING_TO_RECEIVE_DATA);
        queue.add(readMsg);
        queue.add(enableMsg);
        queue.add(waitMsg);
        return queue;
    }

    /**
     * handle workflow step
     *
     * @param state workflow state
     */
    private void runWorkflowStep(DeviceOperationState state) {
        // A null step is logged and the workflow stops there, with no retry.
        if (state == null) {
            this.printLogMessage(this.getGeneralLogInfo(this.mDeviceAddress, "failed to handle msg action,is null.", LogType.Warning_Message, null, true));
            return;
        }
        if (state == DeviceOperationState.READ_DEVICE_INFO) {
            // No read is issued for device info; the step just moves straight on to the next one.
            runWorkflowStep(getNextWorkingflow());
        } else if (state == DeviceOperationState.ENABLE_CHARACTERISTIC) {
            List<String> notifyList = new ArrayList<>();
            notifyList.add("A701");
            // Notifications are requested here, and the workflow moves on later when the
            // EnableDone event arrives.
            enableCharacteristic(notifyList, mDeviceGattService.getServices());
        } else if (state == DeviceOperationState.RESET_MTU) {
            runWorkflowStep(getNextWorkingflow());
        } else if (state == DeviceOperationState.WAITING_TO_RECEIVE_DATA) {
            // Final step: nothing further is queued and the device then waits for notifications or
            // pushes.
            this.printLogMessage(this.getGeneralLogInfo(this.mDeviceAddress, "waiting for measurement data update...", LogType.Warning_Message, null, true));
        } else {
            String errorMsg = "failed to handle msg action,undefined=" + state;
            this.printLogMessage(this.getGeneralLogInfo(this.mDeviceAddress, errorMsg, LogType.Warning_Message, null, true));
        }
    }

    /**
     * 检查升级文件
     *
     * @param upgradeFile 固件文件
     * @param cmdVersion  推送的设置key
     */
    public void startUpgrade(File upgradeFile, String cmdVersion) {
        // On a failed check, FileFormatError is reported under the given key and the upgrade state
        // is left as it was.
        boolean checkResult = OtaFileManager.getInstance().checkFile(this.mDeviceAddress, upgradeFile, null);
        if (!checkResult) {
            this.onFilePushStateChanged(this.mDeviceAddress, cmdVersion, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.FileFormatError.getCode());
            return;
        }
        String logInfo = "enable upgrade service for cmd=" + cmdVersion + ", otaPlugin=" + this.upgradeHandler;
        this.printLogMessage(this.getSupperLogInfo(this.mDeviceAddress, logInfo, LogType.Upgrade_Message, null, true));
        this.upgradeFile = upgradeFile;
        // The state is set before the worker starts, so the worker's first callbacks already see
        // an active transfer. If a worker already exists, no new one is created or started.
        this.upgradeState = LSUpgradeState.Upgrading;
        if (this.upgradeHandler == null) {
            this.upgradeHandler = new OtaWorker(this, this.mDeviceAddress, this.upgradeFile);
            this.upgradeHandler.start();
        }
    }

    /**
     * 发送响应包
     *
     * @param data           消息data
     * @param characteristic character id
     * @param status         status
     */
    public void sendDfuResponsePacket(byte[] data, UUID characteristic, int status) {
        // A status of 1 selects write-without-response; any other value uses the default
        // acknowledged write.
        boolean writeWithoutResponse = 1 == status;
        int writeType = writeWithoutResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        this.addRsponsePacket(data, GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID, characteristic, writeType, 0, null);
        // The queue is advanced right away so the packet just added is sent without waiting for
        // another event.
        handleNextBluetoothGattEvent();
    }

    /**
     * 发送响应字节
     *
     * @param data           消息data
     * @param characteristic character id
     * @param status         status
     */
    public void sendDfuResponseBytes(byte[] data, UUID characteristic, int status) {
        boolean writeWithoutResponse = 1 == status;
        int writeType = writeWithoutResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        // Same as sendDfuResponsePacket, but the data is added through addResponseBytes instead of
        // as a packet.
        this.addResponseBytes(data, GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID, characteristic, writeType, 0, null);
        handleNextBluetoothGattEvent();
    }

    /**
     * 修改mtu
     *
     * @param toMtu new mtu value
     * @return ret ok/fail
     */
    public boolean setMtu(int toMtu) {
        // Passes the request to the base class and returns its result; the new size comes back
        // later through postMtuChanged.
        return this.requestMtu(toMtu);
    }

    /**
     * 升级状态被修改
     *
     * @param state     state
     * @param errorCode errorCode
     */
    public void onUpgradeStateChanged(LSUpgradeState state, int errorCode) {
        // Success and failure both clear the state and drop the worker so a new upgrade can start;
        // intermediate states are only forwarded. The worker is dropped here without being
        // cancelled.
        if (LSUpgradeState.UpgradeSuccess == state) {
            upgradeState = LSUpgradeState.Unknown;
            upgradeHandler = null;
            onFilePushStateChanged(this.mDeviceAddress, this.pushKey, state.getValue(), errorCode);
        } else if (LSUpgradeState.UpgradeFailure == state) {
            upgradeState = LSUpgradeState.Unknown;
            upgradeHandler = null;
            onFilePushStateChanged(this.mDeviceAddress, this.pushKey, state.getValue(), errorCode);
        } else {
            onFilePushStateChanged(this.mDeviceAddress, this.pushKey, state.getValue(), errorCode);
        }
    }

    /**
     * 升级进度发生改变
     *
     * @param progress upgrade progress
     */
    public void onUpgradeProgress(int progress) {
        // Progress is reported under the upgrade's key, not under any key passed in by the worker.
        onFilePushProgressChanged(this.mDeviceAddress, this.pushKey, progress);
    }

    /**
     * 放弃升级
     *
     * @param setting key
     */
    private void abortUpgrade(String setting) {
        // The upgrade key receives UserCancel failure before anything is cleared; if no upgrade
        // was running, that key may be null. The abort request's own key is then acknowledged with
        // Success.
        onFilePushStateChanged(this.mDeviceAddress, this.pushKey, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.UserCancel.getCode());
        if (this.upgradeHandler != null)
            this.upgradeHandler.cancel();
        this.upgradeState = LSUpgradeState.Unknown;
        this.upgradeHandler = null;
        this.pushKey = null;
        onSettingPushResults(this.mDeviceAddress, setting, true, LSErrorCode.Success);
    }

    // notify connect state changed
    private void notifyConnectState(LSConnectState state) {
        // Only these four states are passed on; any other connect state is silently ignored.
        if (LSConnectState.ConnectSuccess == state || LSConnectState.Disconnect == state || LSConnectState.ConnectFailure == state || LSConnectState.Connecting == state) {
            ConnectState status = ConnectState.fromValue(state.getStatus());
            this.callbackConnectState(status);
        }
    }

    private void onCharacteristicEnabled(GattOperationType operation, UUID serviceId, UUID characteristicId) {
        // The next step is recorded as current without being run, so the waiting step's log line
        // is not printed from here.
        this.isSetNotifyDone = true;
        if (this.currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC)
            this.currentWorkingflow = getNextWorkingflow();
    }

}
