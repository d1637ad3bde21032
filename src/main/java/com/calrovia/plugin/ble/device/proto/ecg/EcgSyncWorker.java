/*
 * Runs one ECG device's Bluetooth session. After each connection it resets per-connection state
 * and then works through a fixed queue of protocol actions: read device info, disable
 * notifications, enable notifications, then wait for data. The GATT completion callbacks move it
 * from one step to the next. Once it is waiting for data, pushed settings are written to the ECG
 * write characteristic, and their message keys are held in pushKeyMap until the device responds or
 * the link drops. Incoming notifications are routed by service: DFU traffic goes to EcgOtaPlugin,
 * command responses are assembled into EcgResp, and real-time or history samples go to the shared
 * EcgParseHandler, which calls back onUnpackResult. While mDeviceUpgradeStatus is Upgrading,
 * ordinary setting pushes are refused.
 */
package com.calrovia.plugin.ble.device.proto.ecg;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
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
import com.calrovia.plugin.ble.data.ecg.BTEcgConfigSetting;
import com.calrovia.plugin.ble.data.ecg.BTEcgStateInfo;
import com.calrovia.plugin.ble.device.logic.LSPushController;
import com.calrovia.plugin.ble.device.logic.push.IMessageQueueBuilder;
import com.calrovia.plugin.ble.device.logic.push.IPushMessage;
import com.calrovia.plugin.ble.device.logic.push.IPushMessageQueue;
import com.calrovia.plugin.ble.device.proto.BlpServiceProfiles;
import com.calrovia.plugin.ble.device.proto.IProtoAction;
import com.calrovia.plugin.ble.device.proto.IProtoManager;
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
import com.calrovia.plugin.ble.link.log.ActionEvent;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * ECG protocol worker that receives base-class GATT callbacks through the post* overrides and
 * receives parser results through OnEcgPacketListener.
 */
@SuppressLint({"DefaultLocale", "InlinedApi"})
public class EcgSyncWorker extends IProtoWorker implements OnEcgPacketListener {
    /**
     * 系统支持的最大重连次数
     */
    private final static int MIN_RECONNECT_COUNT = 3;
    // getReconnectPermission passes this and MIN_RECONNECT_COUNT to the base reconnect check, with
    // this value first.
    private final static int MAX_RECONNECT_COUNT = 5;

    // Raw unsigned battery byte stored when the battery level is read. Bit 7 is decoded as the
    // charging flag and the low 7 bits as the level, once the read step reports done.
    private int currentBattery;
    // Payload bytes per packet, kept at mtu minus the 3-byte ATT header by postMtuChanged. It
    // starts at 20, which matches the default 23-byte MTU.
    private int mtuOfData = 20;
    // Set when the ECG data notify characteristic finishes enabling and cleared when it finishes
    // disabling. syncRealtimeData reads it to avoid a redundant enable or disable.
    private boolean isDataSyncing;

    // Maps a command, formatted as two-digit uppercase hex, to the message key that is waiting for
    // its result. Pushing the same command again before the device responds replaces the earlier
    // key.
    private Map<String, String> pushKeyMap;

    //file update
    private EcgOtaPlugin mOtaPlugin;
    // Upgrading from upgradeDevice until success, failure, cancel or disconnect; otherwise
    // Unknown. Push handling, MTU handling and data logging all branch on it.
    private LSUpgradeState mDeviceUpgradeStatus;
    private File mUpgadeFile;
    // Message key of the push that started the upgrade. Every upgrade state and progress callback
    // reports against it.
    private String mFileMsgKey;

    //ecg resp
    private EcgResp ecgResponse;

    /*
     * Constructor Methods
     */
    public EcgSyncWorker(String deviceAddress) {
        super(deviceAddress);
    }

    /**
     * 提示消息队列有新消息待处理
     */
    public void notifyMessageChanged() {
        String log = "notify next task from plugin.";
        printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
        // Asks the base worker to process the next pending GATT event, so a message the plugin
        // just queued is sent without waiting for another callback.
        handleNextBluetoothGattEvent();
    }

    /*
     * Public Methods
     */
    public void upgradeDevice(File upgradeFile, String cmd) {
        String msg = null;
        // If the base upgrade check rejects the file, the failure is reported with FileFormatError
        // and the status stays unchanged. The cmd argument is used as the message key.
        if (!IProtoManager.getInstance().checkUpgradeCondition(mDeviceAddress, upgradeFile, null)) {
            onFilePushStateChanged(mDeviceAddress, cmd, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.FileFormatError.getCode());
            return;
        }

        msg = "enable upgrade service for cmd=" + cmd + ", otaPlugin=" + mOtaPlugin;
        printLogMessage(getSupperLogInfo(mDeviceAddress, msg, ActionEvent.Upgrade_Message, null, true));
        mUpgadeFile = upgradeFile;
        mDeviceUpgradeStatus = LSUpgradeState.Upgrading;
        // A plugin is created and started only when none exists. If one is already running, only
        // the file field and the status are updated, and the running plugin is not given the new
        // file.
        if (mOtaPlugin == null) {
            mOtaPlugin = new EcgOtaPlugin(this, mDeviceAddress, mUpgadeFile);
            mOtaPlugin.startDownloading();
        }
    }

    @Override
    protected void syncNextFile(String cmd) {
    }

    /**
     * 需要发送一包的数据到设备，通过characteristic属性指定 . 请不要在此方法中调用addXXXXPacket之类的方法
     * <p>
     * </p>
     *
     * @param buffer            16进制数据
     * @param characteristicID  发送目标characteristic
     * @param writeType         写入方式
     */
    public void writeOtaDataPacket(byte[] buffer, UUID characteristicID, int writeType) {
        // Write type 1 maps to mode 1 and every other value maps to mode 2; for example, writeType
        // 0 gives mode 2. The packet is then sent at once by pumping the event queue.
        int writeMode = (1 == writeType) ? 1 : 2;
        addRsponsePacket(buffer, IProtoServiceProfiles.APOLLO_DEVICE_DFU_SERVICE_UUID, characteristicID, writeMode, 0, null);
        handleNextBluetoothGattEvent();
    }

    /**
     * 需要发送一包的数据到设备，通过characteristic属性指定 . 请不要在此方法中调用addXXXXPacket之类的方法
     * <p>
     * </p>
     *
     * @param buffer            16进制数据
     * @param characteristicID  发送目标characteristic
     * @param writeType         写入方式
     */
    public void writeOtaFileData(byte[] buffer, UUID characteristicID, int writeType) {
        int writeMode = (1 == writeType) ? 1 : 2;
        // Same mapping and pump as writeOtaDataPacket, but the buffer is queued through
        // addResponseBytes rather than addRsponsePacket.
        addResponseBytes(buffer, IProtoServiceProfiles.APOLLO_DEVICE_DFU_SERVICE_UUID, characteristicID, writeMode, 0, null);
        handleNextBluetoothGattEvent();
    }

    /**
     * 设置MTU尺寸后的操作,返回true表示下一步handle calllback;  flase
     *
     * @param mtuValue
     * @return
     */
    public boolean applyMtuValue(int mtuValue) {
        // Returns whether the base worker issued the MTU request. While Upgrading, the resulting
        // MTU change is forwarded to the OTA plugin by postMtuChanged.
        return requestMtu(mtuValue);
    }

    /**
     * 实现对文件升级状态的输出
     *
     * @param state
     * @param errorCode
     */
    public void callbackUpgradeState(LSUpgradeState state, int errorCode) {
        // The two terminal states clear the status and drop the plugin, so the next upgrade builds
        // a fresh one. Intermediate states are only forwarded. Every branch reports against
        // mFileMsgKey.
        if (LSUpgradeState.UpgradeSuccess == state) {
            mDeviceUpgradeStatus = LSUpgradeState.Unknown;
            mOtaPlugin = null;

            onFilePushStateChanged(mDeviceAddress, mFileMsgKey, state.getValue(), errorCode);

        } else if (LSUpgradeState.UpgradeFailure == state) {
            mDeviceUpgradeStatus = LSUpgradeState.Unknown;
            mOtaPlugin = null;

            onFilePushStateChanged(mDeviceAddress, mFileMsgKey, state.getValue(), errorCode);
        } else {
            onFilePushStateChanged(mDeviceAddress, mFileMsgKey, state.getValue(), errorCode);
        }
    }

    /**
     * 实现对文件升级的进度输出
     *
     * @param progress
     */
    public void callbackUpgradeProgress(int progress) {
        // 文件发送进度...
        onFilePushProgressChanged(mDeviceAddress, mFileMsgKey, progress);
    }

    /*
     * 以下为内部使用接口的实现
     */
    @Override
    public void init(Context appContext, Handler handler, IBGattClientListener listener) {
        super.init(appContext, handler, listener);
    }

    @Override
    public void onConnected(IBGattClient bluetoothGattClient, IBGattService bluetoothGattService, int connectCount) {
        super.onConnected(bluetoothGattClient, bluetoothGattService, connectCount);

        // Assumes the client's GATT device is an LSDeviceInfo; the cast throws otherwise. Device
        // info, battery and charging values are written into this object during the read step.
        mDeviceInfo = (LSDeviceInfo) bluetoothGattClient.getGattDevice();

        // 清除上一设备连接残留的消息队列
        IPushMessageQueue msgQueue = IMessageQueueBuilder.getInstance().getMessageQueue(mDeviceAddress);
        // Clears any queue left from an earlier connection before a new one is bound to this
        // worker's handler, so stale pushes are not replayed.
        if(null != msgQueue){
            msgQueue.clearAllQueue(mDeviceAddress);
        }
        // 创建新的消息队列
        IMessageQueueBuilder.getInstance().createMessageQueue(mDeviceAddress, mWorkerHandler);

        // Resets every per-connection field. Keys still pending from the previous link were
        // already failed by checkPushSetting in onDisconnect.
        pushKeyMap = new ConcurrentSkipListMap<>();
        ecgResponse = null;
        mFileMsgKey = null;
        mUpgadeFile = null;
        currentCmdVersion = null;
        isSetNotifyDone = false;
        mOtaPlugin = null;
        isDataSyncing = false;
        mDeviceUpgradeStatus = LSUpgradeState.Unknown;

        // Parser清除内部缓存
        EcgParseHandler.getInstance().clearCache();

        // 获取同步蓝牙指令队列
        currentProtocolMessageQueue = createSyncMsgQueue();

        // 执行设备蓝牙消息队列，按照指定的顺序执行消息action
        currentProtocolMessage = currentProtocolMessageQueue.remove();
        // The queue from createSyncMsgQueue always holds four actions, so remove() has an element
        // to return. The first action, READ_DEVICE_INFO, starts here, and each later step is begun
        // from a completion callback.
        currentWorkingflow = currentProtocolMessage.getAction();
        handleProtocolWorkingflow(currentWorkingflow);
    }

    @Override
    public void onDisconnect(IBGattDisconnectState state) {
        super.onDisconnect(state);
        // 设备接触连接时,清除残留的消息超时判断
        LSPushController.getInstance().cancelAllMessageTimeout(mDeviceAddress);

        // Fails every push still waiting for a device response with DeviceNotConnected, then
        // empties the map.
        checkPushSetting();

        // Error code priority while upgrading: the default is AbnormalDisconnect, a requested
        // disconnect changes it to UserCancel, and Bluetooth being off overrides both. For
        // example, a requested disconnect with the adapter off reports BluetoothUnavailable.
        if (LSUpgradeState.Upgrading == mDeviceUpgradeStatus) {
            mDeviceUpgradeStatus = LSUpgradeState.Unknown;
            int errorCode = LSErrorCode.AbnormalDisconnect.getCode();

            boolean bleStatus = IBluetoothAdapter.getInstance().isBluetoothEnabled();
            if (state == IBGattDisconnectState.Request) {
                errorCode = LSErrorCode.UserCancel.getCode();
            }
            if (!bleStatus) {
                errorCode = LSErrorCode.BluetoothUnavailable.getCode();
            }

            String logMsg = "file update failed,errorCode=" + errorCode;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Upgrade_Message, null, true));
            onFilePushStateChanged(mDeviceAddress, mFileMsgKey, LSUpgradeState.UpgradeFailure.getValue(), errorCode);
        }
    }

    /**
     * 连接中取消连接
     *
     * @param status
     */
    @Override
    public void onCancel(int status) {
        super.onCancel(status);
        // 设备接触连接时,清除残留的消息超时判断
        LSPushController.getInstance().cancelAllMessageTimeout(mDeviceAddress);
    }

    @Override
    protected boolean checkFileDataPrintPermission(UUID characteristicID, int status, byte[] buffer) {
        // During an upgrade the plugin decides whether file-data traffic is logged; outside an
        // upgrade, logging is always allowed.
        if (mDeviceUpgradeStatus == LSUpgradeState.Upgrading) {
            if (null != mOtaPlugin) {
                return mOtaPlugin.logFileDataPermission(characteristicID, status, buffer);
            }
        }

        return true;
    }

    @Override
    protected boolean getReconnectPermission(int code) {
        return super.checkReconnectPermission(code, MAX_RECONNECT_COUNT, MIN_RECONNECT_COUNT);
    }

    /**
     * 向设备推送一条配置信息，该信息是通过handler丢入到队列中，然后这里需要从队列中获取信息
     */
    @Override
    protected void postPushMessage(IPushMessage pushMessage) {
        // Pushes are accepted only in ConnectSuccess, which is reported once the setup queue
        // reaches WAITING_TO_RECEIVE_DATA.
        if (LSConnectState.ConnectSuccess != getDeviceConnectState()) {
            onSettingPushResults(mDeviceAddress, pushMessage.getMsgKey(), false, LSErrorCode.DeviceNotConnected);
            return;
        }

        // Dispatch order matters. Command 65534 cancels the upgrade and is honoured even
        // mid-upgrade. Anything else during an upgrade is refused, with command 65535 dropped
        // without any result. Otherwise 65535 starts an upgrade, messages with data are written to
        // the device, and the rest get DeviceUnsupported.
        if (pushMessage.getCmd() == 65534) {
            // 取消文件升级
            cancelFileUpdating(pushMessage.getMsgKey());

        } else if (mDeviceUpgradeStatus == LSUpgradeState.Upgrading) {
            String logMsg = "no permission to push setting=" + pushMessage.getCmd() + ", file updating." + mFileMsgKey;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));

            if (pushMessage.getCmd() == 65535) {
                return;
            }
            onSettingPushResults(mDeviceAddress, pushMessage.getMsgKey(), false, LSErrorCode.FileUpdating);

        } else if (pushMessage.getCmd() == 65535) {
            // 用户文件下载任务开启
            mFileMsgKey = pushMessage.getMsgKey();
            this.upgradeDevice(pushMessage.getFile(), pushMessage.getMsgKey());

        } else if (pushMessage.getData() != null) {
            // 其他设备配置指令
            int cmd = pushMessage.getCmd();

            String logMsg = null;
            // These two checks only log when the setting turns real-time or history sync on; the
            // command is written the same way in either case.
            if (checkSetting(pushMessage.getSyncSetting(), BTEcgConfigCmd.RealtimeData, cmd)) {
                logMsg = "#Packet.Clear=" + BTEcgConfigCmd.getType(cmd).toString();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));

            } else if (checkSetting(pushMessage.getSyncSetting(), BTEcgConfigCmd.SyncHistoryData, cmd)) {
                logMsg = "#HistoryPacket.Clear=" + BTEcgConfigCmd.getType(cmd).toString();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));
            }

            // 向设备写入配置指令
            byte[] buffer = pushMessage.getData();
            // The key is stored before the write so the response can find it. For example, cmd 10
            // is stored under "0A", and callbackPushConfirm formats the response's request command
            // the same way.
            pushKeyMap.put(String.format("%02X", pushMessage.getCmd()), pushMessage.getMsgKey());
            writeCommandToDevice(cmd, buffer, IProtoServiceProfiles.SERVICE_UUID_ECG, IProtoServiceProfiles.CHARACTERISTIC_UUID_WRITE_ECG);

        } else {
            onSettingPushResults(mDeviceAddress, pushMessage.getMsgKey(), false, LSErrorCode.DeviceUnsupported);
        }
    }

    // Returns true only when the setting is a BTEcgConfigSetting, the command's type equals the
    // expected one, and that type's flag is on. A null sync control gives false for history.
    private boolean checkSetting(IDeviceSetting deviceSetting, BTEcgConfigCmd ecgConfigCmd, int cmd) {
        if (deviceSetting == null || !(deviceSetting instanceof BTEcgConfigSetting)) {
            return false;
        }

        BTEcgConfigSetting setting = (BTEcgConfigSetting) deviceSetting;
        if (BTEcgConfigCmd.getType(cmd) != ecgConfigCmd) {
            return false;
        }

        if (ecgConfigCmd == BTEcgConfigCmd.RealtimeData) {
            return setting.isStateOfRealtime();
        } else if (ecgConfigCmd == BTEcgConfigCmd.SyncHistoryData) {
            if (setting.getSyncControl() != null) {
                return setting.getSyncControl().isHistoryDataSync();
            }
        }

        return false;
    }

    /**
     * 蓝牙操作超时
     */
    @Override
    protected void postGattOperationTimeout(IBGattOperation bleLinkStatus, IBGattMessage msg) {
        // A timed-out operation is not retried here; the worker moves on to the next queued event.
        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postHandleMessage(Message msg) {
        if (null != msg && null != msg.obj) {
            return;
        }
    }

    @Override
    protected void postCharacteristicActionStateChange(IBGattOperation status, UUID serviceID, UUID characteristicID) {
        // Once setup has reached WAITING_TO_RECEIVE_DATA, enable and disable completions only pump
        // the event queue. During setup they advance the workflow instead.
        if (IBGattOperation.DisableDone == status) {

            if (IProtoServiceProfiles.CHARACTERISTIC_UUID_NOTIFY_ECG_DATA.equals(characteristicID)) {
                isDataSyncing = false;
            }

            if (currentWorkingflow == IProtoAction.WAITING_TO_RECEIVE_DATA) {
                handleNextBluetoothGattEvent();
            } else {
                // During setup, a finished disable moves on to the next action, which is
                // ENABLE_CHARACTERISTIC in the sync queue.
                handleProtocolWorkingflow(getNextWorkingflow());
            }

        } else if (IBGattOperation.EnableDone == status) {

            if (IProtoServiceProfiles.CHARACTERISTIC_UUID_NOTIFY_ECG_DATA.equals(characteristicID)) {
                isDataSyncing = true;
            }

            if (currentWorkingflow == IProtoAction.WAITING_TO_RECEIVE_DATA) {
                handleNextBluetoothGattEvent();
            } else {
                handleCharacteristicEnableAction(status, serviceID, characteristicID);
            }

        } else if (IBGattOperation.ReadDone == status) {

            // Example: a stored battery byte of 0x8A (138) gives (0x80 >> 7) == 1, so the device
            // is charging, and 138 & 0x7F = 10, so the battery level is 10.
            if (currentWorkingflow == IProtoAction.READ_DEVICE_INFO) {
                // 设置设备当前的协议类型
                mDeviceInfo.setProtocolType(LSProtocolType.Ecg.toString());

                // 设备充电状态
                boolean isCharging = ((currentBattery & 0x80) >> 7) == 1;

                // 设备电量
                int battery = currentBattery & 0x7f;
                mDeviceInfo.setBattery(battery);
                mDeviceInfo.setCharging(isCharging);
                mDeviceInfo.setSoftwareVersion("01.00.10"); // Default Value

                String log = mDeviceInfo.toInfo();
                printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Callback_Msg, null, true));
                // The device info is reported before the workflow advances, so listeners get it
                // ahead of the notification setup.
                callbackDeviceData(mDeviceInfo);

                handleProtocolWorkingflow(getNextWorkingflow());
            } else {
                handleNextBluetoothGattEvent();
            }

        } else {
            handleNextBluetoothGattEvent();
        }
    }

    /**
     * 读取到设备characteristic的数据
     *
     * @param serviceID
     * @param characteristicID
     * @param buffer
     */
    @Override
    protected void postCharacteristicRead(UUID serviceID, UUID characteristicID, byte[] buffer) {
        // Device-info characteristics are parsed by the base worker. A battery read keeps only the
        // first byte as unsigned; for example, byte -118 becomes 138. An empty buffer leaves the
        // previous value.
        if (IProtoServiceProfiles.DEVICEINFO_SERVICE_UUID.equals(serviceID)) {
            parseCharacteristicReadResults(serviceID, characteristicID, buffer);
        } else if (BlpServiceProfiles.Battery.BATTERY_LEVEL.equals(characteristicID)) {
            if (null != buffer && buffer.length >= 1) {
                currentBattery = ByteUtils.toUnsignedInt(buffer[0]);
            }
        }

        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicWrite(UUID serviceID, UUID characteristicID, byte[] buffer, IBGattPacket packet) {
        // For DFU writes the queue is pumped before the plugin is told, so the plugin is notified
        // after the worker has moved on to the next queued event. Other writes pump the queue only
        // once setup is complete.
        if (serviceID.equals(IProtoServiceProfiles.APOLLO_DEVICE_DFU_SERVICE_UUID)) {
            handleNextBluetoothGattEvent();
            if (null != mOtaPlugin) {
                mOtaPlugin.getProtoWorkerListener().onCharacteristicWrite(serviceID, characteristicID, buffer, packet);
            }
        } else if (currentWorkingflow == IProtoAction.WAITING_TO_RECEIVE_DATA) {
            handleNextBluetoothGattEvent();
        }
    }

    /**
     * 当前需要等待接收发送方发来的数据，这个地方表示接收到了characteristic的数据变化
     *
     * @param serviceID
     * @param characteristicID
     * @param buffer
     */
    @Override
    protected void postCharacteristicChange(UUID serviceID, UUID characteristicID, byte[] buffer) {

        if (serviceID.equals(IProtoServiceProfiles.APOLLO_DEVICE_DFU_SERVICE_UUID)) {

            if (null != mOtaPlugin) {
                mOtaPlugin.getProtoWorkerListener().onCharacteristicChange(serviceID, characteristicID, buffer);
            }
        // ECG Profiles
        } else if (serviceID.equals(IProtoServiceProfiles.SERVICE_UUID_ECG)) {

            // On the ECG service, notifications on the write characteristic carry command
            // responses. The two notify characteristics carry samples, and the boolean tells the
            // parser whether they are history data.
            if (characteristicID.equals(IProtoServiceProfiles.CHARACTERISTIC_UUID_WRITE_ECG)) {
                // ECG Event Response(1 or 0)
                handleEcgResp(buffer);

            } else if (characteristicID.equals(IProtoServiceProfiles.CHARACTERISTIC_UUID_NOTIFY_ECG_DATA)) {
                // ECG Real Time Data Response
                EcgParseHandler.getInstance().parse(buffer, false, this);

            } else if (characteristicID.equals(IProtoServiceProfiles.CHARACTERISTIC_UUID_NOTIFY_ECG_HISTORY_DATA)) {
                // ECG History Data Response
                EcgParseHandler.getInstance().parse(buffer, true, this);
            }
        }
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {

        // While Upgrading the MTU change belongs to the OTA plugin and the payload size is left
        // unchanged.
        if (LSUpgradeState.Upgrading == mDeviceUpgradeStatus) {
            if (null != mOtaPlugin) {
                mOtaPlugin.getProtoWorkerListener().onMtuChanged(gatt, mtu, status);
            }
        } else {
            // ATT_MTU=3字节头
            mtuOfData = mtu - 3;
            // Examples: mtu 247 gives 244, mtu 23 gives 20, and any mtu of 3 or less falls back to
            // 20.
            mtuOfData = mtuOfData > 0 ? mtuOfData : 20;

            String logStr = "EcgSyncWorker.onMtuChanged:" + mtu + "(" + mtuOfData + ")" + "; staus=" + status;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logStr, ActionEvent.Warning_Message, null, true));

            // The workflow advances only if it was waiting in the RESET_MTU step.
            if (currentWorkingflow == IProtoAction.RESET_MTU) {
                handleProtocolWorkingflow(getNextWorkingflow());
            }
        }
    }


    /*
     * 以下为同步设备所用的接口
     */


    @Override
    protected String getWriteCharacteristicStatus() {
        return null;
    }

    @Override
    protected String getCurrentStatus() {
        return null;
    }

    /*
     * 以下为内部私有操作
     */

    /**
     * 蓝牙连接的同步消息队列
     *
     * @return
     */
    private Queue<IProtoMessage> createSyncMsgQueue() {
        // The actions run in insertion order. WAITING_TO_RECEIVE_DATA comes last, and it is the
        // step that reports the connection as successful.
        Queue<IProtoMessage> msgQueue = new LinkedList<IProtoMessage>();

        IProtoMessage readDeviceInfoMsg = new IProtoMessage(IProtoAction.READ_DEVICE_INFO);
        IProtoMessage disableMsg = new IProtoMessage(IProtoAction.DISABLE_CHARACTERISTIC);
        IProtoMessage enableMsg = new IProtoMessage(IProtoAction.ENABLE_CHARACTERISTIC);
        IProtoMessage receiveDataMsg = new IProtoMessage(IProtoAction.WAITING_TO_RECEIVE_DATA);

        msgQueue.add(readDeviceInfoMsg);
        msgQueue.add(disableMsg);
        msgQueue.add(enableMsg);
        msgQueue.add(receiveDataMsg);

        return msgQueue;
    }

    // Each action starts one asynchronous GATT operation, and the matching completion callback in
    // postCharacteristicActionStateChange leads back here. A null action is logged and the flow
    // stops.
    private void handleProtocolWorkingflow(IProtoAction action) {
        if (null == action) {
            printLogMessage(getGeneralLogInfo(mDeviceAddress, "failed to handle msg action,is null.", ActionEvent.Warning_Message, null, true));
            return;
        }

        if (action == IProtoAction.READ_DEVICE_INFO) {
            List<String> characteristicHandles = new ArrayList<String>();
            characteristicHandles.add("2A24");
            characteristicHandles.add("2A25");
            characteristicHandles.add("2A26");
            characteristicHandles.add("2A27");
            characteristicHandles.add("2A28");
            characteristicHandles.add("2A29");
            characteristicHandles.add("2A19");
            // Its completion arrives as ReadDone while the workflow is READ_DEVICE_INFO.
            readCharacteristic(null);

        } else if (action == IProtoAction.RESET_MTU) {

            // This step issues no MTU request and passes straight to the next action.
            handleProtocolWorkingflow(getNextWorkingflow());

        } else if (action == IProtoAction.DISABLE_CHARACTERISTIC) {
            List<String> handleList = new ArrayList<String>();
            handleList.add("FFA3");
            handleList.add("FFA1");
            handleList.add("FFA2");
            handleList.add("A701");
            // The four handles are matched against the characteristics the service reports as
            // enableable; completion arrives as DisableDone.
            disableCharacteristic(handleList, mDeviceGattService.getEnableCharacteristics());

        } else if (action == IProtoAction.ENABLE_CHARACTERISTIC) {
            List<String> handleList = new ArrayList<String>();
            handleList.add("FFA3");
            handleList.add("FFA1");
            handleList.add("FFA2");
            handleList.add("A701");
            // Completion arrives as EnableDone and is handled by handleCharacteristicEnableAction.
            enableCharacteristic(handleList, mDeviceGattService.getEnableCharacteristics());

        } else if (action == IProtoAction.WAITING_TO_RECEIVE_DATA) {
            // This is the only place the setup flow reports ConnectSuccess; no further GATT
            // operation is started here.
            updateDeviceConnectState(LSConnectState.ConnectSuccess);
            String msg = "waiting for measurement data update...";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Warning_Message, null, true));

        } else {
            String msg = "failed to handle msg action,undefined=" + action;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Warning_Message, null, true));
        }
    }


    private void cancelFileUpdating(String msgKey) {
        // Two keys get results: the upgrade's key is reported as UserCancel, then the cancel
        // message's own key is reported as Success. Both are reported even when no upgrade is
        // running.
        onFilePushStateChanged(mDeviceAddress, mFileMsgKey, LSUpgradeState.UpgradeFailure.getValue(), LSErrorCode.UserCancel.getCode());

        if (mOtaPlugin != null) {
            mOtaPlugin.cancelDownloading();
        }
        mDeviceUpgradeStatus = LSUpgradeState.Unknown;

        mOtaPlugin = null;
        mFileMsgKey = null;

        onSettingPushResults(mDeviceAddress, msgKey, true, LSErrorCode.Success);
    }

    private void resetMtuValue(int mtuValue) {
        String logMsg = "request mtu on syncing:" + mtuValue + "; status=" + currentWorkingflow;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));

        // A negative value skips the step. Otherwise the 3-byte header is added back, so a
        // 244-byte payload requests 247. If the request is not issued, the flow advances at once;
        // if it is, postMtuChanged advances it.
        if (mtuValue < 0) {
            handleProtocolWorkingflow(getNextWorkingflow());
        } else {
            // ATT_MTU=3Bytes
            boolean isSuccess = requestMtu(mtuValue + 3);
            if (!isSuccess) {
                handleProtocolWorkingflow(getNextWorkingflow());
            }
        }
    }

    /**
     * 更新当前设备SDK的连接状态
     *
     * @param connectState
     */
    private void updateDeviceConnectState(LSConnectState connectState) {
        // Only these four states reach the listener; any other state is dropped.
        if (LSConnectState.ConnectSuccess == connectState || LSConnectState.Disconnect == connectState || LSConnectState.ConnectFailure == connectState || LSConnectState.Connecting == connectState) {
            callbackConnectState(IBGattConnectState.getConnectionStatus(connectState.getStatus()));
        }
    }

    /**
     * 设备特征值enable操作 . 此接口主要在设备蓝牙连接后，各种事件处理完成以后，最后调用的一部分内容.为避免代码上的重复
     *
     * @param linkStatus       设备数据同步状态
     * @param serviceID        服务ID
     * @param characteristicID 特征ID
     */
    private void handleCharacteristicEnableAction(IBGattOperation linkStatus, UUID serviceID, UUID characteristicID) {
        // The notify flag is set on every enable completion, but the workflow advances only while
        // it is in the ENABLE_CHARACTERISTIC step.
        isSetNotifyDone = true;
        if (currentWorkingflow == IProtoAction.ENABLE_CHARACTERISTIC) {
            // 进入下一步流程
            currentWorkingflow = getNextWorkingflow();
            handleProtocolWorkingflow(currentWorkingflow);
        }
    }

    /**
     * 处理设备对写入指令的响应数据
     *
     * @param respBits
     */
    private void handleEcgResp(byte[] respBits) {
        // A response can span several notifications. Fragments are appended until EcgResp reports
        // completion, and the object is then cleared so the next notification starts a new
        // response.
        if (ecgResponse == null) {
            ecgResponse = new EcgResp(respBits);
        } else {
            ecgResponse.appendBytes(respBits);
        }

        if (ecgResponse.isCompleted()) {
            // A QueryState reply carries a state payload and always counts as confirmed. For any
            // other command, a response byte of 1 means the device accepted it.
            if (ecgResponse.getReqCmd() == BTEcgConfigCmd.QueryState.getCmd()) {
                BTEcgStateInfo stateInfo = new BTEcgStateInfo(ecgResponse.getPayload());
                callbackDeviceData(stateInfo);

                callbackPushConfirm(ecgResponse.getReqCmd(), true);
            } else {
                boolean isEnable = ecgResponse.getResp() == 1;
                callbackPushConfirm(ecgResponse.getReqCmd(), isEnable);
                callbackDeviceData(ecgResponse);
            }

            ecgResponse = null;
        }
    }

    /**
     * 向设备写入数据
     */
    @SuppressLint("InlinedApi")
    private synchronized void writeCommandToDevice(int cmd, byte[] requestBits, UUID ecgService, UUID ecgCharacteristic) {
        // An empty request is logged and nothing is written or queued.
        if (requestBits == null || requestBits.length == 0) {
            String log = "#OnCommandWrite.Failed = No Data!";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
            return;
        }

        // Mode 1 matches the value writeType 1 maps to in the OTA write methods. The command is
        // attached to the packet.
        int writeType = 1;
        addRsponsePacket(requestBits, ecgService, ecgCharacteristic, writeType, cmd, null);
        handleNextBluetoothGattEvent();
    }

    /**
     * 向SDK输出设置结果
     *
     * @param status
     */
    private void callbackPushConfirm(int cmd, boolean status) {
        // The key is removed as it is looked up, so each response settles at most one push. A
        // response with no matching key is only logged.
        if (pushKeyMap == null || pushKeyMap.size() == 0) {
            return;
        }

        String cmdString = String.format("%02X", cmd);
        String msgKey = pushKeyMap.remove(cmdString);

        String log = "#PushConfirm.Cmd=" + cmdString + "; Key=" + msgKey + "; State=" + status;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
        if (msgKey == null) {
            return;
        }

        if (status) {
            onSettingPushResults(mDeviceAddress, msgKey, true, LSErrorCode.Success);
        } else {
            // A rejected command is reported as DeviceUnsupported.
            onSettingPushResults(mDeviceAddress, msgKey, false, LSErrorCode.DeviceUnsupported);
        }
    }

    private void syncRealtimeData(BTEcgConfigSetting configSetting) {

        List<String> handleList = new ArrayList<String>();
        handleList.add("FFA2");

        String log = "#SyncData.State=" + configSetting.isStateOfRealtime() + "; isSyncing=" + isDataSyncing;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));

        // Only the FFA2 handle is toggled. Nothing is done when the notification is already in the
        // requested state according to isDataSyncing.
        if (configSetting.isStateOfRealtime()) {
            // 判断是否在同步
            if (!isDataSyncing) {
                enableCharacteristic(handleList, mDeviceGattService.getEnableCharacteristics());
            }
        } else {
            // 判断是否在同步
            if (isDataSyncing) {
                disableCharacteristic(handleList, mDeviceGattService.getEnableCharacteristics());
            }
        }
    }

    private void checkPushSetting() {
        // Each pending key gets a DeviceNotConnected failure. The map is then replaced with an
        // empty one, even when it was null.
        if ((pushKeyMap != null) && (pushKeyMap.size() > 0)) {
            Iterator<String> it = pushKeyMap.values().iterator();
            while (it.hasNext()) {
                String msgKey = it.next();

                String log = "#PushConfirm.Cmd=" + msgKey + "; State=" + "NO";
                printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));

                onSettingPushResults(mDeviceAddress, msgKey, false, LSErrorCode.DeviceNotConnected);
            }

        }
        pushKeyMap = new ConcurrentSkipListMap<String, String>();
    }

    /*
     * Ecg Delegate
     */
    @Override
    public void onUnpackResult(EcgPacket ecgPacket) {
        // Parsed packets go straight to the device data callback; a null packet is only logged.
        if (ecgPacket != null) {
            callbackDeviceData(ecgPacket);
        } else {
            String msg = "failed to callback ecg packet,is null";
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Warning_Message, null, true));
        }
    }

    @Override
    public void onDebugMessage(String content, boolean save) {
    }
}
