/*
 * Runs one device's connection on its own handler thread. It builds an IBGattHandler for the main
 * service and the connection mode, passes state changes, push results and data on to listeners,
 * and decides on retries. The first connect is queued with GattManager at once; later ones wait
 * the reconnect time in ReconnectTask, which asks shouldReconnect again before queuing.
 * startWorker and switchConnectMode create, init and start the handler on a live link. disconnect
 * marks the user cancel, releases the gatt and quits the thread.
 */
package com.calrovia.plugin.ble.link.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.calrovia.plugin.ble.data.IDeviceSetting;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.link.BluetoothController;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.utils.UuidUtils;

/**
 * <p>
 * 设备连接线程管理
 * </p>
 *
 */
public final class GattConnectionWorker extends GattHandlerFactory
        implements SettingPushCallback, GattStateCallback
{
    /**
     * A single shared instance, so connect and clearWorker can remove any pending retry by
     * reference before posting another.
     */
    private Runnable reconnectTask = new ReconnectTask(this);
    /**
     * Posted by scheduleTimeout; when it runs, the handler is cancelled and the connection is
     * reported finished.
     */
    private Runnable timeoutTask = new TimeoutTask(this);
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Attempts made so far. At zero, connect goes straight to GattManager; above zero it goes
     * through a delayed ReconnectTask. This class only raises it after the constructor sets it to
     * zero.
     */
    int retryCount;
    ConnectionMode connectMode;
    protected String deviceMac;
    private BluetoothDevice device;
    private SettingPushCallback pushListener;
    private CharacteristicListener connectListener;
    private GattClientConfig config;
    private boolean keepAlive;
    /**
     * Set only by disconnect(). Once it is true, shouldReconnect refuses and later disconnects are
     * reported as Request.
     */
    private boolean userCancelled;
    protected IBGattHandler gattHandler;
    private Context context;
    private BluetoothGatt gatt;
    private GattService mainService;
    private BluetoothGattCallback gattCallback;
    /**
     * True once the gatt disconnect has been requested or reported, which makes closeGatt skip
     * disconnectGatt; only startWorker clears it.
     */
    private boolean gattCancelled;
    /**
     * The last state applied by onStateChanged; sendPushMessage only sends in ConnectSuccess.
     */
    private ConnectState connectState;
    private DisconnectReason disconnectReason;
    private DeviceConnectParams connectParams;
    private String tag;
    protected LSUpgradeState upgradeState;
    protected IDeviceSetting deviceSetting;


    /**
     * The gatt is stored and the state applied first, so listeners hear of the change before any
     * retry. On Disconnected the reason becomes Request if the user cancelled and Abnormal
     * otherwise, and gattCancelled is set so a later closeGatt only releases the gatt.
     */
    public void onConnectionStateChanged(String deviceMac, BluetoothGatt gatt,
                                         ConnectState newState) {

        String tag="onStateChanged";
        this. gatt = gatt;
        this.onStateChanged(deviceMac, newState);
        if (ConnectState.Disconnected == newState) {
            disconnectReason = DisconnectReason.Abnormal;
            if (isUserCancelled()) {
                disconnectReason = DisconnectReason.Request;
            }
            gattCancelled = true;
            // Without a handler, retryCount values 0, 1 and 2 each pass shouldReconnect and are
            // raised before connect, so each retry is delayed; at 3 the connection is reported
            // finished.
            if (gattHandler == null) {
                if (shouldReconnect(retryCount, tag)) {
                    retryCount++;
                    String msg = "send connection request again without worker=[" + this.deviceMac + "]" + "; count=" + retryCount;
                    printLogMessage(getSupperLogInfo(this.deviceMac, msg, LogType.Reconnect_Message, null, true));
                    this.connect(connectListener);
                    return;
                }
                this.notifyConnectFinished();
            } else {
                // The handler hears the reason before the retry decision, which then depends on
                // its getReconnectPermission.
                gattHandler.onDisconnect(disconnectReason);
                if (!shouldReconnect(retryCount, tag)) {
                    this.notifyConnectFinished();
                } else {
                    retryCount++;
                    this.connect(connectListener);
                }
            }
        }
    }



    /**
     * Clears gattCancelled so a later closeGatt disconnects this link again, then builds the
     * handler for the current mode from the main service.
     */
    public void startWorker(String address, BluetoothGatt gatt, GattService mainService) {
        this.gattCancelled = false;
        this.mainService = mainService;
        this.gattHandler = this.createGattHandler(this.connectMode, address, mainService);

        // In Pair mode a missing handler leaves the link up; every other mode disconnects, which
        // also stops the worker's thread.
        if (this.gattHandler == null) {
            String hint = "failed to create connection worker,undefined:" + address;
            printLogMessage(getGeneralLogInfo(address, hint, LogType.Warning_Message, null, true));
            if (connectMode == ConnectionMode.Pair) {
                return;
            }
            this.disconnect();
            return;
        }

        String desc = "#MainService=" + UuidUtils.formatUuid(mainService.getMainServiceUuid())
                + "; cls=" + this.gattHandler.getClass().getSimpleName()
                + "; adv=" + this.connectParams.getAdvertisementData()
                + "; mode=" + this.connectMode + "["+connectParams.getWorkingMode()+"]";
        printLogMessage(getGeneralLogInfo(address, desc, LogType.Warning_Message, null, true));

        // init comes before onConnected so the handler has the context, the worker's thread
        // handler and this push callback; the current retryCount is passed along.
        this.gattHandler.init(this.context, this.handler, this);
        this.gattHandler.onConnected(this, mainService, retryCount);
    }

    public ConnectState getConnectState() {
        return connectState;
    }


    /**
     * A null context returns before the listener is stored. Otherwise the listener is kept even if
     * sending is refused, and the message is posted only in ConnectSuccess with a handler; any
     * other case is only logged.
     */
    public void sendPushMessage(DeviceContext contextData, SettingPushCallback listener) {
        if (contextData == null) {
            return;
        }
        this.pushListener = listener;
        String clzName = "NULL";
        if (this.gattHandler != null) {
            clzName = this.gattHandler.getClass().getSimpleName();
        }
        if (this.connectState == ConnectState.ConnectSuccess && this.gattHandler != null) {
            this.gattHandler.postPushMessage(contextData);
        } else {
            String hint = "failed to send push msg to device=" + deviceMac + "[" + clzName + "]"
                    + ", not connect=" + this.connectState;
            printLogMessage(getGeneralLogInfo(null, hint, LogType.Warning_Message, null, true));
        }
    }

    /**
     * Removing first leaves at most one pending TimeoutTask, so each call restarts the countdown,
     * measured in milliseconds.
     */
    public void scheduleTimeout(int timeout) {
        if (this.handler != null) {
            this.handler.removeCallbacks(timeoutTask);
            this.handler.postDelayed(timeoutTask, timeout);
        }
    }

    public void cancelTimeout() {
        if (this.handler != null) {
            this.handler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * Reports Connecting to the new listener, then replaces the handler on the live link, reusing
     * the main service stored by startWorker. Unlike startWorker, a missing handler disconnects
     * even in Pair mode. If startWorker never ran, mainService is null, createGattHandler returns
     * null and the worker disconnects.
     */
    public void switchConnectMode(ConnectionMode newMode, final CharacteristicListener listener) {
        String desc = "update connect mode=" + this.connectMode + ", to=" + newMode;
        printLogMessage(getGeneralLogInfo(this.deviceMac, desc, LogType.Warning_Message, null, true));
        this.connectListener = listener;
        this.connectMode = newMode;
        this.onStateChanged(this.deviceMac, ConnectState.Connecting);
        this.gattHandler = this.createGattHandler(this.connectMode, this.deviceMac, this.mainService);
        if (this.gattHandler == null) {
            String hint = "failed to create connection worker,undefined:" + this.deviceMac;
            printLogMessage(getGeneralLogInfo(this.deviceMac, hint, LogType.Warning_Message, null, true));
            this.disconnect();
            return;
        }
        String hint = "mainService=" + UuidUtils.formatUuid(this.mainService.getMainServiceUuid())
                + "; cls=" + this.gattHandler.getClass().getSimpleName();
        printLogMessage(getGeneralLogInfo(this.deviceMac, hint, LogType.Warning_Message, null, true));
        this.gattHandler.init(context, handler, this);
        this.gattHandler.onConnected(this, mainService, retryCount);
    }

    public boolean isFirmwareUpdating() {
        if (this.gattHandler != null) {
            return this.gattHandler.isFirmwareUpdating();
        }
        return false;
    }

    public boolean isDataSyncing() {
        if (this.gattHandler != null) {
            return this.gattHandler.isDataSync();
        }
        return false;
    }

    /**
     * Raising retryCount first sends the new attempt through the delayed ReconnectTask instead of
     * straight to GattManager.
     */
    public void onConnectionFailed() {
        retryCount++;
        String msg = "onConnectionFailed,device=" + this.deviceMac + ", count=" + retryCount;
        printLogMessage(getGeneralLogInfo(this.deviceMac, msg, LogType.Warning_Message, null, true));
        this.connect(connectListener);
    }

    /**
     * The thread is started before its looper is read, because getLooper returns null for a thread
     * that was never started. The device comes from the controller's cache first, then the bonded
     * devices, then a remote device lookup.
     */
    @SuppressLint("DefaultLocale")
    public GattConnectionWorker(Context context, DeviceConnectParams contextParams, ConnectionMode connectMode) {

        this.connectParams = contextParams;
        // The upper-cased MAC is the key for all later GattManager calls and logs.
        this.deviceMac = contextParams.getDeviceMac().toUpperCase();
        this.context = context;
        this.handlerThread = new HandlerThread("WorkerHandler[" + deviceMac + "]");
        this.handlerThread.start();
        this.handler = new WorkerHandler(this, handlerThread.getLooper());
        this.handlerThread.setPriority(Thread.MAX_PRIORITY);

        this.connectMode = connectMode;
        this.retryCount = 0;
        this.gattHandler = null;
        this.gatt = null;
        this.config = new GattClientConfig();
        this.keepAlive = false;
        this.disconnectReason = DisconnectReason.Unknown;
        this.connectState = ConnectState.Unknown;

        this.device = BluetoothController.getInstance().getCachedDevice(this.deviceMac);
        if (device == null) {
            device = BluetoothController.getInstance().getBondedDevice(this.deviceMac);
        }
        if (device == null) {
            device = BluetoothController.getInstance().getRemoteDevice(this.deviceMac);
        }
    }

    /**
     * Resets the reason to Unknown. Attempt zero is queued with GattManager at once; each retry
     * waits the reconnect time (5000 ms by default) and replaces any pending ReconnectTask, so
     * only one retry is pending.
     */
    public void connect(final CharacteristicListener listener) {
        connectListener = listener;
        disconnectReason = DisconnectReason.Unknown;
        if (retryCount == 0) {
            GattManager.getInstance().addConnectRequest(deviceMac, this);
        } else {
            long delay = this.config.getReconnectTime();
            this.handler.removeCallbacks(reconnectTask);
            this.handler.postDelayed(reconnectTask, delay);
        }
    }

    /**
     * userCancelled is set before the state change, so shouldReconnect refuses from then on. Close
     * releases the gatt, and clearWorker quits the thread, after which posted retries and timeouts
     * are not delivered.
     */
    public void disconnect() {
        this.userCancelled = true;
        this.disconnectReason = DisconnectReason.Request;
        this.onStateChanged(this.deviceMac, ConnectState.Disconnected);
        this.closeGatt(DisconnectReason.Close);
        this.clearWorker();
    }

    /**
     * A disconnect asked for by the handler. Request ends the link as a user disconnect; any
     * other reason only drops the link, which then ends as the device's disconnect does: the
     * handler hears of it and its reconnect permission decides whether to connect again.
     */
    public void disconnect(DisconnectReason reason) {
        if (DisconnectReason.Request == reason) {
            this.disconnect();
            return;
        }
        this.closeGatt(reason);
    }

    /**
     * Close releases the gatt with GattManager even after a cancel. disconnectGatt runs at most
     * once per link because gattCancelled guards it until startWorker clears it.
     */
    public void closeGatt(DisconnectReason status) {

        if (DisconnectReason.Close == status) {
            GattManager.getInstance().releaseGatt(this.deviceMac, this.gatt, false);
        }

        if (this.gattCancelled) {
            return;
        }
        printLogMessage(getPrintLogInfo("cancel gatt connection with status =" + status, 3));
        this.gattCancelled = true;

        GattManager.getInstance().disconnectGatt( gatt,this.deviceMac, false);
    }

    /**
     * Pending retry and timeout tasks are removed before quitSafely, which still delivers messages
     * already due; any exception is only logged.
     */
    public void clearWorker() {
        String name = this.getClass().getSimpleName();
        try {
            if (this.handler != null) {
                this.handler.removeCallbacks(this.reconnectTask);
                this.handler.removeCallbacks(this.timeoutTask);
            }
            if (this.handlerThread != null) {
                String desc = "clear worker:" + name + "[" + this.deviceMac + "]";
                printLogMessage(getSupperLogInfo(this.deviceMac, desc, LogType.Warning_Message, null, true));
                this.handlerThread.quitSafely();
            }
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "failed to clear handler,has exception:" + name;
            printLogMessage(getSupperLogInfo(this.deviceMac, msg, LogType.Warning_Message, null, true));
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Results go out under this worker's upper-cased MAC, not the macAddress passed in;
     * onSettingPushResponse does the same.
     */
    @Override
    public void onSettingPushResults(String macAddress, String messageId, boolean success, LSErrorCode exception) {
        if (this.pushListener != null) {
            this.pushListener.onSettingPushResults(this.deviceMac, messageId, success, exception);
        } else {
            Log.w("LS-BLE", "#PushResults.Miss,no listener,msg=" + messageId);
        }
    }

    @Override
    public void onSettingPushResponse(String macAddress, String messageId, Object object) {
        if (this.pushListener != null) {
            this.pushListener.onSettingPushResponse(this.deviceMac, messageId, object);
        } else {
            Log.w("LS-BLE", "#PushResponse.Miss,no listener,msg=" + messageId);
        }
    }

    /**
     * Unlike the two callbacks above, progress keeps the caller's macAddress.
     */
    @Override
    public void onFilePushProgressChanged(String macAddress, String messageId, int progress) {
        if (this.pushListener != null) {
            this.pushListener.onFilePushProgressChanged(macAddress, messageId, progress);
        } else {
            Log.w("LS-BLE", "#onFilePushProgressChanged.Miss,no listener,msg=" + messageId);
        }
    }

    /**
     * After every file state change, the handler is asked to move on to the next file, whether or
     * not a listener exists. File results go out under the address the handler gives (a client in
     * DFU mode gives the MAC the app called with).
     */
    @Override
    public void onFilePushStateChanged(String macAddress, String messageId, int state, int progress) {
        if (this.pushListener != null) {
            this.pushListener.onFilePushStateChanged(macAddress, messageId, state, progress);
        } else {
            Log.w("LS-BLE", "#onFilePushStateChanged.Miss,no listener,msg=" + messageId + "; state=" + state);
        }
        if (this.gattHandler != null) {
            this.gattHandler.syncNextFile(messageId);
        }
    }

    public void onStateChanged(String macAddress, ConnectState state) {

        {
            // A repeated Disconnected is dropped, so the listener hears each disconnection only
            // once until another state arrives.
            if (this.connectState == ConnectState.Disconnected
                    && state == ConnectState.Disconnected) {
                printLogMessage(getPrintLogInfo(">> onStateChanged=" + state + ", currentState="
                        + this.connectState + ", forDevice=" + this.deviceMac, 1));
                return;
            }
            // A disconnect before the link succeeded is recorded but hidden from the listener
            // while a retry is allowed. For example: state Connecting, retryCount 1, no handler,
            // no user cancel, Bluetooth on; then 1 < 3, so the method returns without calling the
            // listener.
            if (state == ConnectState.Disconnected
                    && (this.connectState == ConnectState.Unknown
                    || this.connectState == ConnectState.Connecting)) {
                this.connectState = state;
                if (shouldReconnect(retryCount, "#OnStateChangedCallback")) {
                    String warning = "#OnStateChanged.Masking = " + state + ",count=" + retryCount;
                    printLogMessage(getGeneralLogInfo(this.deviceMac, warning, LogType.Warning_Message, null, true));
                    return;
                }
            }
        }

        this.connectState = state;
        String newMacAddress = macAddress;

        // The listener gets the MAC upper-cased with colons removed, so aa:bb:cc:dd:ee:ff becomes
        // AABBCCDDEEFF; a null MAC stays null.
        if (macAddress != null) {
            newMacAddress = macAddress.toUpperCase().replace(":", "");
        }
        if (connectListener != null) {
            connectListener.onCharacteristicEvent(newMacAddress, state, this);
        }
    }

    /**
     * Reports the end of connecting through onCharacteristicError. It is called when
     * shouldReconnect refuses a retry and when TimeoutTask runs.
     */
    public void notifyConnectFinished() {
        if (connectListener != null) {
            connectListener.onCharacteristicError(deviceMac, this);
        }
    }

    /**
     * The MAC here comes from UuidUtils.formatMacAddress, not the colon-free form that
     * onStateChanged sends.
     */
    public void sendCallbackData(Object msg) {
        if (connectListener != null) {
            String mac = UuidUtils.formatMacAddress(deviceMac);
            connectListener.onCharacteristicEventData(mac, this, msg);
        } else {
            String desc = "failed to invoked methods of callbackData,no listener." + msg;
            printLogMessage(getGeneralLogInfo(this.deviceMac, desc, LogType.Warning_Message, null, true));
        }
    }


    public GattClientConfig getConfig() {
        return config;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public boolean isUserCancelled() {
        return userCancelled;
    }

    public IBGattHandler getGattHandler() {
        return gattHandler;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }

    public void setGattCallback(BluetoothGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    public ConnectionMode getConnectMode() {
        return connectMode;
    }

    public void setConnectMode(ConnectionMode mode) {
        this.connectMode= mode;
    }

    public boolean isRefreshGatt() {
        if (this.config != null) {
            return this.config.isRefreshGatt();
        }
        return false;
    }

    public String getMacAddress() {
        return deviceMac;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Invalid when no device was found, its address is empty, or setGattCallback has not supplied
     * a callback.
     */
    public boolean isGattInvalid() {
        if(device==null||TextUtils.isEmpty(device.getAddress())){
            return true;
        }

        return gattCallback==null;
    }

    public DeviceConnectParams getConnectParams() {
        return connectParams;
    }

    /**
     * Needs Bluetooth on and no user cancel. Without a handler the rule is count < 3, so counts 0,
     * 1 and 2 pass and 3 fails; with a handler, its getReconnectPermission decides. Each refusal
     * is logged with the caller's tag.
     */
    boolean shouldReconnect(int count, String tag) {
        boolean bluetoothEnabled = BluetoothController.getInstance().isBluetoothEnabled();

        boolean permission = false;
        if (gattHandler == null && !isUserCancelled()) {
            // without a gatt handler, allow up to three attempts
            permission = count < 3;
        } else {
            if (gattHandler != null) {
                permission = !isUserCancelled() && gattHandler.getReconnectPermission(count);
            }
        }
        permission = permission && BluetoothController.getInstance().isBluetoothEnabled();
        if (!permission) {
            String hint = "#OnReconnectFails=" + this.deviceMac+
                    ", count=" + retryCount + "["+"userCancel="+isUserCancelled()+"]"
                    + ", tag=" + tag + ", BT=" + bluetoothEnabled
                    ;

            printLogMessage(getSupperLogInfo(this.deviceMac, hint, LogType.Warning_Message, null, true));
        }

        return permission;
    }

    public void setUpgradeState(LSUpgradeState upgradeState) {
        this.upgradeState = upgradeState;
    }

    public LSUpgradeState getUpgradeState() {
        return upgradeState;
    }

    public IDeviceSetting getDeviceSetting() {
        return deviceSetting;
    }

    public void setDeviceSetting(IDeviceSetting deviceSetting) {
        this.deviceSetting = deviceSetting;
    }

    public SettingPushCallback getPushListener() {
        return pushListener;
    }

    public void setPushListener(SettingPushCallback pushListener) {
        this.pushListener = pushListener;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
