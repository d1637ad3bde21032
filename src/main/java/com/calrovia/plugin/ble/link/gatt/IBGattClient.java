/*
 * Manages one BLE device's GATT connection. The constructor resolves a BluetoothDevice and starts
 * a per-device HandlerThread, connect hands the first attempt to IBGattClientManager, and the
 * manager's state and service-discovery callbacks drive the rest. After discovery a mode-specific
 * IBGattHandler worker is created, bound to the worker thread and told the link is up; it then
 * receives thread messages, push requests and disconnect events. Unexpected drops and failures
 * raise reconnectCount and schedule delayed retries, gated by isEnableReconnect, until the worker
 * or the cap of three refuses. disconnect marks the session cancelled, closes the gatt and quits
 * the worker thread, after which delayed retries and timeouts cannot run.
 */
package com.calrovia.plugin.ble.link.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.calrovia.plugin.ble.data.IDeviceSetting;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.device.logic.push.IPushMessage;
import com.calrovia.plugin.ble.link.IBluetoothAdapter;
import com.calrovia.plugin.ble.link.log.ActionEvent;
import com.calrovia.plugin.ble.utils.CommonlyUtils;

/**
 * 设备连接
 **/
public final class IBGattClient extends IBGattConfigProfiles implements IBGattClientListener, IBGattPushListener {

    /**
     * 最大重连接次数
     */
    private static final int MAX_RECONNECT_COUNT = 3;

    /**
     * 重连接次数
     */
    private int reconnectCount;

    /**
     * 连接状态监听器
     */
    private IBGattHandlerListener stateListener;
    /**
     * Receives push results relayed by this client; set by pushMessage or setPushListener, and
     * while null each relay only logs a warning.
     */
    private IBGattPushListener mPushListener;

    /**
     * 业务状态
     */
    protected IBGattHandler mGattHandler;

    private android.content.Context mContext;
    /**
     * Last gatt handed in by onConnectionStateChange; it stays null until the first state change,
     * and cancelConnection passes whatever it holds to the manager.
     */
    private android.bluetooth.BluetoothGatt mBluetoothGatt;
    /**
     * Set true only by disconnect and never cleared in this class, so after a user disconnect
     * every reconnect check fails.
     */
    private boolean isCancelConnection;
    private IBConnectMode mConnectMode;
    private BluetoothDevice device;
    private BluetoothGattCallback gattCallback;
    private IBGattClientConfig mClientConfig;

    protected String mDeviceAddress;
    private IBGattService mGattService;
    /**
     * Reason for the last drop: Abnormal for an unexpected one, Request once disconnect has run;
     * each connect resets it to Unknown.
     */
    private IBGattDisconnectState disconnectState;

    /**
     * True once the link is down or cancelled; while set, cancelConnection skips the manager
     * cancel call, and a new service discovery clears it.
     */
    private boolean isGattClose;
    private IBGattDevice mGattDevice;
    /**
     * Last state stored by callbackConnectStateChanged; pushMessage only sends while it is
     * ConnectSuccess.
     */
    private IBGattConnectState mConnectState;
    private HandlerThread mHandlerThread;
    /**
     * Runs on mHandlerThread: it forwards messages to the worker and carries reconnectTask and
     * timeoutTask, so neither can run after clearWorkerHandler quits the thread.
     */
    private Handler mWorkerHandler;
    private boolean isServiceDiscovery;

    /**
     * OTA升级对象和状态
     */
    protected LSUpgradeState mOtaState;
    protected IDeviceSetting mOtaSetting;
    protected String mOtaMac;


    /**
     * Records the latest gatt, reports the state (which may be masked), and on a disconnect
     * decides whether to retry. Without a worker, retries are capped by count: at counts 0, 1 and
     * 2 each drop schedules another attempt, and at 3 the listener gets a reconnect cancel
     * instead. With a worker, the worker is told about the drop first and its own permission
     * decides.
     */
    @Override
    public void onConnectionStateChange(String mac, BluetoothGatt gatt, IBGattConnectState status) {
        final String tag = "onStateChanged";
        mBluetoothGatt = gatt;
        String logMsg = null;
        //连接状态
        callbackConnectStateChanged(mac, status);
        if (IBGattConnectState.Disconnected == status) {
            disconnectState = IBGattDisconnectState.Abnormal;
            if (isCancelConnection()) {
                disconnectState = IBGattDisconnectState.Request;
            }
            // Marking the gatt closed makes a later cancelConnection skip the manager cancel call
            // for this dead link.
            isGattClose = true;
            if (mGattHandler == null) {

                if (isEnableReconnect(reconnectCount, tag)) {
                    reconnectCount++;
                    logMsg = "send connection request again without worker=[" + mDeviceAddress + "]" + "; count=" + reconnectCount;
                    printLogMessage(getSupperLogInfo(mDeviceAddress, logMsg, ActionEvent.Reconnect_Message, null, true));
                    connect(stateListener);
                } else {
                    callbackReconnectCancel();
                }
                return;
            }

            // Runs before isEnableReconnect, whose answer then depends on this worker's
            // getReconnectPermission.
            mGattHandler.onDisconnect(disconnectState);
            if (!isEnableReconnect(reconnectCount, tag)) {
                callbackReconnectCancel();
                return;
            }
            //再尝试连接
            reconnectCount++;
            // connect sees a count above zero and schedules reconnectTask after the configured
            // delay rather than calling the manager directly.
            connect(stateListener);
        }
    }


    /**
     * A new gatt session clears isGattClose, then a worker is built for the current mode from the
     * discovered services; the services are kept for a later updateConnectMode.
     */
    @Override
    public void onServiceDiscoverResults(String mac, BluetoothGatt gatt, IBGattService gattService) {
        isGattClose = false;
        this.mGattService = gattService;
        String logMsg = null;
        mGattHandler = createConnectionWorker(mConnectMode, mac, gattService);

        if (mGattHandler == null) {
            logMsg = "failed to create connection worker,undefined:" + mac;
            printLogMessage(getGeneralLogInfo(mac, logMsg, ActionEvent.Warning_Message, null, true));

            // In Pair mode the link stays up without a worker; every other mode disconnects, which
            // also blocks further reconnects.
            if (mConnectMode == IBConnectMode.Pair) return;
            disconnect();
            return;
        }
        logMsg = "#MainService=" + CommonlyUtils.getLogogram(mGattService.getMainService()) + "; cls=" + mGattHandler.getClass().getSimpleName() + "; adv=" + mGattDevice.getAdvertisementData() + "; mode=" + mConnectMode + "[" + mGattDevice.getWorkingMode() + "]";
        printLogMessage(getGeneralLogInfo(mac, logMsg, ActionEvent.Warning_Message, null, true));

        // init runs before onConnected, so the worker already holds the context, the worker-thread
        // handler and this client when it is told the link is up, along with the current reconnect
        // count.
        mGattHandler.init(mContext, mWorkerHandler, this);
        mGattHandler.onConnected(this, mGattService, reconnectCount);
    }

    @Override
    public IBGattConnectState getConnectState() {
        return mConnectState;
    }


    /**
     * Uppercases the MAC, starts a worker thread named after it and binds DeviceWorkerHandler to
     * its looper; getLooper blocks until that thread's looper is ready. The BluetoothDevice is
     * taken from system-connected devices first, then bonded ones, and only then created from the
     * address. Counts start at zero and both states at Unknown.
     */
    @SuppressLint("DefaultLocale")
    public IBGattClient(android.content.Context context, IBGattDevice gattDevice, IBConnectMode category) {
        mGattDevice = gattDevice;
        mDeviceAddress = gattDevice.getDeviceMac().toUpperCase();
        mContext = context;
        mHandlerThread = new HandlerThread("WorkerHandler[" + mDeviceAddress + "]");
        mHandlerThread.start();
        mWorkerHandler = new DeviceWorkerHandler(mHandlerThread.getLooper());
        mHandlerThread.setPriority(Thread.MAX_PRIORITY);
        mConnectMode = category;
        reconnectCount = 0;
        mClientConfig = new IBGattClientConfig();
        mGattHandler = null;
        isServiceDiscovery = false;
        mBluetoothGatt = null;
        disconnectState = IBGattDisconnectState.Unknown;
        mConnectState = IBGattConnectState.Unknown;
        //系统是否已经连接登录
        device = IBluetoothAdapter.getInstance().isSystemConnectedDevice(mDeviceAddress);
        if (device == null) {
            device = IBluetoothAdapter.getInstance().isSystemBondedDevice(mDeviceAddress);
        }

        if (device == null) {
            device = IBluetoothAdapter.getInstance().createBluetoothDevice(mDeviceAddress);
        }

    }

    /**
     * 开始连接
     *
     * @param listener
     * @return void
     */
    @Override
    public void connect(IBGattHandlerListener listener) {
        // The listener is replaced on every call, so reconnects keep reporting to the most recent
        // caller.
        stateListener = listener;
        disconnectState = IBGattDisconnectState.Unknown;

        // The first attempt goes straight to the manager; any later one (count above zero) waits
        // for the configured reconnect time, 5000 ms by default, and removing the pending task
        // first keeps at most one retry queued.
        if (reconnectCount == 0) {
            IBGattClientManager.getInstance().sendConnectionRequest(mDeviceAddress, this);
        } else {
            long reconnectDelayTIme = mClientConfig.getReconnectTime();
            mWorkerHandler.removeCallbacks(reconnectTask);
            mWorkerHandler.postDelayed(reconnectTask, reconnectDelayTIme);
        }
    }


    /**
     * Ends the session for good. The cancel flag blocks all later reconnects, and the listener
     * hears Disconnected without masking, because isEnableReconnect now refuses. The gatt is then
     * closed and cancelled and the worker thread quit. A second call sends no second Disconnected,
     * since callbackConnectStateChanged drops the repeat.
     */
    @Override
    public void disconnect() {
        isCancelConnection = true;
        this.disconnectState = IBGattDisconnectState.Request;

        callbackConnectStateChanged(mDeviceAddress, IBGattConnectState.Disconnected);
        cancelConnection(IBGattDisconnectState.Close);
        clearWorkerHandler();

    }

    /**
     * 取消连接
     *
     * @param status 断开状态，Close时同时关闭gatt
     * @return void
     */
    @Override
    public void cancelConnection(IBGattDisconnectState status) {

        // Close asks the manager to close the gatt on every call, even when the link is already
        // marked closed; the cancel request below goes out at most once per gatt session because
        // isGattClose guards it.
        if (IBGattDisconnectState.Close == status) {
            IBGattClientManager.getInstance().closeGatt(mDeviceAddress, mBluetoothGatt, false);
        }


        String logMsg = "";
        if (isGattClose) return;

        logMsg = "cancel gatt connection with status =" + status;
        printLogMessage(getPrintLogInfo(logMsg, 3));

        isGattClose = true;
        IBGattClientManager.getInstance().cancelConnection(mBluetoothGatt, mDeviceAddress, false);
    }


    /**
     * Drops the pending reconnect and timeout tasks, then quits the worker thread with quitSafely,
     * which still delivers messages already due but discards delayed ones. Any exception is
     * printed and logged, not rethrown.
     */
    public void clearWorkerHandler() {

        String className = this.getClass().getSimpleName();
        try {

            if (mWorkerHandler != null) {
                mWorkerHandler.removeCallbacks(reconnectTask);
                mWorkerHandler.removeCallbacks(timeoutTask);
            }

            if (mHandlerThread != null) {
                printLogMessage(getSupperLogInfo(mDeviceAddress, "clear worker:" + className + "[" + mDeviceAddress + "]", ActionEvent.Warning_Message, null, true));
                mHandlerThread.quitSafely();
            }
        } catch (Exception e) {
            e.printStackTrace();

            printLogMessage(getSupperLogInfo(mDeviceAddress, "failed to clear handler,has exception:" + className, ActionEvent.Warning_Message, null, true));
        }


    }


    public int getReconnectCount() {
        return reconnectCount;
    }


    /**
     * 消息推送结果
     *
     * @param deviceMac 设备MAC
     * @param msgKey    消息key
     * @param state     是否成功
     * @param code      错误码
     */
    @Override
    public void onSettingPushResults(String deviceMac, String msgKey, boolean state, LSErrorCode code) {
        // Each relay reports this client's uppercase MAC instead of the deviceMac passed in, and
        // only logs when no push listener is set.
        if (mPushListener != null) {
            mPushListener.onSettingPushResults(this.mDeviceAddress, msgKey, state, code);
        } else {
            android.util.Log.w("LS-BLE", "#OnSettingPushResults.fail,no listener,msg=" + msgKey);
        }
    }

    /**
     * @param deviceMac 设备MAC
     * @param msgKey    消息key
     * @param obj       类容
     */
    @Override
    public void onSettingPushResponse(String deviceMac, String msgKey, Object obj) {
        if (mPushListener != null) {
            mPushListener.onSettingPushResponse(this.mDeviceAddress, msgKey, obj);
        } else {
            android.util.Log.w("LS-BLE", "#onSettingPushResponse.fail,no listener,msg=" + msgKey);
        }
    }

    /**
     * @param deviceMac 设备MAC
     * @param msgKey    消息key
     * @param value     进度
     */
    @Override
    public void onFilePushProgressChanged(String deviceMac, String msgKey, int value) {
        if (mPushListener != null) {
            mPushListener.onFilePushProgressChanged(this.mDeviceAddress, msgKey, value);
        } else {
            android.util.Log.w("LS-BLE", "#onFilePushProgressChanged.fail,no listener,msg=" + msgKey);
        }
    }

    /**
     * @param deviceMac 设备MAC
     * @param msgKey    消息key
     * @param state     状态
     * @param errorCode 错误码
     */
    @Override
    public void onFilePushStateChanged(String deviceMac, String msgKey, int state, int errorCode) {
        if (mPushListener != null) {
            mPushListener.onFilePushStateChanged(this.mDeviceAddress, msgKey, state, errorCode);
        } else {
            android.util.Log.w("LS-BLE", "#onFilePushStateChanged.fail,no listener,msg=" + msgKey + "; state=" + state);
        }
        /**
         * 连续推送数据
         */
        if (mGattHandler != null) {
            // Runs after every file state change, whether a push listener exists or not.
            mGattHandler.syncNextFile(msgKey);
        }

    }

    /**
     * A null message returns before anything is stored. Otherwise the listener is kept even when
     * the message is dropped. Messages reach the worker only while the state is ConnectSuccess and
     * a worker exists; in any other state they are logged and lost, not queued.
     */
    @Override
    public void pushMessage(IPushMessage pushMsg, IBGattPushListener listener) {
        if (pushMsg == null) return;
        mPushListener = listener;
        String msg = null;
        String clsName = "NULL";
        if (mGattHandler != null) {
            clsName = mGattHandler.getClass().getSimpleName();
        }
        if (mConnectState == IBGattConnectState.ConnectSuccess && mGattHandler != null) {
            mGattHandler.postPushMessage(pushMsg);
            return;
        }

        msg = "failed to send push msg to device=" + mDeviceAddress + "[" + clsName + "]" + ", not connect=" + mConnectState;
        printLogMessage(getGeneralLogInfo(null, msg, ActionEvent.Warning_Message, null, true));

    }

    /**
     * Restarts the single task timer: any pending timeout is removed, then timeoutTask is posted
     * timeout milliseconds later on the worker thread.
     */
    @Override
    public void setTaskTimeout(int timeout) {
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(timeoutTask);
            mWorkerHandler.postDelayed(timeoutTask, timeout);
        }
    }

    @Override
    public void removeTaskTimeout() {
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * Switches mode on a live link without rediscovering services, building the new worker from
     * the service set saved by the last discovery. The previous worker reference is overwritten
     * with no call on it. Unlike onServiceDiscoverResults, a missing worker disconnects in every
     * mode, Pair included.
     */
    @Override
    public void updateConnectMode(IBConnectMode mode, IBGattHandlerListener listener) {

        String logMsg = "update connect mode=" + mConnectMode + ", to=" + mode;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));

        stateListener = listener;
        mConnectMode = mode;

        // Goes to the new listener, since stateListener was replaced just above.
        callbackConnectStateChanged(mDeviceAddress, IBGattConnectState.Connecting);
        //创建工作对象
        mGattHandler = createConnectionWorker(mConnectMode, mDeviceAddress, mGattService);

        if (mGattHandler == null) {
            logMsg = "failed to create connection worker,undefined:" + mDeviceAddress;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));

            disconnect();
            return;
        }

        logMsg = "mainService=" + CommonlyUtils.getLogogram(mGattService.getMainService()) + "; cls=" + mGattHandler.getClass().getSimpleName();
        printLogMessage(getGeneralLogInfo(mDeviceAddress, logMsg, ActionEvent.Warning_Message, null, true));


        mGattHandler.init(mContext, mWorkerHandler, this);
        mGattHandler.onConnected(this, mGattService, reconnectCount);
    }

    /**
     * False while no worker exists.
     */
    @Override
    public boolean isUpdating() {
        if (mGattHandler != null) {
            return mGattHandler.isFirmwareUpdating();
        }
        return false;
    }

    /**
     * Counts the failure before calling connect, so the retry takes the delayed reconnectTask
     * path, which checks again whether retries are still allowed.
     */
    @Override
    public void onConnectionFailed() {
        reconnectCount++;

        String msg = "onConnectionFailed,device=" + mDeviceAddress + ", count=" + reconnectCount;
        printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Warning_Message, null, true));

        connect(stateListener);
    }


    /**
     * Filters state changes before they reach the listener. A repeated Disconnected is dropped
     * without touching the state. A Disconnected during Unknown or Connecting is stored but hidden
     * while a retry is still allowed. Every other change is stored and passed on with the MAC
     * uppercased and its colons removed.
     */
    public void callbackConnectStateChanged(String mac, IBGattConnectState status) {
        String log = null;
        if (mConnectState == IBGattConnectState.Disconnected && status == IBGattConnectState.Disconnected) {
            log = ">> onStateChanged=" + status + ", currentState=" + mConnectState + ", forDevice=" + mDeviceAddress;
            printLogMessage(getPrintLogInfo(log, 1));
            return;
        }

        //连接过程中断开且仍允许重连时，屏蔽该断开回调
        if (status == IBGattConnectState.Disconnected && (mConnectState == IBGattConnectState.Unknown || mConnectState == IBGattConnectState.Connecting)) {
            // The state is stored before the check, so a later Disconnected for the same drop hits
            // the duplicate rule above.
            mConnectState = status;
            if (isEnableReconnect(reconnectCount, "#OnStateChangedCallback")) {
                log = "#OnStateChanged.Masking = " + status + ",count=" + reconnectCount;
                printLogMessage(getGeneralLogInfo(mDeviceAddress, log, ActionEvent.Warning_Message, null, true));
                return;
            }
        }
        mConnectState = status;

        String macStr = mac;
        if (mac != null) {
            macStr = mac.toUpperCase().replace(":", "");
        }

        if (stateListener != null) {
            stateListener.onConnectStateChanged(macStr, status, this);
        }

    }


    /**
     * Tells the listener that retries have stopped; called from refusals in
     * onConnectionStateChange and reconnectTask, and from timeoutTask.
     */
    public void callbackReconnectCancel() {
        if (stateListener != null) {
            stateListener.onReconnectCancelRequest(this.mDeviceAddress, this);
        }
    }

    /**
     * Forwards a data object keyed by the formatted MAC; with no listener the object is only
     * logged.
     */
    public void callbackData(Object obj) {
        if (stateListener != null) {
            String deviceMac = CommonlyUtils.formatMapKey(this.mDeviceAddress);
            stateListener.onDataChanged(deviceMac, this, obj);
        } else {
            String msg = "failed to invoked methods of callbackData,no listener." + obj;
            printLogMessage(getGeneralLogInfo(mDeviceAddress, msg, ActionEvent.Warning_Message, null, true));
        }
    }


    public IBGattClientConfig getConnectionConfig() {
        return mClientConfig;
    }


    public void setConnectionConfig(IBGattClientConfig config) {
        this.mClientConfig = config;
    }

    public boolean isServiceDiscovery() {
        return isServiceDiscovery;
    }

    public void setServiceDiscovery(boolean serviceDiscovery) {
        isServiceDiscovery = serviceDiscovery;
    }

    public String getDeviceMac() {
        return mDeviceAddress;
    }


    public boolean isCancelConnection() {
        return isCancelConnection;
    }


    public IBGattHandler getConnectionWorker() {
        return mGattHandler;
    }


    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }

    public void setGattCallback(BluetoothGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    public IBConnectMode getConnectionMode() {
        return mConnectMode;
    }

    public void setConnectMode(IBConnectMode mode) {
        this.mConnectMode = mode;
    }

    /**
     * Returns false only when the config was set to null; a default config returns true.
     */
    public boolean isRefreshGattService() {
        if (this.mClientConfig != null) {
            return mClientConfig.isRefreshGatt();
        }
        return false;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }


    public android.bluetooth.BluetoothGatt getBluetoothGatt() {
        return this.mBluetoothGatt;
    }


    public android.content.Context getContext() {
        return mContext;
    }

    public void setContext(android.content.Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Treats the client as unusable when the device lacks an address or no gatt callback has been
     * set; gattCallback starts null, so a new client counts as empty until setGattCallback is
     * called.
     */
    public boolean isEmpty() {
        if (device == null || TextUtils.isEmpty(device.getAddress())) return true;
        if (gattCallback == null) return true;
        return false;

    }

    public IBGattDevice getGattDevice() {
        return mGattDevice;
    }


    /**
     * 处理发送的消息
     */
    private class DeviceWorkerHandler extends Handler {

        public DeviceWorkerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the worker thread and hands each message to the current worker; messages that
         * arrive before a worker exists are dropped.
         */
        @Override
        public void handleMessage(Message msg) {
            if (mGattHandler != null) {
                mGattHandler.postHandleMessage(msg);
            }
        }
    }


    /**
     * 重连接
     */
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the worker thread once the reconnect delay ends and checks permission again,
            // since disconnect or Bluetooth being switched off may have happened during the wait.
            // A refusal cancels the worker with code 1 and reports the cancel.
            String logMsg = null;
            String clsName = "NULL";
            if (mGattHandler != null) {
                clsName = mGattHandler.getClass().getSimpleName();

            }
            //是否允许连接
            if (!isEnableReconnect(reconnectCount, "taskRunnable")) {
                if (mGattHandler != null) {
                    mGattHandler.onCancel(1);
                }
                callbackReconnectCancel();
                return;
            }

            logMsg = "reconnect device=[" + mDeviceAddress + "]" + ", count=" + reconnectCount + ", cls=" + clsName;
            printLogMessage(getSupperLogInfo(mDeviceAddress, logMsg, ActionEvent.Operating_Msg, null, true));
            // The count is not raised here; every caller that scheduled this task raised it first.
            IBGattClientManager.getInstance().sendConnectionRequest(mDeviceAddress, IBGattClient.this);
        }
    };


    /**
     * 任务超时
     */
    private Runnable timeoutTask = new Runnable() {
        // Fires when a setTaskTimeout delay passes without removeTaskTimeout. It cancels the
        // worker with code 1, logs, and reports a reconnect cancel, but leaves the gatt link
        // itself untouched.
        @Override
        public void run() {

            String clsName = "NULL";
            if (mGattHandler != null) {
                clsName = mGattHandler.getClass().getSimpleName();
                mGattHandler.onCancel(1);
            }

            String logMsg = "task timeout=[" + mDeviceAddress + "]" + ", count=" + reconnectCount + ", connectMode=" + mConnectMode + ", cls=" + clsName;
            printLogMessage(getSupperLogInfo(mDeviceAddress, logMsg, ActionEvent.Operating_Msg, null, true));
            callbackReconnectCancel();
        }
    };


    /**
     * @param count
     * @param tag
     * @return boolean
     */
    private boolean isEnableReconnect(int count, String tag) {

        // Decides whether another attempt may start. With no worker and no user cancel, the count
        // must be below three, so counts 0, 1 and 2 pass and 3 fails. With a worker, the session
        // must not be cancelled and the worker must grant getReconnectPermission(count). A
        // cancelled session without a worker fails. Bluetooth must also be on, and each refusal is
        // logged with the tag naming the caller.
        String msg = null;
        boolean isEnable = false;
        // Read only for the log message; the decision below queries the adapter again.
        boolean bleState = IBluetoothAdapter.getInstance().isBluetoothEnabled();


        if (mGattHandler == null && !isCancelConnection()) {
            isEnable = (count < MAX_RECONNECT_COUNT);
        } else if (mGattHandler != null) {
            if (!isCancelConnection() && mGattHandler.getReconnectPermission(count)) {
                isEnable = true;
            } else {
                isEnable = false;
            }
        } else {
            isEnable = false;
        }
        //蓝牙关闭了，不能重连
        isEnable = isEnable && IBluetoothAdapter.getInstance().isBluetoothEnabled();
        if (!isEnable) {
            msg = "#OnReconnectFails=" + mDeviceAddress + ", count=" + reconnectCount + "[userCancel=" + isCancelConnection() + "]" + ", tag=" + tag + ", BT=" + bleState;
            printLogMessage(getSupperLogInfo(mDeviceAddress, msg, ActionEvent.Warning_Message, null, true));
        }

        return isEnable;
    }


    public void updateOtaState(LSUpgradeState state) {
        this.mOtaState = state;
    }

    public LSUpgradeState getOtaState() {
        return mOtaState;
    }


    public IDeviceSetting getOtaSetting() {
        return mOtaSetting;
    }

    public void setOtaSetting(IDeviceSetting otaSetting) {
        this.mOtaSetting = otaSetting;
    }

    public IBGattPushListener getPushListener() {
        return mPushListener;
    }

    public void setPushListener(IBGattPushListener listener) {
        this.mPushListener = listener;
    }

    public String getOtaMac() {
        return mOtaMac;
    }

    public void setOtaMac(String mOtaMac) {
        this.mOtaMac = mOtaMac;
    }
}
