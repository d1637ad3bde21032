/*
 * Runs a firmware upgrade over an open GATT connection. On connect it drops any earlier sync state
 * for the address, then queues two steps: enable the notifying characteristics, then start the
 * OTA. The EnableDone callback moves the flow from the first step to the second. Starting the OTA
 * builds a FirmwareUpdater over the file blocks. Write, notification and MTU callbacks from the
 * DFU and OTA services are forwarded to that updater, which reports back through
 * handleUpgradeState and reportUpgradeProgress. Cancel commands, and disconnects that happen
 * mid-upgrade, end the transfer with a failure report.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.data.IDeviceSetting;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.tracker.ATCmdProfile;
import com.calrovia.plugin.ble.data.tracker.setting.ATFileSetting;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.logic.push.DeviceSyncState;
import com.calrovia.plugin.ble.device.logic.push.GattClientRegistry;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.BatteryUuids;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.link.BluetoothController;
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
import com.calrovia.plugin.ble.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class OtaProtocol extends BaseDeviceProtocol {



    /**
     * Upgrading only from START_OTA until success, failure, cancel or disconnect. While Upgrading,
     * MTU changes are forwarded, packet printing is gated and pushed commands are refused.
     */
    private LSUpgradeState upgradeState;
    /**
     * Key of the file task taken from the device setting. Every state and progress report for the
     * transfer carries it.
     */
    private String msgKey;
    private FirmwareUpdater upgrader;
    private File firmwareFile;
    private List<byte[]> blocks;
    private int battery;
    private int mBlockSize = 20;

    public OtaProtocol(String deviceAddress) {
        super(deviceAddress);
    }


    @Override
    public void init(Context context, Handler handler, GattStateCallback gattCallback) {
        super.init(context, handler, gattCallback);
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }


    @Override
    public void onConnected(GattConnectionWorker connectionWorker, GattService service, int mNum) {
        super.onConnected(connectionWorker, service, mNum);
        // The connect parameters are expected to be an LSDeviceInfo; read and battery results are
        // stored into it.
        mDeviceInfo = (LSDeviceInfo) connectionWorker.getConnectParams();
        // Cleared so that only the EnableDone callback of this connection sets it.
        isSetNotifyDone = false;
        DeviceSyncState syncTask = GattClientRegistry.getInstance().find(mDeviceAddress);
        if (syncTask != null) {
            syncTask.clear(mDeviceAddress);
        }
        // Any earlier sync state for this address is cleared before this worker's handler is
        // registered for it.
        GattClientRegistry.getInstance().register(mDeviceAddress, mWorkerHandler);

        //初始化协议工作流
        currentProtocolMessageQueue = createWorkflowQueue();
        // Takes ENABLE_OTA_CHARACTERISTIC off the queue and leaves START_OTA for
        // getNextWorkingflow once enabling completes.
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        handleWorkflowAction(currentWorkingflow);
    }


    private Queue<ProtoMessage> createWorkflowQueue() {
        // 启用 OTA 特征后直接开始 OTA
        Queue<ProtoMessage> messageQueue = new LinkedList<>();
        ProtoMessage msg1 = new ProtoMessage(DeviceOperationState.ENABLE_OTA_CHARACTERISTIC);
        ProtoMessage msg2 = new ProtoMessage(DeviceOperationState.START_OTA);
        messageQueue.add(msg1);
        messageQueue.add(msg2);
        return messageQueue;
    }

    @Override
    public void onDisconnect(DisconnectReason disconnectReason) {
        super.onDisconnect(disconnectReason);
        // Only a disconnect during an active transfer is reported. An abnormal disconnect is the
        // default, a requested one counts as a user cancel, and Bluetooth being off overrides
        // both. So a requested disconnect with Bluetooth off reports BluetoothUnavailable.
        if (LSUpgradeState.Upgrading == upgradeState) {
            upgradeState = LSUpgradeState.Unknown;
            int code = LSErrorCode.AbnormalDisconnect.getCode();
            boolean isBlueToothActive = BluetoothController.getInstance().isBluetoothAvailable();
            if (disconnectReason == DisconnectReason.Request) {
                code = LSErrorCode.UserCancel.getCode();
            }
            if (!isBlueToothActive) {
                code = LSErrorCode.BluetoothUnavailable.getCode();
            }
            String msg = "file update failed,errorCode=" + code + "; ota";
            printLogMessage(super.getGeneralLogInfo(mDeviceAddress, msg, LogType.Upgrade_Message, null, true));
            onFilePushStateChanged(mDeviceAddress, msgKey, LSUpgradeState.UpgradeFailure.getValue(), code);
        }
    }

    @Override
    public void onCancel(int i) {
        super.onCancel(i);
    }

    @Override
    protected boolean getReconnectPermission(int reconnectCount) {
        // Returns false for any count, so a lost OTA connection is not retried here.
        return false;
    }

    @Override
    protected void postGattOperationTimeout(GattOperationType operationState, GattOperation operation) {
    }

    private void handleWorkflowAction(DeviceOperationState currentFlow) {
        // A null action is logged and dropped, which leaves the workflow where it was.
        if (currentFlow == null) {
            printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", LogType.Warning_Message, null, true));
            return;
        }
        if (currentFlow == DeviceOperationState.ENABLE_OTA_CHARACTERISTIC) {
            // 启用 OTA 与 DFU 服务下的特征 (every notifying one): the upgrader's replies come as
            // notifications of the DFU service
            enableCharacteristic(null, mDeviceGattService.getGattServices());
        } else if (currentFlow == DeviceOperationState.WAITING_FOR_DISCONNECT) {
            notifyConnectState(LSConnectState.ConnectSuccess);
            handleNextBluetoothGattEvent();
        } else if (currentFlow == DeviceOperationState.START_OTA) {
            // The flow is moved to WAITING_FOR_DISCONNECT, and ConnectSuccess reported below,
            // before the transfer starts, so sendPushMessage and postPushMessage accept cancel
            // commands while the upgrader runs.
            currentWorkingflow = DeviceOperationState.WAITING_FOR_DISCONNECT;
            upgradeState = LSUpgradeState.Upgrading;
            gattClient.setUpgradeState(upgradeState);
            ATFileSetting deviceSetting = (ATFileSetting) gattClient.getDeviceSetting();
            msgKey = deviceSetting.getMsgKey();
            firmwareFile = deviceSetting.getFile();
            // Without prepared blocks, the whole firmware file is read as a single block and
            // stored back into the setting, so the upgrader always gets at least one block.
            if (deviceSetting.getBlocks() == null || deviceSetting.getBlocks().size() == 0) {
                List<byte[]> blocks = new ArrayList<>();
                blocks.add(FileUtils.readBytes(firmwareFile));
                deviceSetting.setBlocks(blocks);
            }
            blocks = deviceSetting.getBlocks();
            printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "#Ota.Start=" + deviceSetting.toString() + "; fileBlock=" + blocks.size(), LogType.Warning_Message, null, true));
            // The MAC from the setting replaces the connection address before the upgrader is
            // built and the state is reported.
            mDeviceAddress = deviceSetting.getDeviceMac();
            notifyConnectState(LSConnectState.ConnectSuccess);
            // Keeps a repeated START_OTA from starting a second transfer while one is running.
            if (upgrader == null) {
                upgrader = new FirmwareUpdater(this, mDeviceAddress, firmwareFile, blocks);
                // Reports Upgrading with a Success code before the transfer begins.
                onFilePushStateChanged(mDeviceAddress, msgKey, upgradeState.getValue(), LSErrorCode.Success.getCode());
                upgrader.startUpgrade(false);
            }
        } else {
            printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,undefined=" + currentFlow, LogType.Warning_Message, null, true));
        }
    }




    private void notifyConnectState(LSConnectState connState) {
        // Only these four states are mapped to ConnectState and called back; any other state is
        // ignored.
        if (LSConnectState.ConnectSuccess == connState || LSConnectState.Disconnect == connState
                || LSConnectState.ConnectFailure == connState || LSConnectState.Connecting == connState) {
            callbackConnectState(ConnectState.fromValue(connState.getStatus()));
        }
    }

    @Override
    protected void postHandleMessage(Message msg) {
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Only a running transfer receives MTU changes, so an MTU negotiated before START_OTA is
        // not forwarded.
        if (LSUpgradeState.Upgrading == upgradeState && upgrader != null) {
            upgrader.getGattCallback().onMtuChanged(gatt, mtu, status);
        }
    }

    /**
     * Called by the upgrader. Success and failure both clear the device setting, reset the state
     * and drop the upgrader before reporting, so a new upgrade can start later. Any other state is
     * only passed on.
     */
    public void handleUpgradeState(LSUpgradeState curState, int errorCode) {
        if (LSUpgradeState.UpgradeSuccess == curState) {

            //清理
            gattClient.setDeviceSetting((IDeviceSetting) null);
            upgradeState = LSUpgradeState.Unknown;
            upgrader = null;
            onFilePushStateChanged(mDeviceAddress, msgKey, curState.getValue(), errorCode);
        } else if (LSUpgradeState.UpgradeFailure == curState) {
            gattClient.setDeviceSetting((IDeviceSetting) null);
            upgradeState = LSUpgradeState.Unknown;
            upgrader = null;
            onFilePushStateChanged(mDeviceAddress, msgKey, curState.getValue(), errorCode);
        } else {
            onFilePushStateChanged(mDeviceAddress, msgKey, curState.getValue(), errorCode);
        }
    }

    /**
     * 报告M6升级进度
     *
     * @param progress
     */
    public void reportUpgradeProgress(int progress) {
        // Progress is reported under the current msgKey. After a cancel that key is null.
        onFilePushProgressChanged(mDeviceAddress, msgKey, progress);
    }

    @Override
    protected void postPushMessage(DeviceContext deviceContext) {
        // Checks run in order: missing data, wrong flow, cancel, then busy. So a cancel is
        // accepted only after START_OTA has set the flow to WAITING_FOR_DISCONNECT.
        if (deviceContext == null) {
            printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "failed to send setting cmd,no data.", LogType.Warning_Message, null, true));
            return;
        }
        if (currentWorkingflow != DeviceOperationState.WAITING_FOR_DISCONNECT) {
            printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "failed to send setting cmd,state error." + currentWorkingflow, LogType.Warning_Message, null, true));
            onSettingPushResults(mDeviceAddress, deviceContext.getMsgKey(), false, LSErrorCode.ManagerStateError);
            return;
        }
        if (deviceContext.getCmd() == ATCmdProfile.PushFileCancel) {
            cancelUpgrade(deviceContext.getMsgKey());
            return;
        }
        if (upgradeState == LSUpgradeState.Upgrading) {
            printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "no permission to push setting=" + deviceContext.getCmd() + ", file updating." + msgKey, LogType.Warning_Message, null, true));
            // A PushFile arriving during a transfer is logged and dropped without a result. Other
            // commands are answered with FileUpdating.
            if (deviceContext.getCmd() == ATCmdProfile.PushFile) {
                return;
            }
            onSettingPushResults(mDeviceAddress, deviceContext.getMsgKey(), false, LSErrorCode.FileUpdating);
            return;
        }
    }

    private void cancelUpgrade(String taskToken) {
        // The failure is reported under the running transfer's msgKey before that key is cleared.
        // The cancel command's own result is then reported under its taskToken.
        onFilePushStateChanged(mDeviceAddress, msgKey, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.UserCancel.getCode());
        if (upgrader != null) {
            upgrader.cancel();
        }
        upgradeState = LSUpgradeState.Unknown;
        upgrader = null;
        msgKey = null;
        onSettingPushResults(mDeviceAddress, taskToken, true, LSErrorCode.Success);
    }

    @Override
    protected void syncNextFile(String deviceMac) {

    }


    @Override
    protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid) {
        // callbackDeviceData runs after every completed read. The workflow moves on only while the
        // flow is READ_DEVICE_INFO.
        if (GattOperationType.ReadDone == operation) {
            //读取结束
            if (currentWorkingflow == DeviceOperationState.READ_DEVICE_INFO) {
                handleWorkflowAction(super.getNextWorkingflow());
            }

            callbackDeviceData(mDeviceInfo);
        } else if (GattOperationType.EnableDone == operation) {
            isSetNotifyDone = true;
            //启用通知完成
            printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "#Next.Action=" + currentWorkingflow, LogType.Warning_Message, null, true));
            // Completing the enable step advances to the queued START_OTA.
            if (currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC
                    || currentWorkingflow == DeviceOperationState.ENABLE_OTA_CHARACTERISTIC) {
                handleWorkflowAction(super.getNextWorkingflow());
            }
        }
    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value) {
        // During a transfer, the upgrader decides which packets are printed; otherwise every
        // packet is.
        if (upgradeState == LSUpgradeState.Upgrading && upgrader != null) {
            return upgrader.acceptsPacket(characteristicUuid, length, value);
        }
        return true;
    }

    @Override
    protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
            // Every characteristic of the device-information service is parsed except the serial
            // number.
            if (characteristicUuid != null && !characteristicUuid.equals(GattUuids.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
                parseCharacteristicReadResults(serviceUuid, characteristicUuid, data);
            }
        }
        else if (BatteryUuids.SERVICE.equals(serviceUuid) && data != null && BatteryUuids.BATTERY_LEVEL.equals(characteristicUuid)) {
            // The first byte is read as unsigned, so 0x64 gives battery 100.
            battery = ByteUtils.unsignedByte(data[0]);
            mDeviceInfo.setBattery(battery);
        }
        // Runs after every read, whichever service it came from, so the queued GATT operations
        // keep going.
        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet) {
        // Writes on other services neither advance the GATT queue nor reach the upgrader. For DFU
        // and OTA writes, the queue is advanced before the upgrader sees the write.
        boolean isDfuOta = serviceUuid.equals(GattUuids.SERVICE_UUID_M6_DFU) || serviceUuid.equals(GattUuids.SERVICE_UUID_M6_OTA);
        if (isDfuOta) {
            handleNextBluetoothGattEvent();
            if (upgrader != null) {
                upgrader.getGattCallback().onCharacteristicWrite(serviceUuid, characteristicUuid, data, packet);
            }
        }
    }

    @Override
    protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Only changes on the DFU service are handled; they go to the upgrader as notifications.
        if (serviceUuid == null || !serviceUuid.equals(GattUuids.SERVICE_UUID_M6_DFU)) {
            printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "failed to invoked onCharacteristicChange,no service=" + serviceUuid, LogType.Warning_Message, null, true));
            return;
        }
        // The next queued GATT event is released before the notification is forwarded. This runs
        // even when no upgrader exists.
        handleNextBluetoothGattEvent();
        if (upgrader != null) {
            upgrader.getGattCallback().onCharacteristicChanged(serviceUuid, characteristicUuid, data);
        } else {
            printLogMessage(super.getGeneralLogInfo(mDeviceAddress, "failed to invoked onCharacteristicChange,no plugin", LogType.Warning_Message, null, true));
        }
    }
}
