/*
 * Keeps one shared registry of GATT client objects, keyed by an uppercased device ID, together
 * with the application context and one background HandlerThread that other controllers borrow for
 * their handlers. initControler must run before any other use: until then the map and thread are
 * null, lookups return null or false, and setupConnection would throw when it stores a client.
 * setupConnection refuses an ID that is already in the map, so each entry acts as a lock on
 * connecting to that device. removeGattClient and removeAllGattClient disconnect clients as they
 * drop them, while clearGattClient only forgets them; checkConnectState turns a stored client's
 * GATT state into the public LSConnectState.
 */
package com.calrovia.plugin.ble.device.logic;

import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.link.gatt.IBConnectMode;
import com.calrovia.plugin.ble.link.gatt.IBGattClient;
import com.calrovia.plugin.ble.link.gatt.IBGattConnectState;
import com.calrovia.plugin.ble.link.gatt.IBGattHandlerListener;
import com.calrovia.plugin.ble.link.log.ActionEvent;
import com.calrovia.plugin.ble.link.log.BaseDebugLogger;
import com.calrovia.plugin.ble.utils.CommonlyUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public final class LSDeviceController extends BaseDebugLogger {
    public static int RECONNECT_COUNT = 3;
    public static boolean DISABLE_RECONNECT = false;
    public static boolean LOG_ALL_UPGRADE_FILE_DATA_PERMISSION = false; //记录所有OTA升级写文件时的数据，用于数据的查看分析。

    /**
     * Created lazily by getInstance; because that method is synchronized, threads that call it for
     * the first time at once still get the same instance.
     */
    private static LSDeviceController mController = null;
    /// Context
    private Context mAppContext;
    /// 采集循环-数据接收
    private HandlerThread deviceCentreThread;
    /// 记录所有蓝牙连接对象
    private ConcurrentSkipListMap<String, IBGattClient> mGattClientMap;

    public Context getAppContext() {
        return mAppContext;
    }

    public void setAppContext(Context mAppContext) {
        this.mAppContext = mAppContext;
    }

    public HandlerThread getDeviceCentreThread() {
        return deviceCentreThread;
    }

    public ConcurrentSkipListMap<String, IBGattClient> getGattClientMap() {
        return mGattClientMap;
    }

    /**
     * 单例对象
     *
     * @return
     */
    public synchronized static LSDeviceController getInstance() {
        if (mController == null) {
            mController = new LSDeviceController();
            return mController;
        } else {
            return mController;
        }
    }

    /**
     * 初始化
     *
     * @param applicationContext
     */
    public void initControler(Context applicationContext) {
        // Calling this again replaces the map and starts another thread; clients held in the old
        // map are not disconnected here.
        mAppContext = applicationContext;
        mGattClientMap = new ConcurrentSkipListMap<String, IBGattClient>();
        // The thread is started here so that getLooper can be used on it; LSPairController builds
        // its handler on this looper.
        deviceCentreThread = new HandlerThread("DataSyncHandler");
        deviceCentreThread.start();
    }

    /**
     * 获取连接中的Gatt客户端
     *
     * @param android_mac
     * @return
     */
    public IBGattClient getGattClient(String android_mac) {
        // The key is built in two steps: formatMapKey first, then colon removal and uppercasing
        // below, so if formatMapKey yields "aa:bb" the lookup key is "AABB"; a null from
        // formatMapKey means no lookup is done.
        String formatAddress = CommonlyUtils.formatMapKey(android_mac);
        if (formatAddress == null) {
            return null;
        }

        // An uninitialized or empty map gives null without building the rest of the key.
        if (mGattClientMap == null || mGattClientMap.size() == 0) {
            return null;
        }

        formatAddress = formatAddress.replace(":", "").toUpperCase();
        IBGattClient gattClient = mGattClientMap.get(formatAddress);
        return gattClient;
    }

    /**
     * 删除已经存在的蓝牙连接对象
     */
    public void removeAllGattClient() {
        // Each non-null client is logged and told to disconnect, and only then is the map cleared
        // in one step; null values are skipped. An exception is printed and swallowed, so a
        // failure partway through the loop leaves the map uncleared.
        try {
            if (null == mGattClientMap
                    || (mGattClientMap != null && mGattClientMap.isEmpty())) {
                return;
            }
            Iterator<Map.Entry<String, IBGattClient>> iterator = mGattClientMap
                    .entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, IBGattClient> item = iterator.next();
                IBGattClient gattClient = item.getValue();
                if (gattClient == null) {
                    continue;
                }
                String mac = gattClient.getDeviceMac();
                String tips = "remove all gatt client,item=" + gattClient.getDeviceAddress();
                printLogMessage(getGeneralLogInfo(mac, tips, ActionEvent.Warning_Message, null, true));
                gattClient.disconnect();
            }
            mGattClientMap.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike removeAllGattClient, entries are dropped without calling disconnect on them; the log
     * line records the count and key set before clearing.
     */
    public void clearGattClient() {
        try {
            if (null == mGattClientMap) {
                return;
            }
            String tips = "clear gatt client,count=" + mGattClientMap.size() + "{" + mGattClientMap.keySet() + "}";
            printLogMessage(getGeneralLogInfo(null, tips, ActionEvent.Warning_Message, null, true));
            mGattClientMap.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否已经停止连接的设备或者常规已成功的设备
     *
     * @param broadcastId
     * @return true：已存在连接列表，禁止连接，false：未存在连接列表，允许连接
     */
    public boolean isDisableConnectDevice(String broadcastId) {
        // A missing map, an empty map or an empty ID gives false, so these cases allow connecting.
        // Otherwise true means an entry exists under the uppercased ID, e.g. "c0ffee" matches a
        // key stored as "C0FFEE" by setupConnection.
        if (null == mGattClientMap
                || (mGattClientMap != null && mGattClientMap.size() == 0)
                || TextUtils.isEmpty(broadcastId)) {
            return false;
        }
        broadcastId = broadcastId.toUpperCase();
        return mGattClientMap.containsKey(broadcastId);
    }

    /**
     * 移除连接记录
     *
     * @param android_mac
     */
    public void removeGattClient(String android_mac) {
        // Nothing happens for a missing or empty map or an empty address.
        if (null == mGattClientMap || (mGattClientMap != null && mGattClientMap.isEmpty())) {
            return;
        }
        if (TextUtils.isEmpty(android_mac)) {
            return;
        }
        // The key has the same shape as in getGattClient: formatMapKey output with colons removed,
        // uppercased.
        String key = CommonlyUtils.formatMapKey(android_mac).replace(":", "").toUpperCase();
        // The entry is removed before disconnect is called, so later lookups no longer find this
        // client.
        IBGattClient gattClient = mGattClientMap.remove(key);
        if (gattClient != null) {
            String tips = "remove gatt client=" + key;
            printLogMessage(getGeneralLogInfo(null, tips, ActionEvent.Warning_Message, null, true));
            gattClient.disconnect();
        }
    }

    /**
     * 创建蓝牙连接并返回连接对象
     *
     * @param deviceInfo
     * @param connectMode
     * @param handlerListener
     * @param bindWorker      若原有采集acGattClient不为null，则表示继承原有设备基本状态信息。为ota准备
     * @return
     */
    public IBGattClient setupConnection(LSDeviceInfo deviceInfo, IBConnectMode connectMode, IBGattHandlerListener handlerListener, IBGattClient bindWorker) {
        // A null device or an empty broadcast ID returns null without touching the map.
        if (deviceInfo == null) {
            return null;
        }
        if (TextUtils.isEmpty(deviceInfo.getBroadcastID())) {
            printLogMessage(getPrintLogInfo("failed to create connection with device=" + deviceInfo.getBroadcastID(), 1));
            return null;
        }

        String tips = null;
        // An existing entry under the same ID blocks a second connection, and the caller gets
        // null.
        if (isDisableConnectDevice(deviceInfo.getBroadcastID())) {
            tips = "no permission to connect again，forDevice=" + deviceInfo.getBroadcastID() + ";protocol="
                    + deviceInfo.getProtocolType();
            printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), tips, ActionEvent.Warning_Message, null, true));
            return null;
        }
        IBGattClient gattClient = new IBGattClient(mAppContext, deviceInfo, connectMode);
        if (null == gattClient) {
            tips = "failed to create gatt client,unregistered=" + deviceInfo.getBroadcastID() + "("
                    + deviceInfo.getProtocolType() + "), connectMode=" + connectMode;
            printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), tips, ActionEvent.Warning_Message, null, true));
            return null;
        }
        // When an earlier client that has OTA settings is passed in, its OTA state, settings, push
        // listener and MAC are copied onto the new client; the settings' device MAC is set to the
        // old client's MAC first.
        if (bindWorker != null && bindWorker.getOtaSetting() != null) {
            bindWorker.getOtaSetting().setDeviceMac(bindWorker.getDeviceMac());
            gattClient.updateOtaState(bindWorker.getOtaState());
            gattClient.setOtaSetting(bindWorker.getOtaSetting());
            gattClient.setPushListener(bindWorker.getPushListener());
            gattClient.setOtaMac(bindWorker.getDeviceMac());
            tips = "#GattClient=" + bindWorker.getOtaState() + "; Setting=" + bindWorker.getOtaSetting() + "; Mac=" + deviceInfo.getBroadcastID();
            printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), tips, ActionEvent.Warning_Message, null, true));
        }
        // The client is registered before connect is called, so callbacks from the connection can
        // find it through the map and a later setupConnection for the same ID is refused.
        mGattClientMap.put(deviceInfo.getBroadcastID().toUpperCase(), gattClient);
        gattClient.connect(handlerListener);
        return gattClient;
    }

    /**
     * 连接状态
     *
     * @param android_mac
     * @return
     */
    public LSConnectState checkConnectState(String android_mac) {
        // A missing client or a null state both give Unknown; otherwise the numeric status is
        // translated by LSConnectState.getConnectionStatus.
        IBGattClient gattClient = getGattClient(android_mac);
        if (null == gattClient) {
            return LSConnectState.Unknown;
        }
        IBGattConnectState connectState = gattClient.getConnectState();
        if (null != connectState) {
            return LSConnectState.getConnectionStatus(connectState.getStatus());
        }
        return LSConnectState.Unknown;
    }
}
