/*
 * Receives GATT link callbacks and turns each one into work for LSSyncController. A connection
 * state change goes to the per-device DeviceSyncState in GattClientRegistry, then to the user
 * callback, then onto controller.mSyncHandler. A cancelled reconnect logs a warning, updates OTA
 * settings, drops the scan cache and the GATT client entry, then restarts data sync. Parsed data
 * objects are posted to the same handler with arg1 marking their kind, so the follow-up runs on
 * that handler's looper.
 */
package com.calrovia.plugin.ble.device.logic;

import android.os.Message;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.other.HandlerMessage;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.device.logic.push.DeviceSyncState;
import com.calrovia.plugin.ble.device.logic.push.GattClientRegistry;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.gatt.CharacteristicListener;
import com.calrovia.plugin.ble.link.gatt.ConnectState;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;

/**
 * 设备连接状态变更监听器
 *
 */
class GattStateListener implements CharacteristicListener {
    final LSSyncController controller;

    GattStateListener(LSSyncController controller) {
        this.controller = controller;
    }

    /**
     * 当蓝牙连接事件变化时回调
     *
     * @param mac       设备mac
     * @param connState 连接状态
     * @param gattMgr   gatt连接客户端
     */
    @Override
    public void onCharacteristicEvent(String mac, ConnectState connState, GattConnectionWorker gattMgr) {
        // The raw link state is mapped to LSConnectState once, and that same value goes to all
        // three receivers below.
        LSConnectState state = LSConnectState.getConnectionStatus(connState.getValue());
        DeviceSyncState client = GattClientRegistry.getInstance().find(mac);
        // Only registered devices get the per-device notification; the user callback and the
        // handler message are sent either way.
        if (client != null) {
            client.getStateListener().onStateChanged(mac, state);
        }
        // 回调用户
        this.controller.callbackDeviceConnectState(mac, state);
        // 发送给handle
        HandlerMessage message = new HandlerMessage();
        message.setConnectState(state);
        message.setMacAddress(mac);
        Message msg = controller.mSyncHandler.obtainMessage();
        // arg1 = 5 marks a connection state change, and the HandlerMessage carries both the state
        // and the mac.
        msg.arg1 = 5;
        msg.obj = message;
        controller.mSyncHandler.sendMessage(msg);
    }

    /**
     * 重连取消时回调
     *
     * @param mac     设备mac
     * @param gattMgr gatt连接客户端
     */
    @Override
    public void onCharacteristicError(String mac, GattConnectionWorker gattMgr) {
        // When the worker has a tag, it is used both as the mac restored on the target device and
        // as the GATT client key to remove; without a tag, the reported mac is tried first.
        String gattClientKey = gattMgr.getTag();
        String extraInfo = "#Reconnect.Cancel=" + mac + "; OtaMac=" + gattClientKey + "; OtaState=" + gattMgr.getUpgradeState();
        controller.printLogMessage(controller.getGeneralLogInfo(mac, extraInfo, LogType.Warning_Message, null, true));
        // 更新OTA配置
        controller.updateOtaSetting(gattMgr);
        LSScanController.getInstance().removeScanCaching(mac);
        //  断开连接
        String generalMacAddress;
        if (gattClientKey != null) {
            // 重置mac地址
            LSDeviceInfo targetDevice = controller.findTargetDevice(gattClientKey);
            generalMacAddress = gattClientKey;
            targetDevice.setMacAddress(generalMacAddress);
            // 从map中移除连接失败的gatt链接
            GattClientManager.getInstance().removeClient(gattClientKey);
        } else {
            int succ = GattClientManager.getInstance().removeClient(mac);
            // If removeClient returns 0 for the raw mac, a second removal is tried with the key
            // that findGattClientKey maps that mac to.
            if (succ == 0) {
                gattClientKey = controller.findGattClientKey(mac);
                GattClientManager.getInstance().removeClient(gattClientKey);
            }
        }
        // 重新进行同步数据
        controller.restartDataSync(true);
    }

    /**
     * 客户端数据事件
     */
    @Override
    public void onCharacteristicEventData(String mac, GattConnectionWorker gattMgr, Object data) {
        if (data == null) {// 解析到的数据为空，不处理
            return;
        }
        // Dispatch codes are 7 for device info, 2 for ATDeviceData and 8 for any other
        // IDeviceData, and objects of other types are dropped. ATDeviceData is tested before
        // IDeviceData, so an object that is both is posted as 2.
        if (data instanceof LSDeviceInfo) {
            // 设备查找,配置
            LSDeviceInfo deviceInfo = (LSDeviceInfo) data;
            Message msg = controller.mSyncHandler.obtainMessage();
            // Device info is posted as-is, without a HandlerMessage wrapper, so the mac argument
            // is not forwarded.
            msg.obj = deviceInfo;
            msg.arg1 = 7;
            controller.mSyncHandler.sendMessage(msg);
        } else if (data instanceof ATDeviceData) {
            // Sport 运动数据
            HandlerMessage clientMessage = new HandlerMessage();
            clientMessage.setData(data);
            clientMessage.setMacAddress(mac);
            Message msg = controller.mSyncHandler.obtainMessage();
            msg.obj = clientMessage;
            msg.arg1 = 2;
            controller.mSyncHandler.sendMessage(msg);
        } else if (data instanceof IDeviceData) {
            // 创建消息
            HandlerMessage message = new HandlerMessage();
            message.setData(data);
            message.setMacAddress(mac);
            Message msg = controller.mSyncHandler.obtainMessage();
            msg.obj = message;
            msg.arg1 = 8;
            controller.mSyncHandler.sendMessage(msg);
        }
    }
}
