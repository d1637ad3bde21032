/*
 * Runs the ECG device's side of a BLE connection. On connect it resets per-connection state and
 * steps through a fixed queue: read device info, disable notifications, enable notifications, then
 * wait for data, at which point the connection is reported as successful. Setting pushes are
 * written to the ECG write characteristic and remembered by command code until a response frame on
 * the same characteristic confirms or rejects them. ECG notifications go through the shared
 * EcgPacketParser, which calls back into onEcgPacket. Firmware upgrades are handed to an
 * OtaWorker, and DFU-service writes, notifications and MTU changes are forwarded to its GATT
 * handler while it runs.
 */
package com.calrovia.plugin.ble.device.proto.ecg;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.data.IDeviceSetting;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSProtocolType;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.ecg.BTEcgConfigCmd;
import com.calrovia.plugin.ble.data.ecg.BTEcgData;
import com.calrovia.plugin.ble.data.ecg.BTEcgConfigSetting;
import com.calrovia.plugin.ble.data.ecg.BTEcgStateInfo;
import com.calrovia.plugin.ble.device.logic.PushManager;
import com.calrovia.plugin.ble.device.logic.push.DeviceSyncState;
import com.calrovia.plugin.ble.device.logic.push.GattClientRegistry;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.proto.BatteryUuids;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.OtaFileManager;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.link.BluetoothController;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattOperation;
import com.calrovia.plugin.ble.link.gatt.GattOperationType;
import com.calrovia.plugin.ble.link.gatt.GattPacket;
import com.calrovia.plugin.ble.link.gatt.GattService;
import com.calrovia.plugin.ble.link.gatt.GattStateCallback;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

@SuppressLint({"DefaultLocale", "InlinedApi"})
public class EcgProtocol extends BaseDeviceProtocol implements EcgCallback, OtaWorker.Host {
    // current ble transmission unit.
    private int packetSize = 20;
    // Upgrading from a successful startUpgrade until a final state, cancel or disconnect; Unknown
    // otherwise. Pushes other than cancel are refused while it is Upgrading.
    private LSUpgradeState upgradeState;
    private File upgradeFile;
    // Message key of the upgrade request; every file-push state and progress callback is reported
    // under this key.
    private String pendingSettingKey;

    // Non-null only while an upgrade runs. DFU-service GATT events are forwarded to it, and it is
    // dropped on success, failure, cancel or a new connection.
    private OtaWorker otaWorker;
    // Response frame being assembled from WRITE_ECG notifications; null between frames, so the
    // next fragment starts a new frame.
    private EcgResp ecgFrame;
    // Maps a command code in upper-case hex ("%02X", e.g. 10 → "0A") to the message key waiting
    // for its device response. A second push of the same command replaces the earlier key. It is
    // recreated on connect and on disconnect.
    private Map<String, String> pendingPushes;
    // Raw unsigned battery byte: bit 7 is the charging flag and bits 0–6 the level, decoded on
    // ReadDone.
    private int batteryLevel;
    private boolean ecgNotifyEnabled;

    public EcgProtocol(String macAddress) {
        super(macAddress);
    }

    // Lets the plugin layer advance the GATT operation queue from outside the callback flow.
    public void notifyNextTask() {
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "notify next task from plugin.", LogType.Warning_Message, null, true));
        handleNextBluetoothGattEvent();
    }

    // If the file check fails, it reports UpgradeFailure with FileFormatError and leaves
    // upgradeState untouched. A worker is created only when none exists, so a repeat call during
    // an upgrade keeps the running worker and the file it was built with.
    public void startUpgrade(File firmware, String settingId) {
        if (!OtaFileManager.getInstance().checkFile(mDeviceAddress, firmware, null)) {
            onFilePushStateChanged(mDeviceAddress, settingId, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.FileFormatError.getCode());
            return;
        }
        final String message = "enable upgrade service for cmd=" + settingId + ", otaPlugin=" + otaWorker;
        printLogMessage(getSupperLogInfo(mDeviceAddress, message, LogType.Upgrade_Message, null, true));
        upgradeFile = firmware;
        upgradeState = LSUpgradeState.Upgrading;
        if (otaWorker == null) {
            otaWorker = new OtaWorker(this, mDeviceAddress, upgradeFile);
            otaWorker.start();
        }
    }

    // Queues a packet for the OTA worker on the DFU service and then runs the queue. A typeFlag of
    // 1 passes write type 1 (WRITE_TYPE_NO_RESPONSE); any other flag passes 2
    // (WRITE_TYPE_DEFAULT).
    public void sendDfuResponsePacket(final byte[] data, final UUID service, final int typeFlag) {
        addRsponsePacket(data, GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID, service, (1 == typeFlag) ? 1 : 2, 0, null);
        handleNextBluetoothGattEvent();
    }

    // Same as sendDfuResponsePacket, but queues the payload through addResponseBytes instead of
    // addRsponsePacket.
    public void sendDfuResponseBytes(final byte[] data, final UUID service, final int typeFlag) {
        addResponseBytes(data, GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID, service, (1 == typeFlag) ? 1 : 2, 0, null);
        handleNextBluetoothGattEvent();
    }

    public boolean setMtu(int mtu) {
        return requestMtu(mtu);
    }

    // Success and failure are terminal: both clear upgradeState and the worker so new pushes are
    // accepted again. Any other state is only forwarded. Every state is reported under
    // pendingSettingKey.
    public void onUpgradeStateChanged(LSUpgradeState state, int errorCode) {
        if (LSUpgradeState.UpgradeSuccess == state) {
            upgradeState = LSUpgradeState.Unknown;
            otaWorker = null;
            onFilePushStateChanged(this.mDeviceAddress, pendingSettingKey, state.getValue(), errorCode);
            return;
        }
        if (LSUpgradeState.UpgradeFailure == state) {
            upgradeState = LSUpgradeState.Unknown;
            otaWorker = null;
        }
        onFilePushStateChanged(this.mDeviceAddress, pendingSettingKey, state.getValue(), errorCode);
    }

    public void onUpgradeProgress(int percent) {
        this.onFilePushProgressChanged(this.mDeviceAddress, pendingSettingKey, percent);
    }

    /**
     * OVERRIDE PARENT METHODS.
     */
    @Override
    public void init(Context context, Handler handler, GattStateCallback callback) {
        super.init(context, handler, callback);
    }

    @Override
    public void onConnected(GattConnectionWorker worker, GattService service, int status) {
        super.onConnected(worker, service, status);
        this.mDeviceInfo = (LSDeviceInfo) worker.getConnectParams();
        // Clears any sync state left from an earlier session for this address before registering
        // this connection's worker handler.
        DeviceSyncState state = GattClientRegistry.getInstance().find(mDeviceAddress);
        if (state != null) {
            state.clear(this.mDeviceAddress);
        }
        GattClientRegistry.getInstance().register(this.mDeviceAddress, mWorkerHandler);
        // Everything from here on is per-connection state. Resetting it before the workflow starts
        // keeps frames, pending pushes or an upgrade from a previous link from leaking into this
        // one.
        pendingPushes = new ConcurrentSkipListMap<>();
        ecgFrame = null;
        pendingSettingKey = null;
        upgradeFile = null;
        currentCmdVersion = null;
        isSetNotifyDone = false;
        otaWorker = null;
        ecgNotifyEnabled = false;
        upgradeState = LSUpgradeState.Unknown;
        // The parser is a shared singleton, so partial data buffered from the last connection must
        // be dropped.
        EcgPacketParser.getInstance().reset();
        currentProtocolMessageQueue = createWorkflowQueue();
        // Takes the first step (READ_DEVICE_INFO) off the queue and starts it; later steps are
        // driven by GATT completion callbacks.
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        runWorkflowStep(currentWorkingflow);
    }

    @Override
    public void onDisconnect(DisconnectReason reason) {
        // Any push still waiting for a response is failed with DeviceNotConnected by
        // clearPendingPushes.
        super.onDisconnect(reason);
        PushManager.getInstance().cancelPendingMessages(this.mDeviceAddress);
        clearPendingPushes();
        if (LSUpgradeState.Upgrading == upgradeState) {
            upgradeState = LSUpgradeState.Unknown;

            // Error code precedence: AbnormalDisconnect by default, UserCancel for a requested
            // disconnect, and BluetoothUnavailable overrides both because it is checked last. For
            // example, a requested disconnect with Bluetooth off reports BluetoothUnavailable.
            int errorCode = LSErrorCode.AbnormalDisconnect.getCode();

            boolean stateFlag = BluetoothController.getInstance().isAvailable();
            if (reason == DisconnectReason.Request) {
                errorCode = LSErrorCode.UserCancel.getCode();
            }
            if (!stateFlag) {
                errorCode = LSErrorCode.BluetoothUnavailable.getCode();
            }
            final String message = "file update failed,errorCode=" + errorCode;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, message, LogType.Upgrade_Message, null, true));
            onFilePushStateChanged(this.mDeviceAddress, pendingSettingKey, LSUpgradeState.UpgradeFailure.getValue(), errorCode);
        }
    }

    @Override
    public void onCancel(int stateFlag) {
        super.onCancel(stateFlag);
        PushManager.getInstance().cancelPendingMessages(this.mDeviceAddress);
    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value) {
        // During an upgrade the worker decides whether a written packet is logged; otherwise every
        // write is logged.
        if (upgradeState == LSUpgradeState.Upgrading && otaWorker != null) {
            return otaWorker.checkPrintPermission(characteristicUuid, length, value);
        }
        return true;
    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    @Override
    protected String getCurrentStatus() {
        return null;
    }

    @Override
    protected void syncNextFile(String sensorId) {
    }

    @Override
    protected boolean getReconnectPermission(int reconnectCount) {
        return super.checkReconnectPermission(reconnectCount, 5, 3);
    }

    @Override
    protected void postPushMessage(DeviceContext request) {
        // Order of checks: not connected fails at once, and cancel (0xFFFE) is handled even
        // mid-upgrade. During an upgrade, a repeated upgrade request (0xFFFF) is only logged with
        // no result callback, and all other commands fail with FileUpdating.
        if (LSConnectState.ConnectSuccess != this.getDeviceConnectState()) {
            onSettingPushResults(this.mDeviceAddress, request.getMsgKey(), false, LSErrorCode.DeviceNotConnected);
            return;
        }
        if (request.getCmd() == 0xFFFE) {
            this.cancelUpgrade(request.getMsgKey());
            return;
        }
        String message = null;
        if (upgradeState == LSUpgradeState.Upgrading) {
            message = "no permission to push setting=" + request.getCmd() + ", file updating." + pendingSettingKey;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, message, LogType.Warning_Message, null, true));
            if (request.getCmd() == 0xFFFF) {
                return;
            }
            onSettingPushResults(this.mDeviceAddress, request.getMsgKey(), false, LSErrorCode.FileUpdating);
            return;
        }
        if (request.getCmd() == 0xFFFF) {
            // The key is stored before startUpgrade so that even its immediate FileFormatError
            // failure is reported under the right key.
            pendingSettingKey = request.getMsgKey();
            startUpgrade(request.getFile(), request.getMsgKey());
        } else {
            if (request.getData() != null) {
                final int settingCmd = request.getCmd();
                // These checks only log when the setting turns realtime or history streaming on;
                // the command is sent the same way either way.
                if (isSettingActive(request.getSyncSetting(), BTEcgConfigCmd.RealtimeData, settingCmd)) {
                    message = "#Packet.Clear=" + BTEcgConfigCmd.getType(settingCmd).toString();
                    printLogMessage(getGeneralLogInfo(mDeviceAddress, message, LogType.Warning_Message, null, true));
                } else if (isSettingActive(request.getSyncSetting(), BTEcgConfigCmd.SyncHistoryData, settingCmd)) {
                    message = "#HistoryPacket.Clear=" + BTEcgConfigCmd.getType(settingCmd).toString();
                    printLogMessage(getGeneralLogInfo(mDeviceAddress, message, LogType.Warning_Message, null, true));
                }
                final byte[] data = request.getData();
                // The command is recorded before sending, so onPushConfirm can match the device's
                // response by the same hex key.
                pendingPushes.put(String.format("%02X", request.getCmd()), request.getMsgKey());
                sendEcgCommand(settingCmd, data, GattUuids.SERVICE_UUID_ECG, GattUuids.CHARACTERISTIC_UUID_WRITE_ECG);
            } else {
                // A push with no encoded payload cannot be sent, so it is rejected as
                // DeviceUnsupported.
                onSettingPushResults(this.mDeviceAddress, request.getMsgKey(), false, LSErrorCode.DeviceUnsupported);
            }
        }
    }

    // Returns true only when the setting is a BTEcgConfigSetting, targetCmd maps to configCmd, and
    // the matching flag is set: isStateOfRealtime for RealtimeData, or the sync control's
    // isHistoryDataSync for SyncHistoryData. A null sync control gives false.
    private boolean isSettingActive(IDeviceSetting deviceSetting, BTEcgConfigCmd configCmd, int targetCmd) {
        if (deviceSetting != null && deviceSetting instanceof BTEcgConfigSetting) {
            BTEcgConfigSetting setting = (BTEcgConfigSetting) deviceSetting;
            if (BTEcgConfigCmd.getType(targetCmd) != configCmd) {
                return false;
            }
            if (configCmd == BTEcgConfigCmd.RealtimeData) {
                return setting.isStateOfRealtime();
            } else if (configCmd == BTEcgConfigCmd.SyncHistoryData) {
                if (setting.getSyncControl() != null) {
                    return setting.getSyncControl().isHistoryDataSync();
                }
            }
            return false;
        }
        return false;
    }

    @Override
    protected void postGattOperationTimeout(GattOperationType operation, GattOperation expectedOperation) {
        // A timed-out GATT operation is not retried here; the queue simply moves on to the next
        // event.
        this.handleNextBluetoothGattEvent();
    }

    @Override
    protected void postHandleMessage(Message msg) {
        if (msg != null && msg.obj != null) {
        }
    }

    @Override
    protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid) {
        // Once the workflow has reached WAITING_TO_RECEIVE_DATA, later enable and disable
        // completions only advance the GATT queue and do not restart workflow steps.
        if (GattOperationType.DisableDone == operation) {
            if (GattUuids.CHARACTERISTIC_UUID_NOTIFY_ECG_DATA.equals(characteristicUuid)) {
                ecgNotifyEnabled = false;
            }
            if (currentWorkingflow == DeviceOperationState.WAITING_TO_RECEIVE_DATA) {
                handleNextBluetoothGattEvent();
                return;
            }
            // A disable completion moves the workflow to its next step, normally
            // ENABLE_CHARACTERISTIC.
            runWorkflowStep(getNextWorkingflow());
        } else if (GattOperationType.EnableDone == operation) {
            if (GattUuids.CHARACTERISTIC_UUID_NOTIFY_ECG_DATA.equals(characteristicUuid)) {
                ecgNotifyEnabled = true;
            }
            if (currentWorkingflow == DeviceOperationState.WAITING_TO_RECEIVE_DATA) {
                handleNextBluetoothGattEvent();
                return;
            }
            onNotifyStateDone(operation, serviceUuid, characteristicUuid);
        } else if (GattOperationType.ReadDone == operation) {
            if (currentWorkingflow == DeviceOperationState.READ_DEVICE_INFO) {
                mDeviceInfo.setProtocolType(LSProtocolType.Ecg.toString());
                // Example: a battery byte of 0xD5 (213) gives charging = true and battery = 0x55 =
                // 85.
                boolean charging = (batteryLevel & 0x80) >> 7 == 1;
                int battery = (batteryLevel & 0x7F);
                mDeviceInfo.setBattery(battery);
                mDeviceInfo.setCharging(charging);
                // A fixed software version is filled in when the device-info reads supplied none.
                if (mDeviceInfo.getSoftwareVersion() == null) {
                    mDeviceInfo.setSoftwareVersion("01.00.10");
                }
                String message = mDeviceInfo.toInfo();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, message, LogType.Callback_Msg, null, true));
                callbackDeviceData(mDeviceInfo);
                runWorkflowStep(getNextWorkingflow());
            } else {
                // Reads outside the device-info step only advance the GATT queue.
                handleNextBluetoothGattEvent();
            }
        } else {
            this.handleNextBluetoothGattEvent();
        }
    }

    @Override
    protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
            // Device-info results are parsed into mDeviceInfo by the base class; the battery byte
            // is only stored here and decoded when ReadDone arrives.
            parseCharacteristicReadResults(serviceUuid, characteristicUuid, data);

        } else if (BatteryUuids.BATTERY_LEVEL.equals(characteristicUuid)) {
            if (data != null && data.length >= 1) {
                batteryLevel = ByteUtils.toUnsigned(data[0]);
            }
        }
        this.handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet) {
        // DFU writes advance the queue before the worker is told, so a follow-up write queued by
        // the worker is not held behind this one.
        if (serviceUuid.equals(GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID)) {
            this.handleNextBluetoothGattEvent();
            if (otaWorker != null) {
                otaWorker.getGattHandler().onCharacteristicWrite(serviceUuid, characteristicUuid, data, packet);
            }
        } else if (currentWorkingflow == DeviceOperationState.WAITING_TO_RECEIVE_DATA) {
            this.handleNextBluetoothGattEvent();
            return;
        }
    }

    @Override
    protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        if (serviceUuid.equals(GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID)) {
            if (otaWorker != null) {
                otaWorker.getGattHandler().onCharacteristicChanged(serviceUuid, characteristicUuid, data);
            }
        } else if (serviceUuid.equals(GattUuids.SERVICE_UUID_ECG)) {
            // Notifications on the write characteristic carry command responses, while the two
            // notify characteristics carry realtime (false) and history (true) ECG data for the
            // parser.
            if (characteristicUuid.equals(GattUuids.CHARACTERISTIC_UUID_WRITE_ECG)) {
                onEcgPacketReceived(data);
            } else if (characteristicUuid.equals(GattUuids.CHARACTERISTIC_UUID_NOTIFY_ECG_DATA)) {
                EcgPacketParser.getInstance().process(data, false, this);
            } else if (characteristicUuid.equals(GattUuids.CHARACTERISTIC_UUID_NOTIFY_ECG_HISTORY_DATA)) {
                EcgPacketParser.getInstance().process(data, true, this);
            }
        }
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // During an upgrade the MTU result belongs to the OTA worker, and packetSize is left
        // unchanged.
        if (LSUpgradeState.Upgrading == upgradeState) {
            if (otaWorker != null) {
                otaWorker.getGattHandler().onMtuChanged(gatt, mtu, status);
            }
        } else {
            // mtu: package(packet head have 3 bytes) + packet size.
            packetSize = mtu - 3;
            // An MTU of 3 or less would leave no payload, so the size falls back to 20. For
            // example, an MTU of 247 gives 244, while 3 gives 20.
            packetSize = packetSize > 0 ? packetSize : 20;
            String message = "EcgSyncWorker.onMtuChanged:" + mtu + "(" + packetSize + ")" + "; staus=" + status;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, message, LogType.Warning_Message, null, true));
            if (currentWorkingflow == DeviceOperationState.RESET_MTU) {
                runWorkflowStep(getNextWorkingflow());
            }
        }
    }

    /**
     * PRIVATE METHOD SECTION.
     */
    private Queue<ProtoMessage> createWorkflowQueue() {
        // Fixed connection workflow. WAITING_TO_RECEIVE_DATA is last, and reaching it is what
        // reports ConnectSuccess.
        Queue<ProtoMessage> queue = new LinkedList<>();
        ProtoMessage readDeviceInfoMsg = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
        ProtoMessage disableCharactersMsg = new ProtoMessage(DeviceOperationState.DISABLE_CHARACTERISTIC);
        ProtoMessage enableCharactersMsg = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);
        ProtoMessage waitToStartMsg = new ProtoMessage(DeviceOperationState.WAITING_TO_RECEIVE_DATA);
        queue.add(readDeviceInfoMsg);
        queue.add(disableCharactersMsg);
        queue.add(enableCharactersMsg);
        queue.add(waitToStartMsg);
        return queue;
    }

    private void runWorkflowStep(DeviceOperationState action) {
        if (action == null) {
            final String message = "failed to handle msg action,is null.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, message, LogType.Warning_Message, null, true));
        } else {
            // Starts the device-info reads; each read result and its ReadDone come back through
            // postCharacteristicRead and postCharacteristicActionStateChange.
            if (action == DeviceOperationState.READ_DEVICE_INFO) {
                List<String> list = new ArrayList<>();
                list.add("2A24");
                list.add("2A25");
                list.add("2A26");
                list.add("2A27");
                list.add("2A28");
                list.add("2A29");
                list.add("2A19");
                this.readCharacteristic(null);
            } else if (action == DeviceOperationState.RESET_MTU) {
                // RESET_MTU does no work here and passes straight to the next step.
                this.runWorkflowStep(getNextWorkingflow());
            } else if (action == DeviceOperationState.DISABLE_CHARACTERISTIC) {
                List<String> list = new ArrayList<>();
                list.add("FFA3");
                list.add("FFA1");
                list.add("FFA2");
                list.add("A701");
                // The short characteristic ids are combined with the service's enable list by the
                // base class, which reports each completion as DisableDone.
                disableCharacteristic(list, mDeviceGattService.getEnableCharacteristics());

            } else if (action == DeviceOperationState.ENABLE_CHARACTERISTIC) {
                List<String> list = new ArrayList<>();
                list.add("FFA3");
                list.add("FFA1");
                list.add("FFA2");
                list.add("A701");

                enableCharacteristic(list, mDeviceGattService.getEnableCharacteristics());

            } else if (action == DeviceOperationState.WAITING_TO_RECEIVE_DATA) {
                // Success is reported only after reads and notification setup finish, so callers
                // see the device connected once data can arrive.
                this.notifyConnectState(LSConnectState.ConnectSuccess);
                final String message = "waiting for measurement data update...";
                printLogMessage(getGeneralLogInfo(mDeviceAddress, message, LogType.Warning_Message, null, true));
            } else {
                final String message = "failed to handle msg action,undefined=" + action;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, message, LogType.Warning_Message, null, true));
            }
        }
    }

    private void cancelUpgrade(String settingId) {
        // The upgrade's own key gets the UserCancel failure before pendingSettingKey is cleared;
        // then the cancel request itself is reported as successful under its own key.
        onFilePushStateChanged(this.mDeviceAddress, pendingSettingKey, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.UserCancel.getCode());
        if (otaWorker != null) {
            otaWorker.cancel();
        }
        upgradeState = LSUpgradeState.Unknown;
        otaWorker = null;
        pendingSettingKey = null;
        onSettingPushResults(this.mDeviceAddress, settingId, true, LSErrorCode.Success);
    }

    private void notifyConnectState(LSConnectState state) {
        // Only these four states are forwarded, converted to ConnectState by their status value.
        if (LSConnectState.ConnectSuccess == state || LSConnectState.Disconnect == state || LSConnectState.ConnectFailure == state || LSConnectState.Connecting == state) {
            callbackConnectState(ConnectState.fromValue(state.getStatus()));
        }
    }

    private void onNotifyStateDone(GattOperationType state, UUID serviceId, UUID characteristicId) {
        isSetNotifyDone = true;
        // Advances only from ENABLE_CHARACTERISTIC, so enable completions seen in other steps only
        // set the flag.
        if (currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {
            currentWorkingflow = getNextWorkingflow();
            this.runWorkflowStep(currentWorkingflow);
        }
    }

    private void onEcgPacketReceived(byte[] packet) {
        // Fragments are appended until the frame reports completion. Each completed frame is
        // delivered once, then cleared.
        if (ecgFrame == null) {
            ecgFrame = new EcgResp(packet);
        } else {
            ecgFrame.append(packet);
        }
        if (ecgFrame.isCompleted()) {
            // A QueryState response is delivered as a BTEcgStateInfo built from the payload and
            // always confirms its push as successful. Any other command succeeds only when the
            // response code is 1.
            if (ecgFrame.getReqCmd() == BTEcgConfigCmd.QueryState.getCmd()) {
                callbackDeviceData(new BTEcgStateInfo(ecgFrame.getPayload()));
                onPushConfirm(ecgFrame.getReqCmd(), true);
            } else {
                boolean state = (ecgFrame.getResp() == 1);
                onPushConfirm(ecgFrame.getReqCmd(), state);
                callbackDeviceData(ecgFrame);
            }
            ecgFrame = null;
        }
    }

    @SuppressLint("InlinedApi")
    private synchronized void sendEcgCommand(int cmd, byte[] payload, UUID serviceId, UUID characteristicId) {
        if (payload == null || payload.length == 0) {
            final String message = "#OnCommandWrite.Failed = No Data!";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, message, LogType.Warning_Message, null, true));
            return;
        }
        addRsponsePacket(payload, serviceId, characteristicId, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, cmd, null);
        handleNextBluetoothGattEvent();
    }

    private void onPushConfirm(int cmd, boolean valid) {
        // With nothing pending, device responses (including unsolicited ones) are ignored.
        if (pendingPushes == null || pendingPushes.size() == 0) {
            return;
        }
        final String key = String.format("%02X", cmd);
        // Removing the key means each push gets one result; a response whose command has no entry
        // is logged with a null key and ignored.
        final String settingId = pendingPushes.remove(key);
        {
            final String message = "#PushConfirm.Cmd=" + key + "; Key=" + settingId + "; State=" + valid;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, message, LogType.Warning_Message, null, true));
        }
        if (settingId == null) {
            return;
        }
        if (valid) {
            onSettingPushResults(this.mDeviceAddress, settingId, true, LSErrorCode.Success);
        } else {
            // A rejection from the device is reported to the caller as DeviceUnsupported.
            onSettingPushResults(this.mDeviceAddress, settingId, false, LSErrorCode.DeviceUnsupported);
        }
    }

    private void clearPendingPushes() {
        // Every still-pending push is failed before the map is replaced, so no caller is left
        // waiting after the link drops.
        if (pendingPushes != null && pendingPushes.size() > 0) {
            for (String settingId : pendingPushes.values()) {
                final String message = "#PushConfirm.Cmd=" + settingId + "; State=NO";
                printLogMessage(getGeneralLogInfo(mDeviceAddress, message, LogType.Warning_Message, null, true));
                onSettingPushResults(this.mDeviceAddress, settingId, false, LSErrorCode.DeviceNotConnected);
            }
        }
        pendingPushes = new ConcurrentSkipListMap<>();
    }

    @Override
    public void onEcgPacket(EcgPacket packet) {
        // Called by EcgPacketParser for every packet it decodes from the notify characteristics.
        if (packet != null) {
            // Rates that EcgUtils converts reach the app as BTEcgData, the others as the packet.
            BTEcgData ecgData = EcgUtils.toEcgData(packet);
            callbackDeviceData(ecgData != null ? ecgData : packet);
        } else {
            final String message = "failed to callback ecg packet,is null";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, message, LogType.Warning_Message, null, true));
        }
    }

    @Override
    public void onDebugMessage(String message, boolean save) {
    }
}
