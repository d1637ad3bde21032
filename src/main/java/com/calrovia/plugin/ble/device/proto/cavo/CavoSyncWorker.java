/*
 * Runs one wearable's BLE session: a fixed handshake after connect, then setting pushes, config
 * queries, battery reads, history sync and file updates. onConnected resets per-connection state,
 * queues seven workflow steps and runs the first. Later steps run when the matching GATT callback,
 * login reply or ack arrives. Packets on the notify characteristic are parsed into OtaPacket
 * objects: non-ack packets are acked back and passed to handleControlMessage, and acks are matched
 * against whichever request is pending. upgradeState, otaSession and otaResource are shared by
 * both update paths and decide whether pushes, reconnects and MTU or write callbacks go to the
 * update session.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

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
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.tracker.ATBatteryInfo;
import com.calrovia.plugin.ble.data.tracker.ATCmdProfile;
import com.calrovia.plugin.ble.data.tracker.ATConfigItemData;
import com.calrovia.plugin.ble.data.tracker.ATControlCmd;
import com.calrovia.plugin.ble.data.tracker.ATDataProfile;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATDeviceInfo;
import com.calrovia.plugin.ble.data.tracker.ATExerciseData;
import com.calrovia.plugin.ble.data.tracker.ATExerciseSummary;
import com.calrovia.plugin.ble.data.tracker.ATHeartRateData;
import com.calrovia.plugin.ble.data.tracker.ATHeartRateSummary;
import com.calrovia.plugin.ble.data.tracker.ATSleepReportData;
import com.calrovia.plugin.ble.data.tracker.ATSleepReportItem;
import com.calrovia.plugin.ble.data.tracker.ATTemperatureData;
import com.calrovia.plugin.ble.data.tracker.ATUploadDoneNotify;
import com.calrovia.plugin.ble.data.tracker.config.ATConfigItem;
import com.calrovia.plugin.ble.data.tracker.config.ATDisturbMode;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoBind;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoBindCmd;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoConfigCmd;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoControlCmd;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoDataCmd;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoDataProfile;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoHistorySummary;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoMessageCmd;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoPlatform;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSetting;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSettingProfile;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSleepTime;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSwitchSummary;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSync;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoTime;
import com.calrovia.plugin.ble.data.tracker.setting.ATConfigItemSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATConfigQueryCmd;
import com.calrovia.plugin.ble.data.tracker.setting.ATConfigQuerySetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATDataQueryCmd;
import com.calrovia.plugin.ble.data.tracker.setting.ATDialStyle;
import com.calrovia.plugin.ble.data.tracker.setting.ATDialStyleSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATEventClockItem;
import com.calrovia.plugin.ble.data.tracker.setting.ATEventClockSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATFileSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATReadSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATReminderSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATSedentaryItem;
import com.calrovia.plugin.ble.data.tracker.setting.ATStatusControlSetting;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.device.logic.push.DeviceSyncState;
import com.calrovia.plugin.ble.device.logic.push.GattClientRegistry;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.BatteryUuids;
import com.calrovia.plugin.ble.device.proto.DeviceOperationState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.device.proto.OtaFileManager;
import com.calrovia.plugin.ble.device.proto.ProtoMessage;
import com.calrovia.plugin.ble.link.BluetoothController;
import com.calrovia.plugin.ble.link.OperationType;
import com.calrovia.plugin.ble.link.event.LogManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;
import com.calrovia.plugin.ble.link.gatt.GattOperation;
import com.calrovia.plugin.ble.link.gatt.GattOperationType;
import com.calrovia.plugin.ble.link.gatt.GattPacket;
import com.calrovia.plugin.ble.link.gatt.GattService;
import com.calrovia.plugin.ble.link.gatt.GattStateCallback;
import com.calrovia.plugin.ble.link.gatt.IBGattUtils;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.FileUtils;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Every GATT callback in the class arrives through the base protocol's post* hooks. Outgoing
 * writes are queued with addResponseBytes or addRsponsePacket and then pumped by
 * handleNextBluetoothGattEvent.
 */
public class CavoSyncWorker extends BaseDeviceProtocol {

    /**
     * Unknown when idle. EnterUpgradeMode blocks reconnects. Upgrading refuses setting pushes and
     * routes MTU and file-data checks to otaSession. isDataSync treats both update states as busy.
     */
    private LSUpgradeState upgradeState;
    /**
     * Short service id found on the connected service. ENABLE_CHARACTERISTIC uses it to look up
     * which characteristics to enable.
     */
    private String logogram;
    private File firmwareFile;
    /**
     * Message key reported with every file-push state and progress callback. It is set when a push
     * starts and cleared on cancel.
     */
    private String fileKey;
    /**
     * Recreated as an empty, key-ordered concurrent map on every connection.
     */
    private Map<Long, List<ATSleepReportItem>> sleepReports;
    /**
     * Last history summary the device sent. It is used to skip identical repeats and to record
     * whether the sync-end step has been sent. sendSyncEnd clears it.
     */
    private ATCavoHistorySummary historySummary;
    /**
     * Data handed to FirmwareUpdater. For a resource update it holds the whole file as a single
     * block.
     */
    private List<byte[]> fileBlocks;
    /**
     * Non-null only during a resource update. handleAck starts the transfer when an ack's sequence
     * number equals the header's packet sequence, which is set to 0 after each control packet is
     * built.
     */
    private CavoOtaHeader otaResource;
    /**
     * Last battery reading, from either the battery characteristic or the custom control reply.
     * reportBatteryCache serves it when a live read is not possible.
     */
    private ATBatteryInfo batteryInfo;
    /**
     * The battery read currently waiting for an answer. A non-null value makes further read
     * requests wait. It is cleared once answered or on read timeout.
     */
    private ATReadSetting readSetting;
    /**
     * Handshake setting (UTC time or platform init) whose ack moves the workflow on. Matching is
     * done on its sequence number.
     */
    private ATCavoSetting cavoSetting;
    /**
     * Last switch summary reported, kept so an unchanged repeat is not reported again.
     */
    private ATCavoSwitchSummary switchSummary;
    private CavoPayload loginResponse;
    /**
     * Config items gathered during the current query. They are delivered together when the query
     * queue empties.
     */
    private List<ATConfigItem> configItems;
    /**
     * Non-null while a config query is running. It blocks a second query and battery reads, and
     * makes each incoming notification send the next queued query command.
     */
    private ATConfigQuerySetting configQuery;
    /**
     * Query command packets not yet sent. They go out one at a time from the front.
     */
    private List<byte[]> configQueue;
    /**
     * Pending sedentary reminder push. Its two-step exchange with the device is driven by acks in
     * handleAck.
     */
    private ATReminderSetting reminderSetting;
    /**
     * When non-null, an ack whose sequence number equals seqNum triggers a sleep-time push.
     */
    private ATCavoSleepTime sleepTime;
    /**
     * Sequence number of the last sync-end command, compared by isSleepTimeAck.
     */
    private int seqNum;
    private int batteryLevel;
    /**
     * Usable write payload in bytes: the negotiated MTU minus the 3-byte ATT header, or 20 before
     * negotiation or when the result is not positive.
     */
    private int mtuSize = 20;
    /**
     * FirmwareUpdater for the transfer in progress. It is created on START_OTA and cleared on a
     * terminal result or cancel. While it exists, DFU and OTA GATT callbacks are forwarded to it.
     */
    private FirmwareUpdater otaSession;

    public CavoSyncWorker(String macAddress) {
        super(macAddress);
    }

    /**
     * Posted 5000 ms ahead by scheduleTimeout while device info is read. Read done, a new
     * connection and a disconnect remove it.
     */
    private Runnable timeoutRunnable = new ReadTimeoutTask(this);

    @Override
    public void init(Context context, Handler workerHandler, GattStateCallback gattCallback) {
        super.init(context, workerHandler, gattCallback);
    }

    @Override
    public void onConnected(GattConnectionWorker connectionWorker, GattService gattService, int writeType) {
        // The base class is set up first, so the fields it fills in (handlers, gatt service) are
        // ready before the workflow starts below.
        super.onConnected(connectionWorker, gattService, writeType);

        // A device-info timeout left over from an earlier connection must not fire against this
        // one.
        cancelTimeout();
        // Resets the packet sequence state held by OtaPacket for the new link.
        OtaPacket.resetSeqNum();
        // Drops replies and queries from a previous connection so late acks cannot be matched
        // against stale requests.
        cavoSetting = null;
        switchSummary = null;
        loginResponse = null;
        configQuery = null;
        sleepReports = new ConcurrentSkipListMap<Long, List<ATSleepReportItem>>();
        configItems = new ArrayList<>();
        configQueue = new ArrayList<>();

        // The connect parameters are the device info object that device-info reads and battery
        // levels are written into.
        mDeviceInfo = (LSDeviceInfo) connectionWorker.getConnectParams();
        isSetNotifyDone = false;
        logogram = IBGattUtils.getLogogram(gattService.getService());
        // Clears any sync state left under this address, then registers this worker's handler so
        // pushes for the device reach postPushMessage.
        DeviceSyncState deviceSyncState = GattClientRegistry.getInstance().find(mDeviceAddress);
        if (deviceSyncState != null) 
            deviceSyncState.clear(mDeviceAddress);
        GattClientRegistry.getInstance().register(mDeviceAddress, mWorkerHandler);
        // The queue always holds seven steps, so remove() cannot fail here. RESET_MTU is taken off
        // and run first, and the rest follow in queue order.
        currentProtocolMessageQueue = buildWorkingflowQueue();
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();
        executeWorkingflow(currentWorkingflow);
    }

    @Override
    public void onDisconnect(DisconnectReason reason) {
        // The base handling runs first. Then the pending timeout is cancelled and any open request
        // is failed, so no caller is left waiting.
        super.onDisconnect(reason);

        cancelTimeout();
        // A running config query is failed with DeviceNotConnected, keyed by its command value as
        // the sequence number, and then dropped.
        if (configQuery != null) {
            reportSettingResult(configQuery.getCmd(), false, LSErrorCode.DeviceNotConnected);
            configQuery = null;
        }

        // Only an active Upgrading transfer is reported as failed. EnterUpgradeMode is left as it
        // is.
        if (upgradeState == LSUpgradeState.Upgrading) {
            upgradeState = LSUpgradeState.Unknown;
            int errorCode = LSErrorCode.AbnormalDisconnect.getCode();
            boolean bleEnabled = BluetoothController.getInstance().isEnabled();
            // Later checks override earlier ones: a requested disconnect gives UserCancel, but
            // with Bluetooth off the code becomes BluetoothUnavailable anyway; otherwise it stays
            // AbnormalDisconnect.
            if (reason == DisconnectReason.Request) {
                errorCode = LSErrorCode.UserCancel.getCode();
            }
            if (!bleEnabled) {
                errorCode = LSErrorCode.BluetoothUnavailable.getCode();
            }
            String logMsg = "file update failed,errorCode=" + errorCode;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Upgrade_Message, null, true));
            onFilePushStateChanged(mDeviceAddress, fileKey, LSUpgradeState.UpgradeFailure.getValue(), errorCode);
        }
    }

    @Override
    public void onCancel(int reason) {
        super.onCancel(reason);
    }

    @Override
    protected boolean getReconnectPermission(int reconnectCount) {
        // Reconnecting is refused only while the device is entering upgrade mode. Every other
        // state allows it.
        return upgradeState != LSUpgradeState.EnterUpgradeMode;
    }

    @Override
    protected void postGattOperationTimeout(GattOperationType errOperation, GattOperation gattOperation) {
        // A timed-out MTU request just moves the GATT operation queue on. Enable and disable
        // timeouts are ignored.
        if (errOperation == GattOperationType.RequestMtu) {
            handleNextBluetoothGattEvent();
        } else if (errOperation == GattOperationType.DisableCharacteristic) {
        } else if (errOperation == GattOperationType.EnableCharacteristic) {
        } else if (errOperation == GattOperationType.ReadCharacteristic) {
            // A read timeout answers any pending battery read from the cache. With Bluetooth off
            // it returns without advancing the operation queue; otherwise it advances the queue
            // first and then answers.
            boolean isBleEnabled = BluetoothController.getInstance().isEnabled();
            String readTimeoutLog = "#ReadCharacteristic.Timeout...." + isBleEnabled;
            printLogMessage(getSupperLogInfo(mDeviceAddress, readTimeoutLog, LogType.Read_Character, null, false));
            if (!isBleEnabled) {
                if (readSetting != null) {
                    reportBatteryCache(readSetting.getMsgKey(), batteryInfo, "Read[BT].Timeout");
                    readSetting = null;
                }
                return;
            }
            handleNextBluetoothGattEvent();
            if (readSetting != null) {
                reportBatteryCache(readSetting.getMsgKey(), batteryInfo, "Read.Timeout");
                readSetting = null;
            }
        }
    }

    @Override
    protected void postHandleMessage(Message msg) {
        // Messages carrying no object are ignored.
        if (msg == null || msg.obj == null) return;
        // battery level bytes read from the device
        if (msg.arg1 == 3) {
            // These bytes come from postCharacteristicRead, which posts the raw battery-level
            // value with arg1 set to 3. Parsing therefore runs on the worker handler thread.
            byte[] batteryValue = (byte[]) msg.obj;
            batteryInfo = new ATBatteryInfo(batteryValue);
            String logMsg = "#" + batteryInfo.toString();
            LogManager.getInstance().sendMessage(mDeviceAddress, LogType.Data_Parse, true, logMsg, null);
            if (readSetting != null) {
                // A pending read request is answered with the freshly parsed value and then
                // released.
                onSettingPushResponse(mDeviceAddress, readSetting.getMsgKey(), batteryInfo);
                readSetting = null;
            }
        }
        return;
    }

    @Override
    protected void postCharacteristicActionStateChange(GattOperationType operation, UUID serviceUuid, UUID characteristicUuid) {
        // ReadDone during READ_DEVICE_INFO cancels the 5-second timeout, starts the next step and
        // reports the collected device info. The operation queue is advanced on every ReadDone.
        if (GattOperationType.ReadDone == operation) {
            if (currentWorkingflow == DeviceOperationState.READ_DEVICE_INFO) {
                cancelTimeout();
                executeWorkingflow(getNextWorkingflow());
                callbackDeviceData(mDeviceInfo);
            }
            handleNextBluetoothGattEvent();
        } else if (GattOperationType.EnableDone == operation) {
            // Marks notifications as enabled. Either enable step then moves the workflow on.
            isSetNotifyDone = true;
            if (currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {
                executeWorkingflow(getNextWorkingflow());
            } else if (currentWorkingflow == DeviceOperationState.ENABLE_OTA_CHARACTERISTIC) {
                executeWorkingflow(getNextWorkingflow());
            }
        }
    }

    @Override
    protected void postCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // The queue is advanced before the result is handled, so the next GATT operation is not
        // held up by parsing.
        handleNextBluetoothGattEvent();
        if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUuid)) {
            // A null characteristic id or the serial-number characteristic is skipped. Other
            // device-info values are parsed into the device info.
            if (characteristicUuid == null || characteristicUuid.equals(
                    GattUuids.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
                return;
            }
            parseCharacteristicReadResults(serviceUuid, characteristicUuid, data);
        } else if (BatteryUuids.SERVICE.equals(serviceUuid) && data != null && data.length > 0) {
            if (BatteryUuids.BATTERY_LEVEL.equals(characteristicUuid)) {
                // The first byte is read unsigned (0 to 255) and stored on the device info. The
                // raw bytes are then posted to the handler with arg1 set to 3 for
                // postHandleMessage.
                batteryLevel = ByteUtils.toUnsigned(data[0]);
                mDeviceInfo.setBattery(batteryLevel);
                Message msg = mWorkerHandler.obtainMessage();
                msg.arg1 = 3;
                msg.obj = data;
                mWorkerHandler.sendMessage(msg);
            }
        }
    }

    @Override
    protected void postCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattPacket packet) {
        // Writes on the DFU or OTA service also go to the update session's callback so it can pace
        // its transfer. Every write completion advances the queue.
        if (serviceUuid.equals(GattUuids.SERVICE_UUID_M6_DFU) || serviceUuid.equals(GattUuids.SERVICE_UUID_M6_OTA)) {
            handleNextBluetoothGattEvent();
            if (otaSession != null) {
                otaSession.getGattCallback().onCharacteristicWrite(serviceUuid, characteristicUuid, data, packet);
            }
        } else {
            handleNextBluetoothGattEvent();
        }
    }

    @Override
    protected void postCharacteristicChange(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // DFU notifications belong to the update session. Packets on the notify characteristic use
        // this protocol's own framing.
        if (serviceUuid != null && serviceUuid.equals(GattUuids.SERVICE_UUID_M6_DFU)) {
            handleNextBluetoothGattEvent();
            if (otaSession != null) {
                otaSession.getGattCallback().onCharacteristicChanged(serviceUuid, characteristicUuid, data);
            }
        } else if (GattUuids.CHARACTERISTIC_UUID_NOTIFY_M6.equals(characteristicUuid)) {
            OtaPacket packet = new OtaPacket(data);
            // The device expects each data packet to be acked with the same sequence number;
            // toAckBytes builds that ack. The payload is handled after the ack is queued.
            if (!packet.isAck()) {
                byte[] mirror = packet.toAckBytes();
                sendCommandBytes(packet.getSeqNum(), mirror, true);
                handleControlMessage(packet.getParsedPayload());
                // During a config query, each incoming packet lets the next queued query command
                // go out, so the device's replies pace the query.
                if (configQuery != null) {
                    continueConfigQuery();
                }
            } else {
                handleAck(packet);
            }
        }
    }

    /**
     * Checks run in this order: the resource update header first, then pending push requests once
     * the handshake is done, and otherwise the handshake setting awaiting its ack.
     */
    private void handleAck(OtaPacket otaPacket) {
        // Only a resource update sets otaResource. An ack with its packet sequence resets it to 0
        // and starts the transfer through START_OTA.
        if (otaResource != null && otaPacket.getSeqNum() == otaResource.getPacketSeq()) {
            otaResource.setPacketSeq(0);
            String logMsg = "#Ack.Confirm=" + otaPacket.getSeqNum() + "; Resource loading...";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
            executeWorkingflow(DeviceOperationState.START_OTA);
            return;
        }
        if (currentWorkingflow == DeviceOperationState.WAITING_FOR_DISCONNECT) {
            // Reminder exchange step one: the ack for the no-disturb packet sends the reminder's
            // own command bytes and records its message key as the packet key.
            if (isReminderAck(otaPacket.getSeqNum())) {
                String msgKey = reminderSetting.getMsgKey();
                byte[] cmdBytes = reminderSetting.encodeCmdBytes();
                reminderSetting.setPacketKey(msgKey);
                String logMsg = "#Push.Sedentary=" + reminderSetting.getMsgKey();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
                sendPushCommand(reminderSetting.getCmd(), cmdBytes, msgKey);
            } else if (isSedentaryAck(otaPacket.getSeqNum())) {
                String logMsg = "#Ack.Confirm=" + otaPacket.getSeqNum() + "; Sedentary Setting...";
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
                LSErrorCode errorCode = otaPacket.isError() ? LSErrorCode.DeviceUnsupported : LSErrorCode.Success;
                onSettingPushResults(mDeviceAddress, reminderSetting.getPacketKey(), !otaPacket.isError(), errorCode);
                reminderSetting = null;
            } else if (isSleepTimeAck(otaPacket.getSeqNum())) {
                String logMsg = "#Push.SleepTime=" + sleepTime.toString();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
                // The sleep time is wrapped as an Exercise-control setting and sent without a
                // message key, so no push result is reported for it.
                ATCavoSetting setting = new ATCavoSetting(ATCavoControlCmd.Exercise, sleepTime);
                sendPushCommand(reminderSetting.getCmd(), setting.encodeCmdBytes(), null);
            } else {
                // Any other ack reports the push keyed by its own sequence number. Success is
                // simply the absence of the error flag; reportSettingResult uses DeviceUnsupported
                // only when that flag is set.
                reportSettingResult(otaPacket.getSeqNum(), !otaPacket.isError(), LSErrorCode.DeviceUnsupported);
            }
        } else {
            // During the handshake only the ack for the stored UTC-time or platform-init setting
            // moves the workflow on. Other acks are only logged.
            String tag = (cavoSetting == null) ? "#" : String.format("%d", cavoSetting.getSeqNum());
            tag = "#Ack.Confirm=" + otaPacket.getSeqNum() + "; Tag=" + tag + "[" + currentWorkingflow + "]";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, tag, LogType.Warning_Message, null, true));
            if (cavoSetting != null && cavoSetting.getSeqNum() == otaPacket.getSeqNum()) {
                cavoSetting.setConfirm(true);
                if (currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME
                        || currentWorkingflow == DeviceOperationState.WRITE_INIT_RESPONSE) {
                    currentWorkingflow = getNextWorkingflow();
                    executeWorkingflow(currentWorkingflow);
                }
            }
        }
    }

    /**
     * Matches against seqNum, the sequence number recorded by sendSyncEnd.
     */
    private boolean isSleepTimeAck(int ackSeq) {
        if (sleepTime == null) return false;
        return seqNum == ackSeq;
    }

    /**
     * Rebuilds the message key from the acked sequence number and the device address and compares
     * it case-insensitively with the reminder's key.
     */
    private boolean isSedentaryAck(int ackSeq) {
        if (reminderSetting == null || reminderSetting.getMsgKey() == null) return false;
        String resultKey = UuidUtils.buildMsgKey(ackSeq, mDeviceAddress);
        return resultKey.equalsIgnoreCase(reminderSetting.getMsgKey());
    }

    /**
     * The packet sequence is the one pushSettingPacket copied from the no-disturb setting.
     */
    private boolean isReminderAck(int ackSeq) {
        if (reminderSetting == null) return false;
        return reminderSetting.getPacketSeq() == ackSeq;
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (LSUpgradeState.Upgrading == upgradeState) {
            if (otaSession != null) {
                otaSession.getGattCallback().onMtuChanged(gatt, mtu, status);
            }
        } else {
            mtuSize = mtu - 3;
            mtuSize = (mtuSize > 0) ? mtuSize : 20;
            String logMsg = "#CavoSyncWorker.onMtuChanged:" + mtu + "(" + mtuSize + ")" + "; state=" + status;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
            // The workflow advances only if the MTU step is the current one, so a change in any
            // other step does not skip a step.
            if (currentWorkingflow == DeviceOperationState.RESET_MTU) {
                executeWorkingflow(getNextWorkingflow());
            }
        }
    }

    @Override
    protected void postPushMessage(DeviceContext deviceContext) {
        if (deviceContext == null) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to send setting cmd,no data.", LogType.Warning_Message, null, true));
            return;
        }
        if (currentWorkingflow != DeviceOperationState.WAITING_FOR_DISCONNECT) {
            String logMsg = "failed to send setting cmd,state error." + currentWorkingflow;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
            onSettingPushResults(mDeviceAddress, deviceContext.getMsgKey(), false, LSErrorCode.ManagerStateError);
            return;
        }
        if (deviceContext.getCmd() == ATCmdProfile.PushFileCancel) {
            cancelUpgrade(deviceContext.getMsgKey());
            return;
        }
        // During an update every other push is refused with FileUpdating, except a second file
        // push, which is dropped without any reply.
        if (upgradeState == LSUpgradeState.Upgrading) {
            String logMsg = "no permission to push setting=" + deviceContext.getCmd() + ", file updating." + fileKey;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
            if (deviceContext.getCmd() == ATCmdProfile.PushFile) return;
            onSettingPushResults(mDeviceAddress, deviceContext.getMsgKey(), false, LSErrorCode.FileUpdating);
        } else {
            // A firmware push shares its setting with the GATT client before the update begins,
            // and fileKey is recorded so state callbacks can be tied back to the request.
            if (deviceContext.getCmd() == ATCmdProfile.PushFile) {
                ATFileSetting fileSetting = (ATFileSetting) deviceContext.getSyncSetting();
                gattClient.setDeviceSetting(fileSetting);
                fileKey = deviceContext.getMsgKey();
                startFirmwareUpdate(deviceContext.getFile(), deviceContext.getMsgKey(), fileSetting.getBlocks());
            } else if (deviceContext.getCmd() == ATCmdProfile.PushDialInfo) {
                fileKey = deviceContext.getMsgKey();
                beginResourceUpdate(deviceContext.getFile(), deviceContext.getMsgKey());
            } else if (deviceContext.getCmd() == ATCmdProfile.PushQueryConfigOfA5) {
                // A second config query while one is running is dropped without a reply to its
                // caller.
                if (configQuery != null) {
                    String logMsg = "no permission to get config setting again=" + deviceContext.getCmd();
                    printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
                    return;
                }
                configQuery = (ATConfigQuerySetting) deviceContext.getSyncSetting();
                queryConfig(configQuery, true);
            } else if (deviceContext.getMsgType() == OperationType.Read) {
                readBattery(deviceContext);
            } else {
                pushSettingPacket(deviceContext);
            }
        }
    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int length, byte[] value) {
        if (upgradeState == LSUpgradeState.Upgrading) {
            if (otaSession != null) {
                return otaSession.acceptsPacket(characteristicUuid, length, value);
            }
        }
        return true;
    }

    @Override
    protected void syncNextFile(String utcTime) {

    }

    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    /**
     * Each call sends at most one queued query command, with sequence number 0 and not as an ack.
     * With an empty queue it ends the query: success is reported under the query's command value,
     * and the gathered items are delivered as one Settings result. For example, a queue of three
     * sends its first command from queryConfig and the other two after the next notifications, and
     * the fourth call finishes the query.
     */
    private void continueConfigQuery() {
        if (configQuery == null) return;
        String logMsg = "#ConfigQuery.Size=" + configQueue.size();
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.App_Message, null, true));
        if (configQueue.size() == 0) {
            reportSettingResult(configQuery.getCmd(), true, LSErrorCode.Success);
            ATConfigItemSetting itemSetting = new ATConfigItemSetting(configItems);
            ATConfigItemData itemData = new ATConfigItemData(null);
            itemData.setItem(ATConfigQueryCmd.Settings);
            itemData.setSetting(itemSetting);
            callbackDeviceData(itemData);
            // Clearing the query stops postCharacteristicChange from calling back in for later
            // notifications.
            configQuery = null;
        } else {
            byte[] cmdBytes = configQueue.remove(0);
            sendCommandBytes(0, cmdBytes, false);
        }
    }

    /**
     * Handles one non-ack notification according to its control command. Setting packets and
     * setting responses feed the running config query.
     */
    private void handleControlMessage(CavoPayload payload) {
        if (payload.getControlCmd() == ATCavoControlCmd.Setting || payload.isSettingResponse()) {
            handleConfigResponse(payload);
        } else if (payload.getControlCmd() == ATCavoControlCmd.Reminder) {
            String logMsg = "#CavoControl.Cmd=" + payload.getSubCmd();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Data_Parse, null, true));
            // Call-control sub-commands from the device are forwarded as Hangup or Answer events.
            // Other reminder sub-commands are only logged.
            if (payload.getSubCmd() == ATCavoMessageCmd.HangupOnDevice.getValue()) {
                callbackDeviceData(ATCavoSettingProfile.createControl(ATControlCmd.Hangup));
            }
            if (payload.getSubCmd() == ATCavoMessageCmd.AnswerOnDevice.getValue()) {
                callbackDeviceData(ATCavoSettingProfile.createControl(ATControlCmd.Answer));
            }
        } else if (payload.getControlCmd() == ATCavoControlCmd.ControlNotify) {
            String logMsg = "#CavoControl.Notify=" + payload.getSubCmd();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Data_Parse, null, true));
            if (payload.getSubCmd() == 2) {
                callbackDeviceData(ATCavoSettingProfile.createControl(ATControlCmd.PhoneLocation));
            } else if (payload.getSubCmd() == 29) {
                // Sub-command 29 carries the switch summary. If its bytes match the last one
                // reported, it is dropped.
                if (switchSummary != null && switchSummary.compare(payload.getPayload())) {
                    return;
                }
                this.switchSummary = ATCavoSettingProfile.parseSwitchSummary(payload.getPayload());
                callbackDeviceData(switchSummary);
            } else if (payload.getSubCmd() == 27 && otaResource != null) {
                byte[] controlData = otaResource.buildTargetPacket();
                otaResource.setPacketSeq(0);
                sendCommandBytes(0x40, controlData, false);
            }
        } else if (payload.getControlCmd() == ATCavoControlCmd.Exercise) {
            // Data is reported first. handleSyncSummary then sees any summary that parseDataPacket
            // has just stored.
            parseDataPacket(payload);
            handleSyncSummary(payload);
        } else if (payload.getControlCmd() == ATCavoControlCmd.Bind) {
            if (payload.getSubCmd() == ATCavoBindCmd.LoginResp.getValue()) {
                this.loginResponse = payload;
                String logMsg = "#LoginResp.State=" + loginResponse.getState() + "; User="
                        + 123 + "; Tag=" + currentWorkingflow;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
                // A successful login advances the workflow only if it was waiting on the login
                // step. A failed login reports the device as not bonded and leaves the workflow
                // where it is.
                if (loginResponse.getState()) {
                    if (currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE) {
                        currentWorkingflow = getNextWorkingflow();
                        executeWorkingflow(currentWorkingflow);
                    }
                } else {
                    ATDeviceInfo deviceInfo = new ATDeviceInfo(mDeviceInfo, mDeviceAddress);
                    deviceInfo.setStateOfBond(false);
                    callbackDeviceData(deviceInfo);
                }
            }
        } else if (payload.getControlCmd() == ATCavoControlCmd.FactoryTest) {
            // During a resource update, FactoryTest sub-command 0x41 is answered with the header's
            // resource-sync packet under sequence 0x3F. Any other sub-command is logged as an
            // update exception.
            if (payload.getSubCmd() == 0x41 && otaResource != null) {
                byte[] controlData = otaResource.buildResourceSync();
                sendCommandBytes(0x3F, controlData, false);
            } else {
                String logMsg = "#Resource.UpdateException=" + payload.getSubCmd();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
            }
        } else if (payload.getControlCmd() == ATCavoControlCmd.CustomControl) {
            byte[] batteryData = payload.getPayload();
            String logMsg = "#BatteryResp.State=" + ByteUtils.toHexString(batteryData);
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
            // Battery replies carry a flag byte and then a level byte, both read unsigned. Replies
            // shorter than two bytes are logged and ignored.
            if (batteryData == null || batteryData.length < 2) {
                return;
            }
            int flag = ByteUtils.toUnsigned(batteryData[0]);
            int battery = ByteUtils.toUnsigned(batteryData[1]);
            batteryInfo = new ATBatteryInfo(null);
            batteryInfo.setBattery(battery);
            batteryInfo.setFlag(flag);
            if (readSetting != null) {
                reportBatteryCache(readSetting.getMsgKey(), batteryInfo, "GetBattery[BT]");
                readSetting = null;
            }
        }
    }

    /**
     * Adds one config reply to the running query. Alarm clock replies are split into individual
     * clock items. A watch face reply is reported at once instead of being collected.
     */
    private void handleConfigResponse(CavoPayload payload) {
        if (payload.getSubCmd() == ATCavoConfigCmd.RespAlarmClocks.getValue()) {
            ATConfigItemData itemData = ATCavoSettingProfile.parseAlarmClock(payload.getPayload());
            if (itemData != null && itemData.getSetting() != null
                    && itemData.getSetting() instanceof ATEventClockSetting) {
                ATEventClockSetting setting = (ATEventClockSetting) itemData.getSetting();
                if (setting.getClocks() != null && setting.getClocks().size() > 0) {
                    for (ATEventClockItem item : setting.getClocks()) {
                        configItems.add(item);
                    }
                }
            }
        } else if (payload.getSubCmd() == ATCavoConfigCmd.RespWatchFace.getValue()) {
            ATConfigItemData itemData = ATCavoSettingProfile.parseWatchFace(payload.getPayload());
            callbackDeviceData(itemData);
        } else {
            ATConfigItem setting = ATCavoSettingProfile.parseConfig(payload.getSubCmd(), payload.getPayload());
            if (setting != null) {
                // The sedentary item takes the do-not-disturb mode only if that mode is the first
                // item collected, so it depends on the order in which the query queue asks.
                if (setting instanceof ATSedentaryItem) {
                    ATSedentaryItem sedentaryItem = (ATSedentaryItem) setting;
                    ATDisturbMode disturbMode = findDisturbMode();
                    sedentaryItem.setDisturbMode(disturbMode);
                    setting = sedentaryItem;
                }
                String logMsg = "#Config." + setting.toString();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Data_Parse, null, true));
                configItems.add(setting);
            } else {
                String logMsg = "#Config.Undefined=" + payload.toString();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
            }
        }
    }

    /**
     * Ends a history sync. It clears the summary so later StepSummary packets count as repeats,
     * reports an upload-done notice for measurement data, then sends the SyncEnd command and
     * records its sequence number for isSleepTimeAck.
     */
    private void sendSyncEnd() {
        this.historySummary = null;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, "#Sync.End", LogType.Warning_Message, null, true));
        ATUploadDoneNotify doneNotify = new ATUploadDoneNotify(null);
        doneNotify.setDataType(ATDataQueryCmd.MeasureData);
        doneNotify.setCmd(0x8B);
        callbackDeviceData(doneNotify);
        ATCavoSync sync = new ATCavoSync(ATCavoDataCmd.SyncEnd);
        ATCavoSetting cavoSetting = new ATCavoSetting(ATCavoControlCmd.Exercise, sync);
        seqNum = cavoSetting.getSeqNum();
        sendPushCommand(cavoSetting.getCmd(), cavoSetting.encodeCmdBytes(), null);
    }

    private void parseDataPacket(CavoPayload payload) {
        // The sub-command picks the parser. A null result means an unrecognised packet, which is
        // logged and otherwise ignored.
        ATDeviceData deviceData = ATCavoDataProfile.parse(ATCavoDataCmd.getCmd(payload.getSubCmd()), payload);
        if (deviceData == null) {
            String logMsg = "#" + payload.toString();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
            return;
        }
        if (deviceData instanceof ATCavoHistorySummary) {
            // the device repeats an unchanged summary, skip it
            if (historySummary != null && historySummary.checkSummary(payload.getPayload())) {
                return;
            }
            // A new summary starts a sync round that has not ended.
            historySummary = (ATCavoHistorySummary) deviceData;
            historySummary.setSyncEnd(false);
            callbackDeviceData(deviceData);
        } else if (deviceData instanceof ATExerciseSummary) {
            // Summary containers are split up, and each record is tagged with its data command and
            // reported on its own. Heart-rate summaries produce both heart-rate and temperature
            // records.
            for (ATExerciseData exerciseData : ((ATExerciseSummary) deviceData).getItems()) {
                exerciseData.setCmd(ATDataProfile.CMD_EXERCISE_DATA);
                callbackDeviceData(exerciseData);
            }
        } else if (deviceData instanceof ATHeartRateSummary) {
            ATHeartRateSummary heartRateSummary = (ATHeartRateSummary) deviceData;
            for (ATHeartRateData heartRateData : heartRateSummary.getHeartRates()) {
                heartRateData.setCmd(ATDataProfile.CMD_HEART_RATE_RECORD);
                callbackDeviceData(heartRateData);
            }
            for (ATTemperatureData temperatureData : heartRateSummary.getTemperatures()) {
                temperatureData.setCmd(ATDataProfile.CMD_TEMPERATURE_DATA);
                callbackDeviceData(temperatureData);
            }
        } else if (deviceData instanceof ATSleepReportData) {
            ATSleepReportData sleepReportData = (ATSleepReportData) deviceData;
            // Sleep reports are passed on marked as not yet completed.
            sleepReportData.setCmd(ATDataProfile.CMD_SLEEP_REPORT);
            sleepReportData.setCompleted(false);
            callbackDeviceData(sleepReportData);
        } else {
            callbackDeviceData(deviceData);
        }
    }

    /**
     * Drives the end of a history sync. When EndOfHistoryData arrives and checkHistory holds, the
     * summary is marked ended and a step summary is requested; the StepSummary reply then triggers
     * sendSyncEnd. If checkHistory fails, the sync ends at once, but only once.
     */
    private void handleSyncSummary(CavoPayload payload) {
        ATCavoDataCmd dataCmd = ATCavoDataCmd.getCmd(payload.getSubCmd());
        if (dataCmd == ATCavoDataCmd.EndOfHistoryData) {
            if (historySummary == null) {
                printLogMessage(getGeneralLogInfo(mDeviceAddress, "#Sync.StepSummary=Exception", LogType.Warning_Message, null, true));
                return;
            }
            String logMsg = "#Sync.StepSummary,isEnd=" + historySummary.isSyncEnd() + "; Count=" + historySummary.getHistory();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
            if (historySummary.checkHistory()) {
                historySummary.setSyncEnd(true);
                ATCavoSync sync = new ATCavoSync(ATCavoDataCmd.GetStepSummary);
                ATCavoSetting setting = new ATCavoSetting(ATCavoControlCmd.Exercise, sync);
                sendPushCommand(setting.getCmd(), setting.encodeCmdBytes(), null);
            } else if (!historySummary.isSyncEnd()) {
                historySummary.setSyncEnd(true);
                sendSyncEnd();
            }
        } else if (dataCmd == ATCavoDataCmd.StepSummary) {
            // A StepSummary counts only after the summary has been marked ended. Because
            // sendSyncEnd clears the summary, any later copies are logged as repeats.
            if (historySummary != null && historySummary.isSyncEnd()) {
                sendSyncEnd();
            } else {
                printLogMessage(getGeneralLogInfo(mDeviceAddress, "#Sync.StepSummary=Repeat", LogType.Warning_Message, null, true));
            }
        }
    }

    /**
     * The message key is rebuilt from the sequence number and the device address. errorCode is
     * used only when success is false; a success always reports Success.
     */
    private void reportSettingResult(int seqNum, boolean success, LSErrorCode errorCode) {
        if (success) {
            String syncKey = UuidUtils.buildMsgKey(seqNum, mDeviceAddress);
            onSettingPushResults(mDeviceAddress, syncKey, true, LSErrorCode.Success);
        } else {
            String syncKey = UuidUtils.buildMsgKey(seqNum, mDeviceAddress);
            onSettingPushResults(mDeviceAddress, syncKey, false, errorCode);
        }
    }

    /**
     * Handshake order: MTU, device info read, notification enable, login, UTC time, platform init,
     * then the steady state. The OTA enable and START_OTA steps are not queued; they are run
     * directly.
     */
    private Queue<ProtoMessage> buildWorkingflowQueue() {
        Queue<ProtoMessage> messages = new LinkedList<>();
        ProtoMessage mtuWork = new ProtoMessage(DeviceOperationState.RESET_MTU);
        ProtoMessage workInfo = new ProtoMessage(DeviceOperationState.READ_DEVICE_INFO);
        ProtoMessage workEnable = new ProtoMessage(DeviceOperationState.ENABLE_CHARACTERISTIC);
        ProtoMessage workAuth = new ProtoMessage(DeviceOperationState.WRITE_AUTH_RESPONSE);
        ProtoMessage workTime = new ProtoMessage(DeviceOperationState.WRITE_UTC_TIME);
        ProtoMessage workInit = new ProtoMessage(DeviceOperationState.WRITE_INIT_RESPONSE);
        ProtoMessage workDisconnect = new ProtoMessage(DeviceOperationState.WAITING_FOR_DISCONNECT);
        messages.add(mtuWork);
        messages.add(workInfo);
        messages.add(workEnable);
        messages.add(workAuth);
        messages.add(workTime);
        messages.add(workInit);
        messages.add(workDisconnect);
        return messages;
    }

    /**
     * The parameter shadows the field, and this method never assigns the field; callers set
     * currentWorkingflow themselves when they need to.
     */
    void executeWorkingflow(DeviceOperationState currentWorkingflow) {
        if (currentWorkingflow == null) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", LogType.Warning_Message, null, true));
            return;
        }
        if (currentWorkingflow == DeviceOperationState.RESET_MTU) {
            requestMtu(243);
        } else if (currentWorkingflow == DeviceOperationState.READ_DEVICE_INFO) {
            // The 5-second timeout covers the whole device-info read. The ReadDone handler cancels
            // it.
            scheduleTimeout();
            List<String> characters = new ArrayList<>();
            characters.add("2A24");
            characters.add("2A25");
            characters.add("2A26");
            characters.add("2A27");
            characters.add("2A29");
            readCharacteristic(characters);
        } else if (currentWorkingflow == DeviceOperationState.ENABLE_OTA_CHARACTERISTIC) {
            List<String> otaCharacters = IBGattUtils.findServiceCharacteristics("6287", mDeviceGattService.getGatt());
            enableCharacteristic(otaCharacters, mDeviceGattService.getGatt());
        } else if (currentWorkingflow == DeviceOperationState.ENABLE_CHARACTERISTIC) {
            List<String> otaCharacters = IBGattUtils.findServiceCharacteristics("6287", mDeviceGattService.getGatt());
            List<String> characters = IBGattUtils.findServiceCharacteristics(logogram, mDeviceGattService.getGatt());
            // OTA characteristics are added to the main list only if both lookups succeed. If the
            // main lookup is null, that null is passed to enableCharacteristic.
            if (otaCharacters != null && characters != null) {
                for (String uuid : otaCharacters) {
                    characters.add(uuid);
                }
            }
            enableCharacteristic(characters, mDeviceGattService.getGatt());
        } else if (currentWorkingflow == DeviceOperationState.WRITE_AUTH_RESPONSE) {
            // The login setting is not stored as cavoSetting, so this step advances on the login
            // response and not on an ack.
            this.loginResponse = null;
            cavoSetting = null;
            ATCavoBind bind = new ATCavoBind(ATCavoBindCmd.Login, 123 + "");
            ATCavoSetting cavoSetting = new ATCavoSetting(ATCavoControlCmd.Bind, bind);
            sendCommandBytes(cavoSetting.getCmd(), cavoSetting.encodeCmdBytes(), false);
        } else if (currentWorkingflow == DeviceOperationState.WRITE_UTC_TIME) {
            ATCavoTime time = new ATCavoTime();
            ATCavoSetting cavoSetting = new ATCavoSetting(ATCavoControlCmd.Setting, time);
            // Stored so handleAck can match its ack and advance the workflow.
            this.cavoSetting = cavoSetting;
            sendCommandBytes(cavoSetting.getCmd(), cavoSetting.encodeCmdBytes(), false);
        } else if (currentWorkingflow == DeviceOperationState.WRITE_INIT_RESPONSE) {
            ATCavoPlatform interrupt = new ATCavoPlatform();
            ATCavoSetting cavoSetting = new ATCavoSetting(ATCavoControlCmd.Setting, interrupt);
            this.cavoSetting = cavoSetting;
            sendCommandBytes(cavoSetting.getCmd(), cavoSetting.encodeCmdBytes(), false);
        } else if (currentWorkingflow == DeviceOperationState.WAITING_FOR_DISCONNECT) {
            // The steady state: report the connection and bond, advance the GATT queue, then start
            // a settings query if the device info allows config sync.
            notifyConnectState(LSConnectState.ConnectSuccess);
            ATDeviceInfo deviceInfo = new ATDeviceInfo(mDeviceInfo, mDeviceAddress);
            deviceInfo.setStateOfBond(true);
            callbackDeviceData(deviceInfo);
            handleNextBluetoothGattEvent();
            ATConfigQuerySetting querySetting = new ATConfigQuerySetting(ATConfigQueryCmd.Settings);
            queryConfig(querySetting, mDeviceInfo.isSyncConfig());
        } else if (currentWorkingflow == DeviceOperationState.START_OTA) {
            // Only one update session is created per transfer. A second START_OTA while one exists
            // is only logged.
            if (otaSession == null) {
                otaSession = new FirmwareUpdater(this, mDeviceAddress, firmwareFile, fileBlocks);
                otaSession.startUpgrade(true);
            } else {
                String logMsg = "failed to download file again,undefined=" + currentWorkingflow;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
            }
        } else {
            String logMsg = "failed to handle msg action,undefined=" + currentWorkingflow;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
        }
    }

    @SuppressLint("InlinedApi")
    private synchronized void sendCommandBytes(int seqNum, byte[] value, boolean isAck) {
        // Empty or null bytes are refused with a log message, and nothing is queued.
        if (value == null || value.length == 0) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "#OnCommandWrite.Failed = No Data!", LogType.Warning_Message, null, true));
            return;
        }
        addResponseBytes(value, mDeviceGattService.getService(),
                GattUuids.CHARACTERISTIC_UUID_WRITE_M6, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, seqNum, isAck ? "ack" : null);
        handleNextBluetoothGattEvent();
    }

    /**
     * Only these four states reach the connect-state callback. Any other state is dropped.
     */
    private void notifyConnectState(LSConnectState state) {
        if (LSConnectState.ConnectSuccess == state
                || LSConnectState.Disconnect == state
                || LSConnectState.ConnectFailure == state
                || LSConnectState.Connecting == state) {
            callbackConnectState(ConnectState.fromValue(state.getStatus()));
        }
    }

    /**
     * Same write characteristic as sendCommandBytes, but the command value and message key are
     * queued with the bytes in place of a sequence number and ack tag.
     */
    private void sendPushCommand(int cmd, byte[] value, String msgKey) {
        if (value == null || value.length == 0) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to send push cmd,no data.", LogType.Warning_Message, null, true));
            return;
        }
        addResponseBytes(value, mDeviceGattService.getService(),
                GattUuids.CHARACTERISTIC_UUID_WRITE_M6, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, cmd, msgKey);
        handleNextBluetoothGattEvent();
    }

    /**
     * Alert settings go to the separate alert service as write-without-response, so the device
     * sends no GATT confirmation.
     */
    private void sendAlertCommand(int cmd, byte[] value, String msgKey) {
        if (value == null || value.length == 0) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to send push cmd,no data.", LogType.Warning_Message, null, true));
            return;
        }
        addResponseBytes(value, GattUuids.SERVICE_UUID_M6_ALERT,
                GattUuids.CHARACTERISTIC_UUID_M6_ALERT_CONTROL_WRITE, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, cmd, msgKey);
        handleNextBluetoothGattEvent();
    }

    /**
     * A setting with no data or an invalid header is accepted only as an alert setting. It is sent
     * on the alert service and reported successful at once, since no ack comes back for it.
     */
    private void pushSettingPacket(DeviceContext deviceContext) {
        if (deviceContext.getData() == null || !deviceContext.isHeaderValid()) {
            if (!ATStatusControlSetting.isAlertSetting(deviceContext.getData())) {
                String logMsg = "failed to send setting cmd,not support=" + deviceContext.getCmd();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
                onSettingPushResults(mDeviceAddress, deviceContext.getMsgKey(), false, LSErrorCode.DeviceUnsupported);
                return;
            }
            String logMsg = "#Push.Setting=" + ByteUtils.toHexString(deviceContext.getData())
                    + "; Key=" + deviceContext.getMsgKey();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
            sendAlertCommand(deviceContext.getCmd(), deviceContext.getData(), deviceContext.getMsgKey());
            onSettingPushResults(mDeviceAddress, deviceContext.getMsgKey(), true, LSErrorCode.Success);
        } else {
            // If the push includes a sedentary no-disturb packet, that packet goes first and the
            // reminder is stored with the packet's sequence number. handleAck then sends the
            // reminder itself and reports the result.
            ATCavoSetting cavoSetting = deviceContext.getSedentaryNoDisturb();
            if (cavoSetting != null) {
                this.reminderSetting = (ATReminderSetting) deviceContext.getSyncSetting();
                reminderSetting.setPacketSeq(cavoSetting.getSeqNum());
                sendPushCommand(deviceContext.getCmd(), cavoSetting.encodeCmdBytes(), null);
            } else {
                String logMsg = "#Push.Setting=" + ByteUtils.toHexString(deviceContext.getData())
                        + "; Key=" + deviceContext.getMsgKey();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
                // A plain push carries its message key, and its ack is reported through
                // reportSettingResult.
                sendPushCommand(deviceContext.getCmd(), deviceContext.getData(), deviceContext.getMsgKey());
            }
        }
    }

    /**
     * Starts a resource update. After the file is checked, the state becomes Upgrading and the
     * whole file is kept as one block. A 12-byte header is read from offset 512, so the file must
     * be at least 524 bytes long.
     */
    private void beginResourceUpdate(File file, String deviceKey) {
        if (!OtaFileManager.getInstance().checkFile(mDeviceAddress, file, null)) {
            onFilePushStateChanged(mDeviceAddress, deviceKey, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.FileFormatError.getCode());
            return;
        }
        this.firmwareFile = file;
        this.upgradeState = LSUpgradeState.Upgrading;
        byte[] firmware = FileUtils.readBytes(file);
        this.fileBlocks = new ArrayList<>();
        fileBlocks.add(firmware);
        byte[] resourceBinds = new byte[12];
        System.arraycopy(firmware, 512, resourceBinds, 0, resourceBinds.length);
        otaResource = new CavoOtaHeader(resourceBinds);
        this.fileKey = deviceKey;
        String logMsg = "#Resource.Updating=" + deviceKey + ", Plugin=" + otaSession
                + ", Size=" + firmwareFile.length() + "; Type=" + otaResource.getOtaType();
        printLogMessage(getSupperLogInfo(mDeviceAddress, logMsg, LogType.Upgrade_Message, null, true));
        // Only the connection packet is sent here. The transfer itself starts when handleAck sees
        // the matching ack.
        byte[] controlData = otaResource.buildConnectionPacket();
        otaResource.setPacketSeq(0);
        sendCommandBytes(0x1a, controlData, false);
    }

    /**
     * Starts a firmware update. The state becomes EnterUpgradeMode, not Upgrading, and is shared
     * with the GATT client. The single byte is written without response to the OTA mode control
     * characteristic.
     */
    public void startFirmwareUpdate(File file, String key, List<byte[]> blocks) {
        if (!OtaFileManager.getInstance().checkFile(mDeviceAddress, file, null)) {
            onFilePushStateChanged(mDeviceAddress, key, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.FileFormatError.getCode());
            return;
        }
        this.fileBlocks = blocks;
        this.firmwareFile = file;
        this.upgradeState = LSUpgradeState.EnterUpgradeMode;
        String logMsg = "#Firmware.Updating=" + key + ", otaPlugin=" + otaSession
                + ", Size=" + firmwareFile.length();
        printLogMessage(getSupperLogInfo(mDeviceAddress, logMsg, LogType.Upgrade_Message, null, true));
        gattClient.setUpgradeState(upgradeState);
        byte[] enablePacket = new byte[]{0x1};
        sendOtaPacket(enablePacket, GattUuids.CHARACTERISTIC_UUID_M6_OTA_MODE_CONTROL, 1);
    }

    /**
     * Mode 1 selects write-without-response. Any other mode uses the default write with response.
     */
    public void sendOtaPacket(byte[] packetBytes, UUID characterId, int mode) {
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if (1 == mode) {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }
        addRsponsePacket(packetBytes, GattUuids.SERVICE_UUID_M6_OTA, characterId, writeType, 0, null);
        handleNextBluetoothGattEvent();
    }

    /**
     * Called by the update session. The watch face is switched only after a successful
     * session-based update. Success and failure both end the update and clear the session and
     * header; other states are only forwarded.
     */
    public void onUpgradeResult(LSUpgradeState state, int errorCode) {
        String logMsg = "#Resource.Update=" + state + "; Code=" + errorCode + "; Mac=" + mDeviceAddress;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
        if (LSUpgradeState.UpgradeSuccess == state) {
            if (otaSession != null) {
                switchWatchFace(7);
            }
        }
        if (LSUpgradeState.UpgradeSuccess == state
                || LSUpgradeState.UpgradeFailure == state) {
            this.upgradeState = LSUpgradeState.Unknown;
            otaSession = null;
            otaResource = null;
        }
        onFilePushStateChanged(mDeviceAddress, fileKey, state.getValue(), errorCode);
    }

    /**
     * Forwards the session's progress under the current fileKey.
     */
    public void reportUpgradeProgress(int progress) {
        String logMsg = "#Resource.Progress=" + progress + "; Mac=" + mDeviceAddress;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
        onFilePushProgressChanged(mDeviceAddress, fileKey, progress);
    }

    /**
     * The failure is reported before fileKey is cleared, so the callback still carries the key of
     * the cancelled transfer. The cancel request itself is then reported as successful.
     */
    private void cancelUpgrade(String msgKey) {
        onFilePushStateChanged(mDeviceAddress, fileKey, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.UserCancel.getCode());
        if (otaSession != null) {
            otaSession.cancel();
        }
        this.upgradeState = LSUpgradeState.Unknown;
        otaSession = null;
        fileKey = null;
        otaResource = null;
        onSettingPushResults(mDeviceAddress, msgKey, true, LSErrorCode.Success);
    }

    /**
     * The disturb mode is taken only from the first collected item. An empty list or a different
     * first item gives null.
     */
    private ATDisturbMode findDisturbMode() {
        if (configItems == null || configItems.size() == 0) {
            return null;
        }
        ATConfigItem item = configItems.get(0);
        if (item instanceof ATDisturbMode) {
            return (ATDisturbMode) item;
        }
        return null;
    }

    private void switchWatchFace(int index) {
        String logMsg = "#WatchFace.Switch=" + index;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
        // The style index is one more than the argument, so the call from onUpgradeResult with 7
        // selects style 8.
        ATDialStyle dialStyle = ATDialStyle.getIndex(index + 1);
        ATDialStyleSetting dialStyleSetting = new ATDialStyleSetting(dialStyle);
        dialStyleSetting.setDeviceModel("LS410-B");
        byte[] cmdBytes = dialStyleSetting.encodeCmdBytes();
        sendCommandBytes(dialStyleSetting.getCmd(), cmdBytes, false);
    }

    /**
     * Battery reads are answered from the cache when no live read is possible. That covers an
     * active resource update, a setting that is not a read setting, a link that is not connected,
     * and a running config query.
     */
    private void readBattery(DeviceContext deviceContext) {
        if (LSUpgradeState.Upgrading == upgradeState) {
            if (firmwareFile != null) {
                reportBatteryCache(deviceContext.getMsgKey(), batteryInfo, "OTA");
                return;
            }
        }
        IDeviceSetting syncSetting = deviceContext.getSyncSetting();
        if (syncSetting == null || !(syncSetting instanceof ATReadSetting)) {
            reportBatteryCache(deviceContext.getMsgKey(), batteryInfo, "Unsupported");
            return;
        }
        if (getDeviceConnectState() != LSConnectState.ConnectSuccess
                && currentWorkingflow != DeviceOperationState.WAITING_TO_RECEIVE_DATA) {
            reportBatteryCache(deviceContext.getMsgKey(), batteryInfo, "Not Connected");
            return;
        }
        // While a read is outstanding, a new request is only logged and gets no reply.
        if (readSetting != null) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "#Read.Battery,waiting for resp.", LogType.Read_Character, null, false));
            return;
        } else if (configQuery != null) {
            reportBatteryCache(deviceContext.getMsgKey(), batteryInfo, "Sync.Config");
            return;
        }
        readSetting = (ATReadSetting) syncSetting;
        // Firmware new enough for supportsBatteryRead is asked with a custom control command.
        // Older firmware has its battery characteristic read, and if that read cannot start, the
        // caller gets an empty battery info.
        boolean supportGeneral = supportsBatteryRead();
        if (supportGeneral) sendBatteryRequest();
        else {
            List<String> characteristics = new ArrayList<>();
            characteristics.add("2A19");
            if (!super.readCharacteristic(characteristics)) {
                String logMsg = "failed to read device battery,unsupported...." + mDeviceGattService.getName();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Read_Character, null, false));
                ATBatteryInfo batteryInfo = new ATBatteryInfo(null);
                onSettingPushResponse(mDeviceAddress, deviceContext.getMsgKey(), batteryInfo);
                readSetting = null;
            }
        }
    }

    private void cancelTimeout() {
        if (mWorkerHandler == null) return;
        mWorkerHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Any earlier post is removed first, so only one timeout is pending at a time.
     */
    private void scheduleTimeout() {
        if (mWorkerHandler == null) return;
        mWorkerHandler.removeCallbacks(timeoutRunnable);
        mWorkerHandler.postDelayed(timeoutRunnable, 5000);
    }

    /**
     * isSupport is only logged. A query runs only when autoSync is true; it resets the queue and
     * collected items, then sends the first queued command.
     */
    private void queryConfig(ATConfigQuerySetting querySetting, boolean autoSync) {
        boolean isSupport = isSupportGetConfig();
        String logMsg = "#Query.config=" + mDeviceAddress + "; model="
                + mDeviceInfo.getModelNumber() + "; isSupport=" + isSupport + "; autoSync=" + autoSync;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
        if (autoSync) {
            configQuery = querySetting;
            configQueue = ATCavoSettingProfile.initConfigQuery(querySetting.getItem());
            configItems.clear();
            continueConfigQuery();
        }
    }

    @Override
    protected boolean isDataSync() {
        // Without a registry entry this returns false even during an update. Otherwise the device
        // counts as busy while data syncs or either update state is active.
        DeviceSyncState cache = GattClientRegistry.getInstance().find(mDeviceAddress);
        if (cache == null) return false;
        if (cache.isDataSyncing()) {
            return true;
        }
        return upgradeState == LSUpgradeState.Upgrading || upgradeState == LSUpgradeState.EnterUpgradeMode;
    }

    private void reportBatteryCache(String msgKey, ATBatteryInfo cache, String key) {
        // Without a cached reading the caller gets an empty battery info, never null.
        ATBatteryInfo batteryInfo = new ATBatteryInfo(null);
        if (cache != null) batteryInfo = cache;
        String logMsg = "#Battery.Cache=" + batteryInfo.getBattery() + "; Mac="
                + mDeviceAddress + "; Tag=" + key;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
        onSettingPushResponse(mDeviceAddress, msgKey, batteryInfo);
    }

    private boolean supportsBatteryRead() {
        String logMsg = "#Firmware.Check=" + mDeviceInfo.getFirmwareVersion()
                + "; Value=" + mDeviceInfo.toFirmwareNumber();
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, LogType.Warning_Message, null, true));
        // Only firmware numbers of 29 or higher use the custom battery command.
        return mDeviceInfo.toFirmwareNumber() >= 29;
    }

    private void sendBatteryRequest() {
        // Builds a 3-byte big-endian body: the byte 24 followed by a zero short. copyOf trims the
        // 20-byte buffer to position 3, giving 0x18 0x00 0x00.
        ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte) 24);
        byteBuffer.putShort((short) 0);
        byte[] cmdBytes = Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
        ATCavoSetting setting = new ATCavoSetting(ATCavoControlCmd.CustomControl.getValue(), cmdBytes);
        sendCommandBytes(setting.getCmd(), setting.encodeCmdBytes(), false);
    }
}
