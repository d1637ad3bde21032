package com.calrovia.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;

import com.calrovia.plugin.ble.device.logic.push.IPushMessage;

/**
 * 设备接入连接
 **/
public interface IBGattClientListener {

    /**
     * 连接设备
     * @param listener
     */
    void connect(IBGattHandlerListener listener);
    /**
     * 取消连接
     */
    void disconnect();

    /**
     * 取消gatt连接
     * @param status
     */
    void cancelConnection(IBGattDisconnectState status);


    /**
     * Called when an attempt fails; the implementation counts it and retries through connect.
     */
    void onConnectionFailed();


    /**
     * 状态改变
     * @param mac
     * @param gatt
     * @param status
     */
    void onConnectionStateChange( String mac,BluetoothGatt gatt, IBGattConnectState status);

    /**
     * GATT服务发现结果
     * @param gattService 服务
     */
    void onServiceDiscoverResults( String mac,BluetoothGatt gatt, IBGattService gattService);

    /**
     * 获取连接状态
     */
    IBGattConnectState getConnectState();

    /**
     * 发送消息
     * @param pushMsg
     */
    void pushMessage(IPushMessage pushMsg, IBGattPushListener listener);

    /**
     * 设置任务超时
     * @param timeout
     */
    void setTaskTimeout(int timeout);

    /**
     * 移除任务超时
     */
    void removeTaskTimeout();

    /**
     * 更新连接蓝牙模式
     * @param mode
     * @param listener
     */
    void updateConnectMode(IBConnectMode mode, IBGattHandlerListener listener);

    /**
     * 是否正在升级
     * @return
     */
    boolean isUpdating();

}
