/*
 * Drives a blood-pressure monitor over GATT and turns its notifications into app-level data and
 * callbacks. On connect it runs a fixed workflow of four steps (read device-info characteristics,
 * write the current time, enable notifications, then idle) and advances it from the read, enable
 * and write completion callbacks. Notifications are routed by service and characteristic UUID into
 * measurement, error, bind/login summary, history-row and heartbeat objects, or to the
 * firmware-upgrade worker. Setting pushes are accepted only once the idle step is reached, and two
 * reserved command values start or cancel an upgrade run by an OtaWorker. The worker calls back
 * through the Host methods to queue DFU writes, change the MTU and report state.
 */
package com.calrovia.plugin.ble.device.proto.bpm;

import android.annotation.SuppressLint;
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
import com.calrovia.plugin.ble.data.bpm.BPMErrorData;
import com.calrovia.plugin.ble.data.bpm.BPMErrorInfo;
import com.calrovia.plugin.ble.data.bpm.BPMFeature;
import com.calrovia.plugin.ble.data.bpm.BPMHeartbeat;
import com.calrovia.plugin.ble.data.bpm.BPMRowData;
import com.calrovia.plugin.ble.data.bpm.BPMTestSetting;
import com.calrovia.plugin.ble.data.bpm.BPMTestSummary;
import com.calrovia.plugin.ble.data.bpm.BPMTestType;
import com.calrovia.plugin.ble.data.bpm.BPMTimeInterval;
import com.calrovia.plugin.ble.data.bpm.LSBloodPressure;
import com.calrovia.plugin.ble.data.other.CurrentTime;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.ecg.OtaWorker;
import com.calrovia.plugin.ble.device.proto.BatteryUuids;
import com.calrovia.plugin.ble.device.proto.BloodPressureUuids;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.OtaFileManager;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.device.proto.TimeUuids;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.GattOperation;
import com.calrovia.plugin.ble.link.gatt.GattOperationType;
import com.calrovia.plugin.ble.link.gatt.GattPacket;
import com.calrovia.plugin.ble.link.gatt.GattService;
import com.calrovia.plugin.ble.link.gatt.GattStateCallback;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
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
 * Implements OtaWorker.Host so the upgrade worker writes through this protocol's GATT queue
 * instead of its own connection.
 */
public class BpmProtocol extends BaseDeviceProtocol implements OtaWorker.Host {

    @Override
    public void init(Context context, Handler uiHandler, GattStateCallback bleCallback) {
        super.init(context, uiHandler, bleCallback);
    }

    public BpmProtocol(String macAddress) {
        super(macAddress);
    }

    @Override
    public void onConnected(GattConnectionWorker gatt, GattService gattService, int status) {
        super.onConnected(gatt, gattService, status);
        notifyConnectState(LSConnectState.ConnectSuccess);
        // The connect params are cast to LSDeviceInfo, so any other type throws ClassCastException
        // here. Later code reads the broadcast ID and password from this object.
        this.mDeviceInfo = (LSDeviceInfo) gatt.getConnectParams();
        // Per-connection state is reset so history packets or a pending setting from an earlier
        // session are not carried into this one.
        this.isSetNotifyDone = false;
        this.rowData = null;
        this.rowIndex = 0;
        this.pendingSetting = null;
        // A fresh four-step queue is built on each connect, so remove() cannot fail here and the
        // first step is always READ_DEVICE_INFO.
        currentProtocolMessageQueue = buildWorkflowQueue();
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        handleWorkflow(currentWorkingflow);
    }

    @Override
    public void onDisconnect(DisconnectReason disconnectReason) {
        super.onDisconnect(disconnectReason);
        // Only a disconnect during an upgrade is reported. The worker is cancelled and a failure
        // is sent under the upgrade tag.
        if (LSUpgradeState.Upgrading == upgradeState) {
            upgradeState = LSUpgradeState.Unknown;
            if (otaHandler != null) {
                otaHandler.cancel();
            }
            otaHandler = null;
            int errorCode = LSErrorCode.AbnormalDisconnect.getCode();

            boolean bleOpened = BluetoothController.getInstance().isEnabled();
            // The error code is chosen by precedence, with the last matching check winning. It
            // defaults to AbnormalDisconnect, becomes UserCancel on a requested disconnect, and
            // becomes BluetoothUnavailable whenever the adapter is off. For example, a requested
            // disconnect with Bluetooth off reports BluetoothUnavailable.
            if (disconnectReason == DisconnectReason.Request) {
                errorCode = LSErrorCode.UserCancel.getCode();
            }
            if (!bleOpened) {
                errorCode = LSErrorCode.BluetoothUnavailable.getCode();
            }
            String msg = "file update failed,errorCode=" + errorCode;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Upgrade_Message, null, true));
            onFilePushStateChanged(mDeviceAddress, upgradeTag, LSUpgradeState.UpgradeFailure.getValue(), errorCode);
        }
    }

    @Override
    public void onCancel(int key) {
        super.onCancel(key);
    }

    @Override
    protected boolean getReconnectPermission(int reconnectCount) {
        // Reconnection is allowed whatever the attempt count.
        return true;
    }

    @Override
    protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data) {

        // Routing order matters: the custom service is matched by service UUID first, then the DFU
        // service, then individual characteristics. Anything unmatched falls through to the final
        // branch and is parsed as a blood-pressure measurement.
        if (BloodPressureUuids.BMPCustomService.equals(serviceUuid) && serviceUuid != null) {

            // Within the custom service only the error-data characteristic is decoded. Every other
            // characteristic of that service is passed up as a hex string.
            if (characteristicUuid.equals(BloodPressureUuids.BMPMeasurementErrorData)) {
                BPMErrorData errorData = new BPMErrorData(data);

                // An LSBloodPressure built with no raw bytes serves only as a carrier for the
                // error data.
                LSBloodPressure bloodPressure = new LSBloodPressure(null);
                bloodPressure.setErrorData(errorData);
                callbackDeviceData(bloodPressure);
            } else {
                callbackDeviceData(ByteUtils.bytesToHexString(data));
            }
        } else if (serviceUuid != null && serviceUuid.equals(GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID)) {
            if (otaHandler != null) {
                // DFU notifications are forwarded only while a worker exists and are otherwise
                // dropped.
                otaHandler.getGattHandler().onCharacteristicChanged(serviceUuid, characteristicUuid, data);
            }
        } else if (characteristicUuid != null && characteristicUuid.equals(BloodPressureUuids.ERROR)) {
            BPMErrorInfo errorData = new BPMErrorInfo(data);
            errorData.setBroadcastId(mDeviceInfo.getBroadcastID());
            callbackDeviceData(errorData);

        } else if (characteristicUuid != null && characteristicUuid.equals(BloodPressureUuids.CUSTOM_BIND)) {
            BPMTestSummary summary = new BPMTestSummary(data);
            summary.setBroadcastId(mDeviceInfo.getBroadcastID());
            // BindState, PhoneMac and Login summaries go to the app. A Login summary also triggers
            // the reply. A successful Bind reports the device info instead, which by then holds
            // the key stored in handlePushSetting.
            if (summary.getConfigType() == BPMTestType.BindState || summary.getConfigType() == BPMTestType.PhoneMac || summary.getConfigType() == BPMTestType.Login) {
                callbackDeviceData(summary);
                if (summary.getConfigType() == BPMTestType.Login) { // 设备的登录请求
                    handleLoginRequest(summary);
                }
            } else if (summary.getConfigType() == BPMTestType.Bind) {
                if (summary.getRespCode() == 0) {
                    callbackDeviceData(mDeviceInfo);
                }
            }
            // Every CUSTOM_BIND notification, including types not listed above, produces a setting
            // result keyed by its config type's command. Success means a response code of 0.
            notifySettingResult(summary.getConfigType().getType(), summary.getRespCode() == 0);
        } else if (characteristicUuid != null && characteristicUuid.equals(BloodPressureUuids.ADC)) { // 读取历史数据
            // 先收到总包,后收到分包,连续收到多条，分包的总包标识不变，不区分各自接口， 全局共用
            if (this.rowData == null) {
                // The first ADC packet after a reset is taken as the header and keeps index 0.
                // Each later packet inherits the header's count and start time and gets the next
                // index. For example, a header announcing 3 items followed by three packets yields
                // indexes 0, 1, 2 and 3, all with count 3. The chain is only reset by
                // enableRowDataSync or a new connection.
                rowIndex = 0;
                this.rowData = new BPMRowData(data, true);
            } else {
                int total = rowData.getCount();
                String startTime = rowData.getStartTime();
                rowIndex += 1;
                this.rowData = new BPMRowData(data, false);
                this.rowData.setIndex(rowIndex);
                this.rowData.setStartTime(startTime);
                this.rowData.setCount(total);
            }
            callbackDeviceData(this.rowData);
        } else if (characteristicUuid != null && characteristicUuid.equals(BloodPressureUuids.CUFF)) { // 心跳
            callbackDeviceData(new BPMHeartbeat(data));

        } else { // 测量数据，通过rssi 区分
            // When the parsed RSSI field is 0, the battery level from the last battery read is
            // attached. It stays 0 if the battery was never read on this instance.
            LSBloodPressure bloodPressure = new LSBloodPressure(data, true);
            bloodPressure.setBroadcastId(mDeviceInfo.getBroadcastID());
            if (bloodPressure.getBleRssi() == 0)
                bloodPressure.setBattery(batteryLevel);
            callbackDeviceData(bloodPressure);
        }
    }


    @Override
    protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid) {

        // A read completion advances the workflow only during the device-info step, but the device
        // info is reported after every read completion.
        if (GattOperationType.ReadDone == operation) {
            if (currentWorkingflow == DeviceOperationState.READ_DEVICE_INFO) {
                handleWorkflow(getNextWorkingflow());
            }
            callbackDeviceData(mDeviceInfo);

        } else if (GattOperationType.EnableDone == operation) {
            // After an enable completion, a pending setting (set for the row-data path) is
            // reported as successful under its own command and then cleared. This reports it only
            // once.
            isSetNotifyDone = true;
            if (currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {
                handleWorkflow(getNextWorkingflow());
            }
            if (pendingSetting != null) {
                notifySettingResult(pendingSetting.getCmd(), true);
                pendingSetting = null;
            }
        }

    }

    /**
     * Timeouts are ignored here, so a timed-out operation does not advance the workflow.
     */
    @Override
    protected void postGattOperationTimeout(GattOperationType operation, GattOperation operationEntity) {
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // MTU changes matter only to the upgrade worker, so they are forwarded only while
        // upgrading.
        if (LSUpgradeState.Upgrading == upgradeState) {
            if (otaHandler != null) {
                otaHandler.getGattHandler().onMtuChanged(gatt, mtu, status);
            }
        }
    }

    @Override
    protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Device-info characteristics are parsed, except the serial number, which is skipped.
        if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
            if (characteristicUuid != null) {
                if (!characteristicUuid.equals(GattUuids.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
                    parseCharacteristicReadResults(serviceUuid, characteristicUuid, data);
                }
            }
        } else if (BloodPressureUuids.FEATURE.equals(characteristicUuid)) {
            BPMFeature bpmFeature = new BPMFeature(data);
            // The feature value is only logged and is not passed to the app.
            Log.e("LS-BLE", "Blood Pressure Feature >> " + bpmFeature.toString());
        } else if (BatteryUuids.BATTERY_LEVEL.equals(characteristicUuid)) {
            if (data != null) {
                if (data.length >= 1) {
                    // Only the first byte is used, read as unsigned, so the level is 0 to 255.
                    batteryLevel = ByteUtils.toUnsignedInt(data[0]);
                }
            }
        } else if (BloodPressureUuids.BMPMeasurementTimeInterval.equals(characteristicUuid)) {
            if (data != null) {
                callbackDeviceData(new BPMTimeInterval(data));
            }
        }
        //continue to  read other GATT  Characteristics
        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet) {
        if (serviceUuid != null && serviceUuid.equals(GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID)) {
            // For DFU writes the GATT queue is advanced first, and then the worker is told the
            // write completed.
            handleNextBluetoothGattEvent();
            if (otaHandler != null) {
                otaHandler.getGattHandler().onCharacteristicWrite(serviceUuid, characteristicUuid, data, packet);
            }
        } else if (currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME || currentWorkingflow == DeviceOperationState.SYNC_BIND_STATE) {
            handleWorkflow(getNextWorkingflow());
        }
    }

    @Override
    protected void postHandleMessage(Message msg) {
    }

    @Override
    protected void postPushMessage(DeviceContext deviceContext) {
        // The checks run in order: missing data, wrong workflow state, cancel command, running
        // upgrade, upgrade command, ordinary setting. Each check ends the call when it matches.
        if (null == deviceContext) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to send setting cmd,no data.", LogType.Warning_Message, null, true));
            return;
        }
        // Pushes are rejected with ManagerStateError until the workflow has reached its final idle
        // step.
        if (currentWorkingflow != DeviceOperationState.WAITING_FOR_DISCONNECT) {
            String msg = "failed to send setting cmd,state error." + currentWorkingflow;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
            this.onSettingPushResults(mDeviceAddress, deviceContext.getMsgKey(), false, LSErrorCode.ManagerStateError);
            return;
        }
        // The value 0xFFFE (65534) cancels an upgrade. It is checked before the upgrading guard,
        // so it can stop a running upgrade.
        if (deviceContext.getCmd() == Integer.valueOf("FFFE", 16)) {
            cancelUpgrade(deviceContext.getMsgKey());
            return;
        }
        if (upgradeState == LSUpgradeState.Upgrading) {
            String msg = "no permission to push setting=" + deviceContext.getCmd() + ", file updating." + upgradeTag;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
            // While upgrading, a second 0xFFFF (65535) upgrade request is dropped without any
            // result callback. Every other command gets FileUpdating.
            if (deviceContext.getCmd() != Integer.valueOf("FFFF", 16)) {
                this.onSettingPushResults(mDeviceAddress, deviceContext.getMsgKey(), false, LSErrorCode.FileUpdating);
            }
            return;
        }
        if (deviceContext.getCmd() == Integer.valueOf("FFFF", 16)) {
            // The tag is stored before enableUpgrade runs, so all later state, progress and
            // failure callbacks use this message key.
            this.upgradeTag = deviceContext.getMsgKey();
            enableUpgrade(deviceContext.getFile(), deviceContext.getMsgKey());
            return;
        }
        handlePushSetting(deviceContext);
    }

    @Override
    protected void syncNextFile(String fileMac) {

    }

    /**
     * The queue holds four steps in order, and WAITING_FOR_DISCONNECT is last. Once it is reached
     * the workflow stays idle and setting pushes are accepted.
     */
    private Queue<ProtoMessage> buildWorkflowQueue() {

        Queue<ProtoMessage> deviceInfoReadingQueue = new LinkedList<ProtoMessage>();
        ProtoMessage readDeviceInfo = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
        ProtoMessage syncUTCTime = new ProtoMessage(DeviceOperationState.WRITE_UTC_TIME);
        ProtoMessage enableCharacteristic = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);
        ProtoMessage disconnect = new ProtoMessage(DeviceOperationState.WAITING_FOR_DISCONNECT);

        deviceInfoReadingQueue.add(readDeviceInfo);
        deviceInfoReadingQueue.add(syncUTCTime);
        deviceInfoReadingQueue.add(enableCharacteristic);
        deviceInfoReadingQueue.add(disconnect);
        return deviceInfoReadingQueue;
    }


    private void handleWorkflow(DeviceOperationState action) {
        if (action == null) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", LogType.Warning_Message, null, true));
            return;
        }
        if (action == DeviceOperationState.READ_DEVICE_INFO) {
            // These short UUID strings are handed to readCharacteristic as one batch. Each read
            // completes through postCharacteristicRead, and a read completion during this step
            // moves the workflow on.
            List<String> list = new ArrayList<String>();
            list.add("2A24");
            list.add("2A25");
            list.add("2A26");
            list.add("2A27");
            list.add("2A28");
            list.add("2A29");
            list.add("2A19");
            list.add("2A49");
            readCharacteristic(list);
        } else if (action == DeviceOperationState.ENABLE_CHARACTERISTIC) {
            // Notifications are enabled only for characteristics of the blood-pressure and DFU
            // services. Completion arrives as EnableDone, which advances the workflow.
            enableCharacteristic(collectServiceCharacteristics(), mDeviceGattService.getNotifyCharacteristics());
        } else if (action == DeviceOperationState.WRITE_UTC_TIME) {    //sync time
            String msg = "TimeSync.State=" + hasCurrentTimeCharacteristic();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
            // When the time characteristic exists, the write is queued and its completion advances
            // the workflow in postCharacteristicWrite. Otherwise the step is skipped right away by
            // recursing with the next step.
            if (hasCurrentTimeCharacteristic()) {
                sendResponsePacket(0, CurrentTime.getCurrentTime(), TimeUuids.SERVICE, TimeUuids.CURRENT_TIME);
            } else {
                handleWorkflow(getNextWorkingflow());
            }
        } else if (action == DeviceOperationState.SYNC_BIND_STATE) {
            // Follows the same pattern as the time step: the bind-state query is written if
            // CUSTOM_BIND is writable, and the step is skipped otherwise.
            if (hasCustomBindCharacteristic()) {
                BPMTestSetting setting = new BPMTestSetting(BPMTestType.BindState);
                byte[] dataBytes = setting.encodeCmdBytes();
                String msg = "SyncReq.BindState=" + ByteUtils.bytesToHexString(dataBytes);
                printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
                sendPushPacket(setting.getCmd(), dataBytes);
            } else {
                printLogMessage(getGeneralLogInfo(mDeviceAddress, "SyncReq.BindState=#,Not Support", LogType.Warning_Message, null, true));
                handleWorkflow(getNextWorkingflow());
            }
        } else if (action == DeviceOperationState.WAITING_FOR_DISCONNECT) {
            // The final step only pumps the GATT queue and schedules no further step.
            handleNextBluetoothGattEvent();
        } else {
            String msg = "failed to handle msg action,undefined=" + action;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
        }
    }

    @SuppressLint("InlinedApi")
    private synchronized void sendResponsePacket(int reqCmd, byte[] contentData, UUID serviceUuid, UUID cmdUuid) {
        // With empty content nothing is queued, so no write completion follows for this request.
        if (contentData == null || contentData.length == 0) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "#OnCommandWrite.Failed = No Data!", LogType.Warning_Message, null, true));
            return;
        }
        // The packet is queued first and the queue is then pumped. Pumping without queuing would
        // leave nothing to send.
        addRsponsePacket(contentData, serviceUuid, cmdUuid, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, reqCmd, null);
        handleNextBluetoothGattEvent();
    }

    private void notifyConnectState(LSConnectState connectState) {
        // Only these four states are mapped to ConnectState. Any other state is ignored.
        if (LSConnectState.ConnectSuccess == connectState || LSConnectState.Disconnect == connectState
                || LSConnectState.ConnectFailure == connectState || LSConnectState.Connecting == connectState) {
            this.callbackConnectState(ConnectState.fromValue(connectState.getStatus()));
        }
    }

    private List<String> collectServiceCharacteristics() {
        // Returns null rather than an empty list when the service is missing, nothing matches, or
        // an exception occurs while walking the list (for example a characteristic without a
        // service).
        if (mDeviceGattService == null || mDeviceGattService.getNotifyCharacteristics() == null)
            return null;
        try {
            List<String> list = new ArrayList<String>();
            for (BluetoothGattCharacteristic c : mDeviceGattService.getNotifyCharacteristics()) {
                UUID serviceUUID = c.getService().getUuid();
                if (BloodPressureUuids.SERVICE.equals(serviceUUID)) {
                    list.add(UuidUtils.formatUuid(c.getUuid()));
                } else if (GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID.equals(serviceUUID)) {
                    list.add(UuidUtils.formatUuid(c.getUuid()));
                }
            }
            if (list != null && list.size() > 0) {
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean hasCurrentTimeCharacteristic() {
        // Searches only the writable characteristics, returning false when the service or list is
        // missing or an exception is thrown. The two methods below follow the same pattern.
        if (mDeviceGattService == null || mDeviceGattService.getWritableCharacteristics() == null)
            return false;
        try {
            for (BluetoothGattCharacteristic c : mDeviceGattService.getWritableCharacteristics()) {
                if (TimeUuids.CURRENT_TIME.equals(c.getUuid())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    private boolean hasCustomBindCharacteristic() {
        if (mDeviceGattService == null || mDeviceGattService.getWritableCharacteristics() == null)
            return false;
        try {
            for (BluetoothGattCharacteristic c : mDeviceGattService.getWritableCharacteristics()) {
                if (BloodPressureUuids.CUSTOM_BIND.equals(c.getUuid())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    private boolean hasAdcCharacteristic() {
        // Searches the notify list rather than the writable list, because ADC data arrives only as
        // notifications.
        if (mDeviceGattService == null || mDeviceGattService.getNotifyCharacteristics() == null)
            return false;
        try {
            for (BluetoothGattCharacteristic c : mDeviceGattService.getNotifyCharacteristics()) {
                if (BloodPressureUuids.ADC.equals(c.getUuid())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    private void notifySettingResult(int cmd, boolean pushResult) {
        // The key is rebuilt from the command and this address, so it matches only pushes whose
        // key was built the same way. The error code is Success even when pushResult is false.
        String key = UuidUtils.buildMsgKey(cmd, this.mDeviceAddress);
        onSettingPushResults(mDeviceAddress, key, pushResult, LSErrorCode.Success);
    }

    private void sendPushPacket(int cmd, byte[] data) {
        if (data == null || data.length == 0) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to send push cmd,no data.", LogType.Warning_Message, null, true));
            return;
        }
        // Every push goes to CUSTOM_BIND in the blood-pressure service with an acknowledged write,
        // and the queue is pumped right after.
        addRsponsePacket(data, BloodPressureUuids.SERVICE, BloodPressureUuids.CUSTOM_BIND, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, cmd, null);
        handleNextBluetoothGattEvent();
    }

    // 设备登录请求
    private void handleLoginRequest(BPMTestSummary testData) {
        // Without a stored key there is nothing to answer with, so the login request is ignored.
        if (mDeviceInfo == null || mDeviceInfo.getPassword() == null) {
            String msg = "failed to resp login request,missing key";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
            return;
        }
        // The reply is sent only when the device's request matches the stored key, and it carries
        // that same key. Keys are masked in the logs.
        if (testData.checkBindKey(mDeviceInfo.getPassword())) {
            String msg = "LoginResp.key=***";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
            BPMTestSetting setting = new BPMTestSetting(BPMTestType.Login);
            setting.setKey(mDeviceInfo.getPassword());
            sendPushPacket(setting.getCmd(), setting.encodeCmdBytes());
        } else {
            String msg = "failed to resp login request,devKey=***; appKey=***";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
        }
    }

    //开启接收分包通道
    private void enableRowDataSync() {
        // Clearing rowData makes the next ADC packet count as a header with index 0.
        this.rowData = null;
        this.rowIndex = 0;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "Sync.RowData", LogType.Warning_Message, null, true));
        List<String> list = new ArrayList<String>();
        list.add("fe59");
        // Enabling this one characteristic ends in EnableDone, where the pending GetRowData
        // setting is reported as successful.
        enableCharacteristic(list, mDeviceGattService.getNotifyCharacteristics());
    }

    /**
     * Holds the setting whose result is reported on the next enable completion. It is replaced or
     * cleared on every push.
     */
    private BPMTestSetting pendingSetting;

    private void handlePushSetting(DeviceContext deviceContext) {
        // pendingSetting is cleared when the new context carries no BPMTestSetting.
        pendingSetting = null;
        if (deviceContext.getSyncSetting() != null && deviceContext.getSyncSetting() instanceof BPMTestSetting) {
            pendingSetting = (BPMTestSetting) deviceContext.getSyncSetting();
        }
        // When CUSTOM_BIND is writable, a Bind setting stores its key in the device info before
        // sending. Later Bind and Login responses then use that key. GetRowData skips the write
        // and only enables history notifications.
        if (hasCustomBindCharacteristic()) {
            String extend = "#";
            if (pendingSetting != null && pendingSetting.getType() == BPMTestType.Bind) {
                extend = "***";
                this.mDeviceInfo.setPassword(pendingSetting.getKey());
            } else if (pendingSetting != null && pendingSetting.getType() == BPMTestType.GetRowData) {
                enableRowDataSync();
                return;
            }
            String msg = "SyncReq.BindState=" + ByteUtils.bytesToHexString(deviceContext.getData()) + "; Key=" + extend;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
            sendPushPacket(deviceContext.getCmd(), deviceContext.getData());
        } else if (hasAdcCharacteristic() && pendingSetting != null) {
            if (pendingSetting.getType() == BPMTestType.GetRowData) {
                enableRowDataSync();
            } else {
                String msg = "failed to sync row data,not support=" + deviceContext.getCmd();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
                onSettingPushResults(mDeviceAddress, deviceContext.getMsgKey(), false, LSErrorCode.DeviceUnsupported);
            }
        } else {
            String msg = "failed to send setting cmd,not support=" + deviceContext.getCmd();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, LogType.Warning_Message, null, true));
            onSettingPushResults(mDeviceAddress, deviceContext.getMsgKey(), false, LSErrorCode.DeviceUnsupported);
        }
    }

    private int batteryLevel;
    // 历史数据接收 变量
    private BPMRowData rowData;
    private int rowIndex;

    /* 升级 */
    private String upgradeTag;
    private File upgradeFile;
    private LSUpgradeState upgradeState;
    private OtaWorker otaHandler;
    private int packetSize = 20;

    public void enableUpgrade(File file, String tag) {
        // An invalid file is reported as a failure under the given tag, and upgradeState stays
        // unchanged.
        if (!OtaFileManager.getInstance().checkFile(mDeviceAddress, file, null)) {
            onFilePushStateChanged(mDeviceAddress, tag, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.FileFormatError.getCode());
            return;
        }
        String msg = "enable upgrade service for cmd=" + tag + ", otaPlugin=" + otaHandler;
        printLogMessage(getSupperLogInfo(mDeviceAddress, msg, LogType.Upgrade_Message, null, true));
        this.upgradeFile = file;
        // The state is set to Upgrading even when a worker already exists. A new worker is created
        // and started only when none is held.
        this.upgradeState = LSUpgradeState.Upgrading;
        // 启动升级
        if (otaHandler == null) {
            otaHandler = new OtaWorker(this, this.mDeviceAddress, this.upgradeFile);
            otaHandler.start();
        }

    }

    public void notifyNextTask() {
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "notify next task from plugin.", LogType.Warning_Message, null, true));
        // Lets the worker pump the shared GATT queue when it needs the next queued operation sent.
        handleNextBluetoothGattEvent();
    }

    public void sendDfuResponsePacket(byte[] commandBytes, UUID characteristicUuid, int writeType) {
        // Any write type other than WRITE_TYPE_NO_RESPONSE is sent as an acknowledged write.
        // Command 0 is used because DFU packets have no setting command.
        int writeProperties = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType) {
            writeProperties = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }
        this.addRsponsePacket(commandBytes, GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID, characteristicUuid, writeProperties, 0, null);
        handleNextBluetoothGattEvent();
    }

    public void sendDfuResponseBytes(byte[] commandBytes, UUID characteristicUuid, int writeType) {
        // Maps the write type the same way as sendDfuResponsePacket but queues through
        // addResponseBytes, then pumps the queue.
        int writeProperties = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if (BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == writeType) {
            writeProperties = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }
        this.addResponseBytes(commandBytes, GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID, characteristicUuid, writeProperties, 0, null);
        handleNextBluetoothGattEvent();
    }

    public boolean setMtu(int mtu) {
        // Returns whatever requestMtu reports. The new MTU itself comes back through
        // postMtuChanged.
        return this.requestMtu(mtu);
    }

    public void onUpgradeStateChanged(LSUpgradeState updateResult, int code) {
        // Success and failure both clear the upgrade state and drop the worker, so a later 0xFFFF
        // request is accepted. Any other state is only forwarded.
        if (LSUpgradeState.UpgradeSuccess == updateResult) {
            upgradeState = LSUpgradeState.Unknown;
            otaHandler = null;
            onFilePushStateChanged(mDeviceAddress, upgradeTag, updateResult.getValue(), code);
        } else if (LSUpgradeState.UpgradeFailure == updateResult) {
            upgradeState = LSUpgradeState.Unknown;
            otaHandler = null;
            onFilePushStateChanged(mDeviceAddress, upgradeTag, updateResult.getValue(), code);
        } else {
            onFilePushStateChanged(mDeviceAddress, upgradeTag, updateResult.getValue(), code);
        }
    }

    public void onUpgradeProgress(int progress) {
        // Progress is reported under the tag stored when the upgrade was requested.
        onFilePushProgressChanged(mDeviceAddress, upgradeTag, progress);
    }

    private void cancelUpgrade(String setting) {
        // The failure with UserCancel is reported under the current upgrade tag before that tag is
        // cleared. The cancel command is then acknowledged as successful under its own key. Both
        // callbacks are sent even when no upgrade is running.
        this.onFilePushStateChanged(mDeviceAddress, upgradeTag, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.UserCancel.getCode());
        if (otaHandler != null) {
            otaHandler.cancel();
        }
        upgradeState = LSUpgradeState.Unknown;
        otaHandler = null;
        upgradeTag = null;
        onSettingPushResults(mDeviceAddress, setting, true, LSErrorCode.Success);
    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value) {
        // While upgrading, the worker decides whether data on a characteristic is logged.
        // Otherwise logging is always allowed.
        if (upgradeState == LSUpgradeState.Upgrading && otaHandler != null) {
            return otaHandler.checkPrintPermission(characteristicUuid, length, value);
        }
        return true;
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

}
