/*
 * Runs the pairing flow, one session per address: pairingBleDevice stores the caller's
 * OnPairingListener under the address, asks LSDeviceController to open a Pair-mode GATT connection
 * with this object as its handler listener, and sets a task timeout. Data that the client reports
 * through onDataChanged is posted to a handler on LSDeviceController's background thread. There,
 * postHandlerMessage dispatches it in arrival order: intermediate pairing messages go to
 * onMessageUpdate, while a PairResults message removes the listener and reports the final state.
 * The app answers with sendPairSetting, which pushes a write message to the connected client, and
 * can abort with cancelPairingProcess; a failed or cancel-reconnect result also drops the client
 * from the registry.
 */
package com.calrovia.plugin.ble.device.logic;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrovia.plugin.ble.OnPairingListener;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSPairCommand;
import com.calrovia.plugin.ble.data.other.BleScanResults;
import com.calrovia.plugin.ble.device.logic.push.IPushMessage;
import com.calrovia.plugin.ble.link.IBMessageCategory;
import com.calrovia.plugin.ble.link.IBluetoothAdapter;
import com.calrovia.plugin.ble.link.gatt.IBConnectMode;
import com.calrovia.plugin.ble.link.gatt.IBGattClient;
import com.calrovia.plugin.ble.link.gatt.IBGattConnectState;
import com.calrovia.plugin.ble.link.gatt.IBGattHandlerListener;
import com.calrovia.plugin.ble.link.log.ActionEvent;
import com.calrovia.plugin.ble.link.log.BaseDebugLogger;
import com.calrovia.plugin.ble.utils.CommonlyUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 配对类
 */
public class LSPairController extends BaseDebugLogger implements IBGattHandlerListener {

    private static LSPairController mDevicesPairCentre = null;
    /// 处理消息
    private Handler deviceCentreHandler;
    // 配对回调
    private ConcurrentSkipListMap<String, OnPairingListener> mPairCallbackMap;
    // 配对成功或失败
    private static final int PAIR_FAILURE = -1;
    private static final int PAIR_SUCCESS = 0;
    // 配对超时
    private static final int PAIR_TIMEOUT = 40000;
    /**
     * Put into arg1 of each message posted by onDataChanged; postHandlerMessage dispatches on the
     * type of obj, not on this value.
     */
    private static final int PAIR_MSG = 1; // 配对数据消息

    /**
     * LSDeviceController.initControler must have run first, because the handler is built on the
     * looper of the thread it starts.
     */
    private LSPairController() {
        mPairCallbackMap = new ConcurrentSkipListMap<String, OnPairingListener>();
        deviceCentreHandler = new DataPairHandler(LSDeviceController.getInstance().getDeviceCentreThread().getLooper());
    }

    public synchronized static LSPairController getInstance() {
        if (mDevicesPairCentre == null) {
            mDevicesPairCentre = new LSPairController();
            return mDevicesPairCentre;
        } else {
            return mDevicesPairCentre;
        }
    }

    /**
     * State changes are ignored here; the pairing outcome arrives only through data messages or a
     * cancelled reconnect.
     */
    @Override
    public void onConnectStateChanged(String mac, IBGattConnectState connectstate, IBGattClient client) {

    }

    @Override
    public void onReconnectCancelRequest(String mac, IBGattClient client) {
        // With a null client nothing is done, and no listener is removed.
        if (null == client) {
            return;
        }
        // Removing the listener first means it hears the failure at most once; if no pairing is
        // pending for this address, the client is not removed either.
        OnPairingListener callback = removePairCallback(mac);
        if (null != callback) {
            //任务，连接失败
            int state = PAIR_FAILURE;

            // The client is dropped and disconnected before the listener is told -1.
            LSDeviceController.getInstance().removeGattClient(mac);
            //上传设备连接变化
            LSDeviceInfo deviceInfo = (LSDeviceInfo) client.getGattDevice();
            callback.onStateChanged(deviceInfo, state);
        }
    }

    @Override
    public void onDataChanged(String mac, IBGattClient gattClient, Object data) {
        // Null data and a null address are both dropped before queuing.
        if (null == data || mac == null) {
            return;
        }
        // 发送数据
        Message message = deviceCentreHandler.obtainMessage();
        message.obj = data;
        message.arg1 = PAIR_MSG;
        deviceCentreHandler.sendMessage(message);
    }


    /**
     * 发起配对
     *
     * @param lsDeviceInfo
     * @param listener
     * @return
     */
    public boolean pairingBleDevice(LSDeviceInfo lsDeviceInfo,
                                    OnPairingListener listener) {

        // Without a listener there is nowhere to report, so false is returned without logging.
        if (listener == null) {
            return false;
        }

        // 状态
        String minTips = null;
        int status = PAIR_FAILURE;
        // A missing device, MAC or device type is reported to the listener with a null device and
        // -1.
        if (lsDeviceInfo == null || lsDeviceInfo.getMacAddress() == null || lsDeviceInfo.getDeviceType() == null) {
            minTips = "failed to pair device,parameter error.";

            printLogMessage(getGeneralLogInfo(null, minTips, ActionEvent.Warning_Message, null, true));
            listener.onStateChanged(null, status);
            return false;// 失败
        }
        //记录系统已连接及已绑定的设备
        checkConnectedDevices();

        IBGattClient pairWorker = LSDeviceController.getInstance().getGattClient(lsDeviceInfo.getMacAddress());
        // If a client is already registered for this address, the request is refused with false
        // and the listener is not called.
        if (pairWorker == null) {// 可以正常配对
            // 记录Mac和回调
            addPairCallback(lsDeviceInfo.getMacAddress(), listener);
            IBGattClient gattClient = LSDeviceController.getInstance().setupConnection(lsDeviceInfo, IBConnectMode.Pair, this, null);
            // setupConnection can return null here (duplicate ID or empty broadcast ID). The
            // stored listener is then removed, told of the failure (-1), and false is returned.
            if (gattClient == null) {
                removePairCallback(lsDeviceInfo.getMacAddress());
                minTips = "failed to pair device,no connection=" + lsDeviceInfo.getMacAddress();
                printLogMessage(getGeneralLogInfo(null, minTips, ActionEvent.Warning_Message, null, true));
                listener.onStateChanged(lsDeviceInfo, status);
                return false;
            }
            // The timeout is applied only after setupConnection has started the connection.
            gattClient.setTaskTimeout(PAIR_TIMEOUT);
            return true;
        } else {
            minTips = "failed to pair device,locked=" + lsDeviceInfo.getMacAddress() + "("
                    + pairWorker.getConnectState() + ")";
            printLogMessage(getGeneralLogInfo(null, minTips, ActionEvent.Warning_Message, null, true));
            return false;
        }
    }

    /**
     * {@link LSPairController#pairingBleDevice(LSDeviceInfo, OnPairingListener)}
     * 回调消息
     *
     * @param mac
     * @param lsPairMsg
     * @return 0：发送成功
     */
    public int sendPairSetting(String mac, LSDevicePairSetting lsPairMsg) {
        IBGattClient pairWorker = LSDeviceController.getInstance().getGattClient(mac);
        // Sending needs a client whose state is exactly ConnectSuccess; otherwise 11 is returned
        // and nothing is pushed.
        if (pairWorker == null || pairWorker.getConnectState() != IBGattConnectState.ConnectSuccess) {
            String tips = "failed to send pair setting,not connect." + mac;
            printLogMessage(getGeneralLogInfo(mac, tips, ActionEvent.Warning_Message, "", true));
            return 11;
        }
        //推送配对回调
        IPushMessage pushMessage = new IPushMessage(IBMessageCategory.Write);
        pushMessage.setPairSetting(lsPairMsg);
        pairWorker.pushMessage(pushMessage, null);
        return 0;
    }

    /**
     * 取消配对
     *
     * @param mac
     */
    public void cancelPairingProcess(String mac) {
        String tips = "cancel device's pairing by app = " + mac;
        printLogMessage(getGeneralLogInfo(mac, tips, ActionEvent.Warning_Message, null, true));
        // Removing the client also disconnects it; the stored listener stays in the map and is not
        // called by this method.
        IBGattClient pairWorker = LSDeviceController.getInstance().getGattClient(mac);
        if (pairWorker != null) {
            LSDeviceController.getInstance().removeGattClient(mac);
        }
    }


    /**
     * {@link LSPairController#pairingBleDevice(LSDeviceInfo, OnPairingListener)}
     * 记录回调
     *
     * @param macAddress
     * @param onPairingListener
     */
    private void addPairCallback(String macAddress, OnPairingListener onPairingListener) {
        // Keys here are formatMapKey output with colons removed but not uppercased, e.g. "aa:bb"
        // becomes "aabb", while LSDeviceController's keys are uppercased.
        String key = CommonlyUtils.formatMapKey(macAddress);
        if (key == null || mPairCallbackMap == null) {
            return;
        }
        key = key.replace(":", "");
        // A second call for the same address replaces the earlier listener, and the old one is not
        // notified.
        if (mPairCallbackMap.containsKey(key)) {
            mPairCallbackMap.remove(key);
        }
        mPairCallbackMap.put(key, onPairingListener);
    }

    /**
     * {@link LSPairController#pairingBleDevice(LSDeviceInfo, OnPairingListener)}
     * 回调
     *
     * @param macAddress
     * @return
     */
    private OnPairingListener getPairCallback(String macAddress) {
        // The key has the same shape as in addPairCallback; a null key gives null.
        String key = CommonlyUtils.formatMapKey(macAddress);
        if (key == null || mPairCallbackMap == null) {
            return null;
        }
        key = key.replace(":", "");
        return mPairCallbackMap.get(key);
    }

    /**
     * {@link LSPairController#pairingBleDevice(LSDeviceInfo, OnPairingListener)}
     * 移除回调
     *
     * @param macAddress
     * @return
     */
    private OnPairingListener removePairCallback(String macAddress) {
        // The key has the same shape as in addPairCallback; removal returns the listener that was
        // stored, or null.
        String key = CommonlyUtils.formatMapKey(macAddress);
        if (key == null || mPairCallbackMap == null) {
            return null;
        }
        key = key.replace(":", "");
        return mPairCallbackMap.remove(key);
    }

    /**
     * 判断是否已经连接蓝牙系统设备
     */
    private void checkConnectedDevices() {
        String logStr = null;
        //连接设备
        List<BluetoothDevice> connectedDevices = IBluetoothAdapter.getInstance().getSystemConnectedDevices();
        if(connectedDevices != null && (!connectedDevices.isEmpty())){

            for(BluetoothDevice item : connectedDevices){
                if(item == null || item.getAddress() == null){
                    continue;
                }
                BleScanResults scanResult = new BleScanResults();
                scanResult.setDevice(item);
                scanResult.setAddress(item.getAddress());
                scanResult.setName(item.getName());

                logStr = "#Connected Device={" + item.getName() + "[" + item.getAddress() + "]}";
                printLogMessage(getGeneralLogInfo(null, logStr, ActionEvent.Check_Connected, null, true));
            }
        }
        //绑定设备
        Set<BluetoothDevice> bondedDevices = IBluetoothAdapter.getInstance().getSystemBondedDevices();
        if(bondedDevices != null && !bondedDevices.isEmpty()){
            for(BluetoothDevice item : bondedDevices){
                if(item == null || item.getAddress() == null){
                    continue;
                }

                BleScanResults scanResult = new BleScanResults();
                scanResult.setDevice(item);
                scanResult.setAddress(item.getAddress());
                scanResult.setName(item.getName());

                logStr = "#Bonded Device={" + item.getName() + "[" + item.getAddress() + "]}";
                printLogMessage(getGeneralLogInfo(null, logStr, ActionEvent.Check_Connected, null, true));
            }

        }
    }

    // 处理数据
    protected class DataPairHandler extends Handler {
        /**
         * The looper passed in decides which thread handleMessage runs on.
         */
        public DataPairHandler(Looper myLooper) {
            super(myLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            postHandlerMessage(msg);
        }
    }

    /**
     * 消息统一处理，按照入队顺序开展工作
     */
    protected void postHandlerMessage(Message msg) {

        // Messages that carry no object are dropped silently.
        if (msg == null || msg.obj == null) {
            return;
        }

        if (msg.obj instanceof LSDevicePairSetting) {
            LSDevicePairSetting pairMsg = (LSDevicePairSetting) msg.obj;
            String tips = "#" + pairMsg.logString();
            printLogMessage(getGeneralLogInfo(pairMsg.getDeviceMac(), tips, ActionEvent.Callback_Msg, null, true));

            OnPairingListener callback;
            // A PairResults message takes the listener out of the map, ending the session for that
            // address; other commands only read it, so the listener stays for later messages.
            if (pairMsg.getPairCmd() == LSPairCommand.PairResults) {
                callback = removePairCallback(pairMsg.getDeviceMac());
            } else {
                callback = getPairCallback(pairMsg.getDeviceMac());
            }

            // With no listener, the current key set (or "NULL" when the map is empty) is logged
            // and the message is dropped.
            if (callback == null) {
                String keySet = "NULL";
                if (mPairCallbackMap != null && (!mPairCallbackMap.isEmpty())) {
                    keySet = mPairCallbackMap.keySet().toString();
                }
                tips = "failed to callback pairing msg,no listener # " + keySet;
                printLogMessage(getGeneralLogInfo(null, tips, ActionEvent.Warning_Message, null, true));
                return;
            }

            if (pairMsg.getPairCmd() == LSPairCommand.PairResults) {
                // The result object is cast to int, so a PairResults message must carry an
                // Integer; 0 counts as success here.
                int state = (int) pairMsg.getObj();

                // 确认是否删除 GATT 连接
                if (state != 0 || pairMsg.isCancelReconnect()) {
                    // A non-zero state, or a success with cancel-reconnect set, removes and
                    // disconnects the client; a plain success keeps the connection for the caller.
                    LSDeviceController.getInstance().removeGattClient(pairMsg.getDeviceMac());
                }

                //上传设备连接变化
                callback.onStateChanged(pairMsg.getDevice(), state);

            } else {
                callback.onMessageUpdate(pairMsg.getDeviceMac(), pairMsg);
            }

        } else {
            // An object of any other type is only logged.
            String tips = "failed to callback pairing msg,undefined # " + msg.obj;
            printLogMessage(getGeneralLogInfo(null, tips, ActionEvent.Warning_Message, null, true));
        }
    }

}
