/*
 * Runs a BLE device session that, once connected, turns on notifications for the blood-pressure
 * and DFU-service characteristics and then waits in a state where it takes pushed settings or a
 * firmware file transfer. Connection callbacks from the base protocol step through a small queue
 * of workflow steps. GATT read, write, notify and MTU events are either turned into device data
 * or, for the DFU service, passed to an OtaWorker, which runs the transfer and reports back
 * through the public host methods. The fields upgradeState, dfuHandler and currentCmd link upgrade
 * start, progress, abort and disconnect handling: while upgradeState is Upgrading, other setting
 * pushes are refused and a disconnect is reported as a failed transfer under currentCmd.
 */
package com.calrovia.plugin.ble.device.proto.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.bpm.BPMFeature;
import com.calrovia.plugin.ble.data.bpm.BPMRowData;
import com.calrovia.plugin.ble.data.bpm.BPMTestSetting;
import com.calrovia.plugin.ble.data.bpm.BPMTimeInterval;
import com.calrovia.plugin.ble.data.test.TestPacket;
import com.calrovia.plugin.ble.data.tracker.setting.ATFileSetting;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.proto.BatteryUuids;
import com.calrovia.plugin.ble.device.proto.BloodPressureUuids;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.OtaFileManager;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.ecg.OtaWorker;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.GattService;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.GattStateCallback;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattOperation;
import com.calrovia.plugin.ble.link.gatt.GattOperationType;
import com.calrovia.plugin.ble.link.gatt.GattPacket;
import com.calrovia.plugin.ble.link.BluetoothController;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * 设备协议的定制化处理
 *
 */

public class ApolloDeviceProtocol extends BaseDeviceProtocol implements OtaWorker.Host {

    /**
     * Set from the first byte of a battery-level read, read as unsigned, so it ranges from 0 to
     * 255.
     */
    private int batteryLevel;
    /**
     * Message key of the running file transfer; every upgrade state and progress report uses it,
     * and abortUpgrade clears it.
     */
    private String currentCmd;
    /**
     * Upgrading from startUpgrade until success, failure, abort or disconnect sets it to Unknown;
     * it gates setting pushes, MTU forwarding and the file-data print check.
     */
    private LSUpgradeState upgradeState;
    private int pendingCount;
    private int packetSize = 20;
    private File upgradeFile;
    private BPMRowData pendingBpmData;
    /**
     * When not null, the next EnableDone event reports this setting as done and clears it.
     */
    private BPMTestSetting pendingSetting;
    /**
     * At most one worker at a time: it is created lazily in startUpgrade and dropped on success,
     * failure, abort or disconnect, so a later upgrade gets a fresh one.
     */
    private OtaWorker dfuHandler;


    public ApolloDeviceProtocol(String address) {
        super(address);
    }

    @Override
    public void init(Context ctx, Handler handler, GattStateCallback callback) {
        super.init(ctx, handler, callback);
    }

    @Override
    public void onConnected(GattConnectionWorker manager, GattService gatt, final int state) {
        super.onConnected(manager, gatt, state);
        notifyConnectState(LSConnectState.ConnectSuccess);
        // The connect parameters must be an LSDeviceInfo, or the cast throws.
        mDeviceInfo = (LSDeviceInfo) manager.getConnectParams();
        this.isSetNotifyDone = false;
        this.pendingBpmData = null;
        this.pendingCount = 0;
        // A fresh queue on each connection; its first step, ENABLE_CHARACTERISTIC, is taken off
        // and run now, and WAITING_FOR_DISCONNECT stays queued as the following step.
        currentProtocolMessageQueue = createWorkflowQueue();
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        handleWorkflow(currentWorkingflow);
    }

    @Override
    public void onDisconnect(DisconnectReason reason) {
        super.onDisconnect(reason);
        // Only an interrupted transfer needs cleanup here; disconnects outside an upgrade add
        // nothing to the base handling.
        if (LSUpgradeState.Upgrading == this.upgradeState) {
            this.upgradeState = LSUpgradeState.Unknown;
            if (null != this.dfuHandler) {
                this.dfuHandler.cancel();
            }
            this.dfuHandler = null;
            // Error code precedence: AbnormalDisconnect by default, UserCancel if the disconnect
            // was requested, and BluetoothUnavailable over both. For example, a requested
            // disconnect with the adapter off reports BluetoothUnavailable.
            int errorCode = LSErrorCode.AbnormalDisconnect.getCode();
            boolean state = BluetoothController.getInstance().isBluetoothAvailable();
            if (reason == DisconnectReason.Request) {
                errorCode = LSErrorCode.UserCancel.getCode();
            }
            if (!state) {
                errorCode = LSErrorCode.BluetoothUnavailable.getCode();
            }
            String description = "file update failed,errorCode=" + errorCode;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, description, LogType.Upgrade_Message, null, true));
            this.onFilePushStateChanged(this.mDeviceAddress, this.currentCmd, LSUpgradeState.UpgradeFailure.getValue(), errorCode);
        }
    }

    @Override
    public void onCancel(int error_code) {
        super.onCancel(error_code);
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }


    @Override
    protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid) {
        // Device info is reported after every completed read, but the workflow only moves on when
        // the current step is READ_DEVICE_INFO.
        if (GattOperationType.ReadDone.equals(operation)) {
            if (currentWorkingflow == DeviceOperationState.READ_DEVICE_INFO) {
                DeviceOperationState workflow = getNextWorkingflow();
                handleWorkflow(workflow);
            }
            callbackDeviceData(this.mDeviceInfo);
        } else if (GattOperationType.EnableDone.equals(operation)) {
            // Notifications count as enabled before the workflow moves on, so later steps see the
            // flag already set.
            this.isSetNotifyDone = true;
            if (this.currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {
                DeviceOperationState workflow = getNextWorkingflow();
                handleWorkflow(workflow);
            }
            if (null != this.pendingSetting) {
                reportSettingResult(this.pendingSetting.getCmd(), true);
                this.pendingSetting = null;
            }
        }
    }

    @Override
    protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet) {
        // A DFU write first advances the GATT queue and then hands the write result to the worker,
        // if one exists; other writes move the workflow on only during the UTC-time or bind-state
        // steps.
        if (null != serviceUuid && serviceUuid.equals(GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID)) {
            this.handleNextBluetoothGattEvent();
            if (null != dfuHandler) {
                dfuHandler.getGattHandler().onCharacteristicWrite(serviceUuid, characteristicUuid, data, packet);
            }
        } else {
            if (currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME || currentWorkingflow == DeviceOperationState.SYNC_BIND_STATE) {
                handleWorkflow(getNextWorkingflow());
            }
        }
    }

    @Override
    protected void postHandleMessage(Message msg) {
    }

    @Override
    protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Device-information reads are parsed except for the serial number, which is skipped.
        if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
            if (characteristicUuid != null) {
                if (!characteristicUuid.equals(GattUuids.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
                    parseCharacteristicReadResults(serviceUuid, characteristicUuid, data);
                }
            }
        } else if (BloodPressureUuids.FEATURE.equals(characteristicUuid)) {
            BPMFeature feature = new BPMFeature(data);
            Log.e("LS-BLE", "Blood Pressure Feature >> " + feature.toString());
        } else if (BatteryUuids.BATTERY_LEVEL.equals(characteristicUuid)) {
            if (null != data) {
                if (data.length >= 1) {
                    this.batteryLevel = ByteUtils.toUnsignedInt(data[0]);
                }
            }
        } else if (BloodPressureUuids.BMPMeasurementTimeInterval.equals(characteristicUuid)) {
            if (null != data) {
                BPMTimeInterval timeInterval = new BPMTimeInterval(data);
                this.callbackDeviceData(timeInterval);
            }
        }
        // The queue is advanced after every read, whatever characteristic it was, so no read
        // leaves the queue waiting.
        this.handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Test-service notifications are reported (a TestPacket with parsed data reports that data,
        // otherwise the raw packet); DFU replies go to the DFU handler.
        if (null != serviceUuid && serviceUuid.equals(GattUuids.SERVICE_UUID_TEST)) {
            TestPacket packet = new TestPacket(data);
            if (null != packet.getData()) {
                this.callbackDeviceData(packet.getData());
            } else {
                this.callbackDeviceData(packet);
            }
        } else if (null != serviceUuid && serviceUuid.equals(GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID) && null != dfuHandler) {
            dfuHandler.getGattHandler().onCharacteristicChanged(serviceUuid, characteristicUuid, data);
        }
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // MTU results matter only to a running transfer, so they are dropped when no upgrade is
        // active.
        if (LSUpgradeState.Upgrading == this.upgradeState && null != this.dfuHandler) {
            this.dfuHandler.getGattHandler().onMtuChanged(gatt, mtu, status);
        }
    }

    @Override
    protected void postGattOperationTimeout(GattOperationType operation, GattOperation gatt) {

    }

    /**
     * push setting to device
     *
     * @param context
     */
    @Override
    protected void postPushMessage(DeviceContext context) {
        // Command 65534 cancels a transfer and 65535 starts one, as the branches below show. The
        // cancel check comes before the Upgrading check so that a cancel still gets through during
        // a transfer. A second 65535 during a transfer is refused without a result callback. Any
        // push made outside WAITING_FOR_DISCONNECT fails with ManagerStateError.
        if (null == context) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to send setting cmd,no data.", LogType.Warning_Message, null, true));
            return;
        }
        if (currentWorkingflow == DeviceOperationState.WAITING_FOR_DISCONNECT) {
            if (context.getCmd() == 65534) {
                this.abortUpgrade(context.getMsgKey());
                return;
            }
            if (this.upgradeState == (LSUpgradeState.Upgrading)) {
                String description = "no permission to push setting=" + context.getCmd() + ", file updating." + this.currentCmd;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, description, LogType.Warning_Message, null, true));
                if (context.getCmd() != 65535) {
                    this.onSettingPushResults(this.mDeviceAddress, context.getMsgKey(), false, LSErrorCode.FileUpdating);
                }
                return;
            }
            if (context.getCmd() == 65535) {
                this.currentCmd = context.getMsgKey();
                this.startUpgrade(context.getFile(), context.getMsgKey());
            } else {
                pushSetting(context);
            } 
        } else {
            String description = "failed to send setting cmd,state error." + this.currentWorkingflow;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, description, LogType.Warning_Message, null, true));
            this.onSettingPushResults(this.mDeviceAddress, context.getMsgKey(), false, LSErrorCode.ManagerStateError);
        }
    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value) {
        // During a transfer the worker decides whether a file-data write is logged; otherwise
        // every write is logged.
        if (this.upgradeState == LSUpgradeState.Upgrading && null != this.dfuHandler) {
            return this.dfuHandler.checkPrintPermission(characteristicUuid, length, value);
        } else {
            return true;
        }
    }

    @Override
    protected void syncNextFile(String cmd) {

    }


    /**
     * Steps run in queue order: notifications are enabled first, then the session waits in
     * WAITING_FOR_DISCONNECT.
     */
    private Queue<ProtoMessage> createWorkflowQueue() {
        Queue<ProtoMessage> workflowQueue = new LinkedList<ProtoMessage>();
        ProtoMessage opMsg6 = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);
        ProtoMessage opMsg7 = new ProtoMessage(DeviceOperationState.WAITING_FOR_DISCONNECT);
        workflowQueue.add(opMsg6);
        workflowQueue.add(opMsg7);
        return workflowQueue;
    }

    /**
     * 处理并执行配置流程
     *
     * @param action
     */
    private void handleWorkflow(DeviceOperationState action) {
        // Dispatches one workflow step; a null or unknown step is logged and leaves the workflow
        // where it is.
        if (null == action) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", LogType.Warning_Message, null, true));
            return;
        }

        if (action == DeviceOperationState.READ_DEVICE_INFO) {
            // These are the standard Bluetooth SIG 16-bit ids for model number, serial number,
            // firmware, hardware and software revision, manufacturer name, battery level and
            // blood-pressure feature.
            List<String> valueIds = new ArrayList<String>();
            valueIds.add("2A24");
            valueIds.add("2A25");
            valueIds.add("2A26");
            valueIds.add("2A27");
            valueIds.add("2A28");
            valueIds.add("2A29");
            valueIds.add("2A19");
            valueIds.add("2A49");
            this.readCharacteristic(valueIds);
        } else if (action == DeviceOperationState.ENABLE_CHARACTERISTIC) {
            // getCharacteristicIds returns null when nothing matches, and that null is passed on
            // here.
            enableCharacteristic(getCharacteristicIds(), mDeviceGattService.getCharacteristics());
        } else if (action == DeviceOperationState.WAITING_FOR_DISCONNECT) {
            // The queue is advanced on entering the waiting state so that any GATT operations
            // still queued keep running.
            this.handleNextBluetoothGattEvent();
            // A device back in DFU mode was handed the upgrade setting of its earlier connection
            // (GattClientManager.createClient): the transfer starts from it, once, and reports under
            // the address the app called with, as cavo/OtaProtocol does.
            if (gattClient.getDeviceSetting() instanceof ATFileSetting) {
                ATFileSetting setting = (ATFileSetting) gattClient.getDeviceSetting();
                // The setting is cleared before the transfer starts, so entering this state again
                // cannot start the same file twice.
                gattClient.setDeviceSetting(null);
                mDeviceAddress = setting.getDeviceMac();
                this.currentCmd = setting.getMsgKey();
                this.startUpgrade(setting.getFile(), this.currentCmd);
            }
        } else {
            String description = "failed to handle msg action,undefined=" + action;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, description, LogType.Warning_Message, null, true));
            return;
        }
    }

    /**
     * 包装并通知连接状态事件
     *
     * @param state
     */
    private void notifyConnectState(LSConnectState state) {
        // Only these four states are passed on to the callback; any other LSConnectState is
        // dropped without notice.
        if (LSConnectState.ConnectSuccess == state ||
                LSConnectState.Disconnect == state ||
                LSConnectState.ConnectFailure == state ||
                LSConnectState.Connecting == state) {
            this.callbackConnectState(ConnectState.fromValue(state.getStatus()));
        }
    }

    /**
     * 获取GATT特征值的列表
     */
    private List<String> getCharacteristicIds() {
        // Collects the formatted UUIDs of the characteristics that belong to the blood-pressure or
        // DFU service. It returns null, never an empty list, when there is no service, no
        // characteristics, no match or an exception.
        if (null == this.mDeviceGattService) {
            return null;
        } else if (null == this.mDeviceGattService.getCharacteristics()) {
            return null;
        }
        try {
            List<String> listIds = new ArrayList<String>();
            for (BluetoothGattCharacteristic characteristic : this.mDeviceGattService.getCharacteristics()) {
                UUID serviceUUID = characteristic.getService().getUuid();
                if (BloodPressureUuids.SERVICE.equals(serviceUUID)) {
                    listIds.add(UuidUtils.formatUuid(characteristic.getUuid()));
                    continue;
                }

                if (GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID.equals(serviceUUID)) {
                    listIds.add(UuidUtils.formatUuid(characteristic.getUuid()));
                    continue;
                }
            }
            if (null != listIds && listIds.size() > 0) {
                return listIds;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 返回设定命令的执行结果
     *
     * @param cmd
     * @param isDone
     */
    private void reportSettingResult(int cmd, boolean isDone) {
        // The message key is rebuilt from cmd and the device address, not taken from the caller.
        // The error code is always Success, even when isDone is false.
        String setId = UuidUtils.buildMsgKey(cmd, mDeviceAddress);
        this.onSettingPushResults(this.mDeviceAddress, setId, isDone, LSErrorCode.Success);
    }

    /**
     * 发送设定命令到BLE设备
     *
     * @param cmd
     */
    private void sendPushCmd(int cmd, byte[] data) {
        // Empty or null data is logged and dropped without any push-result callback, so the caller
        // hears nothing back.
        if (null == data || data.length == 0) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to send push cmd,no data.", LogType.Warning_Message, null, true));
            return;
        }
        // Settings go out as write-without-response to the test control characteristic of the
        // device's own service, with cmd attached to the packet.
        addRsponsePacket(data, mDeviceGattService.getServiceUuid(), GattUuids.CHARACTERISTIC_UUID_TEST_CONTROL_WRITE, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, cmd, null);
        this.handleNextBluetoothGattEvent();
    }

    /**
     * 发送设定命令到BLE设备
     *
     * @param context
     */
    private void pushSetting(DeviceContext context) {
        // A setting with no payload bytes counts as unsupported and is reported as
        // DeviceUnsupported.
        if (null != context.getData() && context.getData().length > 0) {
            String description = "#Push.Setting=" + ByteUtils.toHexString(context.getData());
            printLogMessage(getGeneralLogInfo(mDeviceAddress, description, LogType.Warning_Message, null, true));
            this.sendPushCmd(context.getCmd(), context.getData());
        } else {
            String description = "failed to send setting cmd,not support=" + context.getCmd();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, description, LogType.Warning_Message, null, true));
            this.onSettingPushResults(this.mDeviceAddress, context.getMsgKey(), false, LSErrorCode.DeviceUnsupported);
        }
    }

    /**
     * 开始固件升级(DFU)流程
     *
     * @param file
     * @param cmd
     */
    public void startUpgrade(File file, String cmd) {
        // On a failed file check the transfer never starts, and FileFormatError is reported under
        // the given cmd, not under currentCmd.
        String filePath = null;
        if (!OtaFileManager.getInstance().checkFile(this.mDeviceAddress, file, filePath)) {
            this.onFilePushStateChanged(this.mDeviceAddress, cmd, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.FileFormatError.getCode());
            return;
        }
        String description = "enable upgrade service for cmd=" + cmd + ", otaPlugin=" + this.dfuHandler;
        this.printLogMessage(this.getSupperLogInfo(mDeviceAddress, description, LogType.Upgrade_Message, null, true));
        this.upgradeFile = file;
        this.upgradeState = LSUpgradeState.Upgrading;
        // An existing worker is neither recreated nor restarted; only the file and state fields
        // are updated.
        if (null == this.dfuHandler) {
            this.dfuHandler = new OtaWorker(this, this.mDeviceAddress, this.upgradeFile);
            this.dfuHandler.start();
        }
    }

    /**
     * Host callback that lets the worker move the shared GATT queue on.
     */
    public void notifyNextTask() {
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "notify next task from plugin.", LogType.Warning_Message, null, true));
        this.handleNextBluetoothGattEvent();
    }

    /**
     * responseType 1 maps to write-without-response and any other value to the default write with
     * response; the packet is queued on the DFU service with command 0 and sent right away.
     */
    public void sendDfuResponsePacket(byte[] data, UUID uuid, int responseType) {
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if (1 == responseType) {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }
        addRsponsePacket(data, GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID, uuid, writeType, 0, null);
        this.handleNextBluetoothGattEvent();
    }

    /**
     * Same write-type mapping and DFU-service queueing as sendDfuResponsePacket, but the data goes
     * through addResponseBytes.
     */
    public void sendDfuResponseBytes(byte[] data, UUID uuid, int responseType) {
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if (1 == responseType) {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }
        addResponseBytes(data, GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID, uuid, writeType, 0, null);
        this.handleNextBluetoothGattEvent();
    }


    /**
     * Host callback that passes the worker's MTU request to the base protocol; the result of the
     * request arrives later through postMtuChanged.
     */
    public boolean setMtu(int mtu) {
        return requestMtu(mtu);
    }

    /**
     * Reconnect is allowed for any count, so there is no retry limit at this layer.
     */
    @Override
    protected boolean getReconnectPermission(int reconnectCount) {
        return true;
    }

    /**
     * Success and failure are final: both clear the worker and the state so that new pushes are
     * accepted again. Any other state is only passed on, and currentCmd stays set in every case.
     */
    public void onUpgradeStateChanged(LSUpgradeState state, int errorCode) {
        if (LSUpgradeState.UpgradeSuccess == state) {
            upgradeState = LSUpgradeState.Unknown;
            this.dfuHandler = null;
            this.onFilePushStateChanged(mDeviceAddress, currentCmd, state.getValue(), errorCode);
        } else if (LSUpgradeState.UpgradeFailure == state) {
            upgradeState = LSUpgradeState.Unknown;
            this.dfuHandler = null;
            this.onFilePushStateChanged(mDeviceAddress, currentCmd, state.getValue(), errorCode);
        } else {
            this.onFilePushStateChanged(mDeviceAddress, currentCmd, state.getValue(), errorCode);
        }
    }

    /**
     * Progress is reported under currentCmd, the key of the transfer that was started.
     */
    public void onUpgradeProgress(int progress) {
        this.onFilePushProgressChanged(mDeviceAddress, currentCmd, progress);
    }

    /**
     * The failure is reported under the old currentCmd before it is cleared. The cancel command is
     * then acknowledged as a success under its own key, cmdId.
     */
    private void abortUpgrade(String cmdId) {
        this.onFilePushStateChanged(mDeviceAddress, currentCmd, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.UserCancel.getCode());
        if (null != this.dfuHandler) {
            this.dfuHandler.cancel();
        }
        upgradeState = LSUpgradeState.Unknown;
        this.dfuHandler = null;
        this.currentCmd = null;
        this.onSettingPushResults(this.mDeviceAddress, cmdId, true, LSErrorCode.Success);
    }


}
