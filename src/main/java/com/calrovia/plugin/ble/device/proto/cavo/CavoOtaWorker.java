/*
 * Runs a firmware update over a GATT connection that is already open. On connect it rebuilds the
 * device's push-message queue, builds a two-step action queue (enable notifications on the update
 * characteristics, then start the update) and runs the first step. GATT callbacks move that queue
 * on: EnableDone leads to START_OTA, which reads the update setting from the GATT client and hands
 * the file blocks to a CavoOtaPlugin. Writes, notifications and MTU changes on the update services
 * then go to the plugin's listener. The plugin reports back through callbackUpgradeState and
 * callbackUpgradeProgress. mDeviceUpgradeStatus is the shared flag that gates push messages,
 * disconnect error reporting and packet logging.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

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
import com.calrovia.plugin.ble.data.tracker.setting.ATFileSetting;
import com.calrovia.plugin.ble.device.logic.push.IMessageQueueBuilder;
import com.calrovia.plugin.ble.device.logic.push.IPushMessage;
import com.calrovia.plugin.ble.device.logic.push.IPushMessageQueue;
import com.calrovia.plugin.ble.device.proto.BlpServiceProfiles;
import com.calrovia.plugin.ble.device.proto.IProtoAction;
import com.calrovia.plugin.ble.device.proto.IProtoMessage;
import com.calrovia.plugin.ble.device.proto.IProtoServiceProfiles;
import com.calrovia.plugin.ble.device.proto.IProtoWorker;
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
import com.calrovia.plugin.ble.utils.CommonlyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class CavoOtaWorker extends IProtoWorker {
    /**
     * Created in the START_OTA step and set back to null on success, failure or cancel, so the
     * next START_OTA builds a new one. Every forwarding method checks it for null, because GATT
     * events can arrive before the update starts or after it ends.
     */
    private CavoOtaPlugin mOtaPlugin;
    private static final String USER_ID = "123";
    private String serviceName;
    /**
     * Last battery level read from the battery service, taken as an unsigned byte (0 to 255) and
     * copied into mDeviceInfo.
     */
    private int mCurrentBattery;

    /*
     * 	DEVICE FIRMWARE UPDATE
     */
    private String mFileMsgKey;
    private File mUpgadeFile;
    /**
     * Blocks of the update file taken from the OTA setting and passed whole to the plugin's
     * constructor.
     */
    private List<byte[]> mFileData;
    private String mOtaMac;

    public CavoOtaWorker(String mac) {
        super(mac);
    }

    private int mtuOfData = 20;
    /**
     * Null until the first update. START_OTA sets it to Upgrading. Success, failure, cancel and a
     * disconnect during the update each reset it to Unknown.
     */
    private LSUpgradeState mDeviceUpgradeStatus;

    @Override
    public void init(Context appContext, Handler mHandler, IBGattClientListener listener) {
        super.init(appContext, mHandler, listener);
    }

    /**
     * Resets per-connection state and replaces the device's push-message queue. Any existing queue
     * is cleared before a new one bound to the worker handler is created, so messages left from an
     * earlier connection are dropped. The first action on the new OTA queue
     * (ENABLE_OTA_CHARACTERISTIC) runs at once, and the rest follows from GATT callbacks.
     */
    @Override
    public void onConnected(IBGattClient mGattClient, IBGattService deviceGattService, int connectStatus) {
        super.onConnected(mGattClient, deviceGattService, connectStatus);
        this.mDeviceInfo = (LSDeviceInfo) mGattClient.getGattDevice();
        // Cleared here so that it turns true only after notifications are enabled on this
        // connection, in the EnableDone branch.
        this.isSetNotifyDone = false;
        this.serviceName = IBGattUtils.getLogogram(deviceGattService.getMainService());

        IPushMessageQueue msgQuene = IMessageQueueBuilder.getInstance().getMessageQueue(mDeviceAddress);
        if (msgQuene != null) msgQuene.clearAllQueue(mDeviceAddress);
        IMessageQueueBuilder.getInstance().createMessageQueue(mDeviceAddress, mWorkerHandler);

        currentProtocolMessageQueue = createOtaMsgQueue();
        // The queue from createOtaMsgQueue always holds two items, so remove() cannot hit an empty
        // queue here.
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        currentWorkingflow = currentProtocolMessage.getAction();

        this.handleProtocolWorkingflow(currentWorkingflow);
    }


    /**
     * Only a disconnect during an update is reported, as UpgradeFailure under the current file
     * key. The error code is chosen in order: AbnormalDisconnect by default, UserCancel if the
     * disconnect was requested, and BluetoothUnavailable over both when the adapter is off.
     */
    @Override
    public void onDisconnect(IBGattDisconnectState disconnect) {
        super.onDisconnect(disconnect);
        if (LSUpgradeState.Upgrading == this.mDeviceUpgradeStatus) {
            // Reset before reporting, so a second disconnect callback no longer matches the
            // Upgrading check and reports nothing.
            this.mDeviceUpgradeStatus = LSUpgradeState.Unknown;
            int errorCode = LSErrorCode.AbnormalDisconnect.getCode();
            boolean bleStatus = IBluetoothAdapter.getInstance().isBluetoothEnabled();
            if (disconnect == IBGattDisconnectState.Request) {
                errorCode = LSErrorCode.UserCancel.getCode();
            }
            if (!bleStatus) {
                errorCode = LSErrorCode.BluetoothUnavailable.getCode();
            }
            final String logMsg = "file update failed,errorCode=" + errorCode;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Upgrade_Message, null, true));
            onFilePushStateChanged(mDeviceAddress, mFileMsgKey, LSUpgradeState.UpgradeFailure.getValue(), errorCode);
        }
    }

    @Override
    public void onCancel(int status) {
        super.onCancel(status);
    }

    /**
     * Returns false for every connect status, so this worker never grants reconnect permission.
     */
    protected boolean getReconnectPermission(int connectStatus) {
        return false;
    }

    /**
     * Fixed order: enable notifications first. START_OTA is reached only when the EnableDone event
     * in postCharacteristicActionStateChange calls getNextWorkingflow.
     */
    private Queue<IProtoMessage> createOtaMsgQueue() {
        Queue<IProtoMessage> queues = new LinkedList<IProtoMessage>();
        IProtoMessage enable_characteristic = new IProtoMessage(IProtoAction.ENABLE_OTA_CHARACTERISTIC);
        IProtoMessage dfu = new IProtoMessage(IProtoAction.START_OTA);
        queues.offer(enable_characteristic);
        queues.offer(dfu);
        return queues;
    }

    /**
     * Empty, so a GATT operation timeout triggers no action in this worker.
     */
    @Override
    protected void postGattOperationTimeout(IBGattOperation type, IBGattMessage mGattMessage) {
    }

    /**
     * Moves the action queue on after two kinds of completion event. ReadDone advances only when
     * the current step is READ_DEVICE_INFO, and it reports device info after any read. EnableDone
     * marks notifications as set and advances from either enable step, which is how
     * ENABLE_OTA_CHARACTERISTIC leads to START_OTA.
     */
    @Override
    protected void postCharacteristicActionStateChange(IBGattOperation type, UUID service, UUID characteristic) {
        if (IBGattOperation.ReadDone == type) {
            if (currentWorkingflow == IProtoAction.READ_DEVICE_INFO) {
                this.handleProtocolWorkingflow(getNextWorkingflow());
            }
            callbackDeviceData(mDeviceInfo);

        } else if (IBGattOperation.EnableDone == type) {
            isSetNotifyDone = true;
            if ((currentWorkingflow == IProtoAction.ENABLE_CHARACTERISTIC) || currentWorkingflow == IProtoAction.ENABLE_OTA_CHARACTERISTIC) {
                this.handleProtocolWorkingflow(getNextWorkingflow());
            }
        }
    }

    /**
     * Device-info reads other than the serial number go to the shared parser. A battery-level read
     * stores its first byte as unsigned, so 0xFF becomes 255. The next queued GATT event is
     * started whichever service was read.
     */
    @Override
    protected void postCharacteristicRead(UUID service, UUID characteristic, byte[] dataValue) {
        if (IProtoServiceProfiles.DEVICEINFO_SERVICE_UUID.equals(service)) {
            if (characteristic != null && !characteristic.equals(IProtoServiceProfiles.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
                parseCharacteristicReadResults(service, characteristic, dataValue);
            }
        } else {
            if (BlpServiceProfiles.Battery.SERVICE.equals(service) && null != dataValue && BlpServiceProfiles.Battery.BATTERY_LEVEL.equals(characteristic)) {
                this.mCurrentBattery = ByteUtils.toUnsignedInt(dataValue[0]);
                this.mDeviceInfo.setBattery(this.mCurrentBattery);
            }
        }
        handleNextBluetoothGattEvent();
    }

    /**
     * Only writes on the two update services are handled. The next queued GATT event starts before
     * the result is passed to the plugin's listener, so the queue keeps moving even with no
     * plugin. Writes on other services are ignored here.
     */
    @Override
    protected void postCharacteristicWrite(UUID service, UUID characteristic, byte[] dataValue, IBGattPacket mGattPacket) {
        if (service.equals(IProtoServiceProfiles.SERVICE_UUID_M6_DFU) || service.equals(IProtoServiceProfiles.SERVICE_UUID_M6_OTA)) {
            Log.e("LS-BLE", "postCharacteristicWrite >>" + service);
            handleNextBluetoothGattEvent();
            if (mOtaPlugin != null) {
                mOtaPlugin.getProtoWorkerListener().onCharacteristicWrite(service, characteristic, dataValue, mGattPacket);
            }
        }
    }

    /**
     * Notifications are forwarded only from the DFU service, not the OTA one, and a null service
     * is skipped.
     */
    @Override
    protected void postCharacteristicChange(UUID service, UUID characteristic, byte[] dataValue) {

        if (service != null && service.equals(IProtoServiceProfiles.SERVICE_UUID_M6_DFU)) {
            handleNextBluetoothGattEvent();
            if (mOtaPlugin != null) {
                mOtaPlugin.getProtoWorkerListener().onCharacteristicChange(service, characteristic, dataValue);
            }
        }
    }

    /**
     * Runs one protocol action. ENABLE_OTA_CHARACTERISTIC enables the enable-list characteristics
     * picked out by the short UUID string given to findServiceCharacteristics.
     * WAITING_FOR_DISCONNECT reports ConnectSuccess and resumes the GATT queue. START_OTA starts
     * the update. Any other action, or null, is only logged as a warning.
     */
    private void handleProtocolWorkingflow(IProtoAction workFlow) {
        String logInfo = null;
        if (null == workFlow) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", ActionEvent.Warning_Message, null, true));
            return;
        }
        if (workFlow == IProtoAction.ENABLE_OTA_CHARACTERISTIC) {
            List<String> uuids = IBGattUtils.findServiceCharacteristics("6287", mDeviceGattService.getEnableCharacteristics());
            this.enableCharacteristic(uuids, mDeviceGattService.getEnableCharacteristics());
        } else if (workFlow == IProtoAction.WAITING_FOR_DISCONNECT) {
            this.updateDeviceConnectState(LSConnectState.ConnectSuccess);
            this.handleNextBluetoothGattEvent();
        } else if (workFlow == IProtoAction.START_OTA) {
            // Set before the update starts, so postPushMessage accepts pushes such as cancel from
            // this point on.
            currentWorkingflow = IProtoAction.WAITING_FOR_DISCONNECT;
            mDeviceUpgradeStatus = LSUpgradeState.Upgrading;
            gattClient.updateOtaState(mDeviceUpgradeStatus);
            ATFileSetting fileSttting = (ATFileSetting) gattClient.getOtaSetting();
            mFileMsgKey = fileSttting.getMsgKey();
            mUpgadeFile = fileSttting.getFile();
            mFileData = fileSttting.getBlocks();
            // mDeviceAddress is replaced by the address in the setting, and every later callback
            // and the plugin use that address.
            mDeviceAddress = fileSttting.getDeviceMac();
            // A plugin is created only when none exists, so a repeated START_OTA while one is
            // running does not restart the download.
            if (mOtaPlugin == null) {
                mOtaPlugin = new CavoOtaPlugin(this, mDeviceAddress, mUpgadeFile, mFileData);
                this.mOtaPlugin.startDownloading();
            }
        } else {
            logInfo = "failed to handle msg action,undefined=" + workFlow;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, ActionEvent.Warning_Message, null, true));
        }
    }


    /**
     * Queues data for a write on the fixed write characteristic of the main service, tagged with
     * the response command and no message key, then starts the GATT queue. Null or empty data is
     * logged and dropped. writeType 2 equals BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, a
     * write with response.
     */
    @SuppressLint("InlinedApi")
    private synchronized void writeCommandToDevice(int responseCommand, byte[] data) {
        if (data == null || data.length == 0) {
            String cmdInfo = "#OnCommandWrite.Failed = No Data!";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, cmdInfo, ActionEvent.Warning_Message, null, true));
            return;
        }
        UUID serviceId = mDeviceGattService.getMainService();
        UUID characteristic = IProtoServiceProfiles.CHARACTERISTIC_UUID_WRITE_M6;
        int writeType = 2;
        this.addRsponsePacket(data, serviceId, characteristic, writeType, responseCommand, null);
        this.handleNextBluetoothGattEvent();
    }

    /**
     * Forwards only the four listed connect states and drops any other.
     */
    private void updateDeviceConnectState(LSConnectState state) {
        if (LSConnectState.ConnectSuccess == state || LSConnectState.Disconnect == state || LSConnectState.ConnectFailure == state || LSConnectState.Connecting == state) {
            this.callbackConnectState(IBGattConnectState.getConnectionStatus(state.getStatus()));
        }
    }

    /**
     * Collects short UUID forms of enable-list characteristics that belong to the blood-pressure
     * or DFU service. It returns null when there is no service or list, when nothing matches, or
     * when an exception is thrown.
     */
    private List<String> getEnableCharacteristic() {
        if (this.mDeviceGattService == null || this.mDeviceGattService.getEnableCharacteristics() == null) return null;
        try {
            List<String> sevices = new ArrayList<String>();
            Queue<BluetoothGattCharacteristic> characteristics = this.mDeviceGattService.getEnableCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                UUID uuid = characteristic.getService().getUuid();
                if (BlpServiceProfiles.BloodPressure.SERVICE.equals(uuid)) {
                    sevices.add(CommonlyUtils.getLogogram(characteristic.getUuid()));
                } else if (IProtoServiceProfiles.APOLLO_DEVICE_DFU_SERVICE_UUID.equals(uuid)) {
                    sevices.add(CommonlyUtils.getLogogram(characteristic.getUuid()));
                }
            }
            return sevices != null && sevices.size() > 0 ? sevices : null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private void callbackPushResponse(int responseCommand, boolean success) {
        // The key is derived from the command and the device address, so it pairs with keys built
        // the same way elsewhere.
        String msgKey = CommonlyUtils.formatMsgKey(responseCommand, mDeviceAddress);
        this.onSettingPushResults(mDeviceAddress, msgKey, success, LSErrorCode.Success);
    }

    /**
     * Same queuing as writeCommandToDevice, except that the caller's message key is attached to
     * the packet with the command.
     */
    private void pushCmd(int cmdSettting, byte[] push, String msgKey) {
        if (push == null || push.length == 0) {
            String logInfo = "failed to send push cmd,no data.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, ActionEvent.Warning_Message, null, true));
            return;
        }
        UUID serviceId = mDeviceGattService.getMainService();
        UUID characteristic = IProtoServiceProfiles.CHARACTERISTIC_UUID_WRITE_M6;
        int writeType = 2;
        this.addRsponsePacket(push, serviceId, characteristic, writeType, cmdSettting, msgKey);
        this.handleNextBluetoothGattEvent();
    }

    /**
     * A push whose data is null counts as unsupported and fails with DeviceUnsupported instead of
     * being written.
     */
    private void pushDeviceSetting(IPushMessage pushMsg) {
        String logInfo = null;
        if (pushMsg.getData() == null) {
            logInfo = "failed to send setting cmd,not support=" + pushMsg.getCmd();
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, ActionEvent.Warning_Message, null, true));
            this.onSettingPushResults(mDeviceAddress, pushMsg.getMsgKey(), false, LSErrorCode.DeviceUnsupported);
            return;
        }
        logInfo = "#Push.Setting=" + ByteUtils.byte2hex(pushMsg.getData()) + "; Key=" + pushMsg.getMsgKey();
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, ActionEvent.Warning_Message, null, true));
        this.pushCmd(pushMsg.getCmd(), pushMsg.getData(), pushMsg.getMsgKey());
    }


    /**
     * While an update runs with a plugin present, the plugin decides whether a data packet is
     * logged; otherwise this returns true.
     */
    protected boolean checkFileDataPrintPermission(UUID characteristicUuid, int operation, byte[] dataValue) {
        if (mDeviceUpgradeStatus == LSUpgradeState.Upgrading && mOtaPlugin != null)
            return mOtaPlugin.logFileDataPermission(characteristicUuid, operation, dataValue);
        else return true;
    }

    /**
     * Forwarded only while Upgrading with a plugin present; otherwise the MTU change is ignored.
     */
    @Override
    protected void postMtuChanged(BluetoothGatt mGatt, int mtu, int status) {
        if (LSUpgradeState.Upgrading == this.mDeviceUpgradeStatus && this.mOtaPlugin != null)
            this.mOtaPlugin.getProtoWorkerListener().onMtuChanged(mGatt, mtu, status);
    }

    /**
     * Empty, so no follow-up file sync happens here.
     */
    protected void syncNextFile(String msgKey) {

    }

    /**
     * Pushes are accepted only once START_OTA has set WAITING_FOR_DISCONNECT; before that they
     * fail with ManagerStateError. During an update any command other than cancel is refused with
     * FileUpdating, except 65535, which is only logged.
     */
    @Override
    protected void postPushMessage(IPushMessage pushMsg) {
        String logInfo = null;
        if (null == pushMsg) {
            logInfo = "failed to send setting cmd,no data.";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, ActionEvent.Warning_Message, null, true));
            return;
        }
        if (currentWorkingflow != IProtoAction.WAITING_FOR_DISCONNECT) {
            logInfo = "failed to send setting cmd,state error." + currentWorkingflow;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, ActionEvent.Warning_Message, null, true));
            this.onSettingPushResults(mDeviceAddress, pushMsg.getMsgKey(), false, LSErrorCode.ManagerStateError);
            return;
        }
        // 65534: cancel the running file update
        if (pushMsg.getCmd() == 65534) {
            this.cancelFileUpdating(pushMsg.getMsgKey());
        } else if (mDeviceUpgradeStatus == LSUpgradeState.Upgrading) {
            logInfo = "no permission to push setting=" + pushMsg.getCmd() + ", file updating." + this.mFileMsgKey;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logInfo, ActionEvent.Warning_Message, null, true));
            if (pushMsg.getCmd() == 65535) return;
            this.onSettingPushResults(mDeviceAddress, pushMsg.getMsgKey(), false, LSErrorCode.FileUpdating);
        }
    }


    public boolean applyMtuValue(int mtu) {
        // Returns requestMtu's result unchanged.
        return requestMtu(mtu);
    }

    /**
     * Success and failure both end the update: they clear the OTA setting on the GATT client,
     * reset the status and drop the plugin before reporting. Any other state is reported without
     * changing worker state.
     */
    public void callbackUpgradeState(LSUpgradeState uploadState, int errCode) {
        if (LSUpgradeState.UpgradeSuccess == uploadState) {
            gattClient.setOtaSetting(null);
            this.mDeviceUpgradeStatus = LSUpgradeState.Unknown;
            mOtaPlugin = null;
            onFilePushStateChanged(mDeviceAddress, mFileMsgKey, uploadState.getValue(), errCode);
        } else {
            if (LSUpgradeState.UpgradeFailure == uploadState) {
                gattClient.setOtaSetting(null);
                this.mDeviceUpgradeStatus = LSUpgradeState.Unknown;
                mOtaPlugin = null;
            }
            onFilePushStateChanged(mDeviceAddress, mFileMsgKey, uploadState.getValue(), errCode);
        }
    }

    /**
     * Progress is reported under mFileMsgKey, the key of the file currently being updated.
     */
    public void callbackUpgradeProgress(int progress) {
        onFilePushProgressChanged(mDeviceAddress, mFileMsgKey, progress);
    }

    /**
     * Reports the UserCancel failure first, while mFileMsgKey still holds the running file's key,
     * then stops the plugin and clears state. Last, it reports the cancel push itself as a success
     * under its own key.
     */
    private void cancelFileUpdating(String msgKey) {
        this.onFilePushStateChanged(mDeviceAddress, mFileMsgKey, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.UserCancel.getCode());
        if (this.mOtaPlugin != null) {
            this.mOtaPlugin.cancelDownloading();
        }
        this.mDeviceUpgradeStatus = LSUpgradeState.Unknown;
        mOtaPlugin = null;
        mFileMsgKey = null;
        this.onSettingPushResults(mDeviceAddress, msgKey, true, LSErrorCode.Success);
    }

    /**
     * Returns null for every call.
     */
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    /**
     * Empty, so handler messages get no extra handling in this worker.
     */
    @Override
    protected void postHandleMessage(Message msg) {
    }
}
