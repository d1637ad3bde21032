package com.calrovia.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.device.logic.push.DeviceContext;
import com.calrovia.plugin.ble.link.event.BaseLinkManager;

import java.util.UUID;

/**
 * 蓝牙Gatt操作抽象类
 */
public abstract class AbstractGattHandler extends BaseLinkManager {

    /**
     * 初始化参数设置
     * @param deviceContext
     * @param gattHandler
     * @param callback
     */
    protected abstract void init(Context deviceContext, Handler gattHandler, StateCallback callback);

    /** 获取当前状态 */
    protected abstract String getCurrentStatus();

    /**
     * 蓝牙连接成功
     */
    protected abstract void onConnected(GattConnectionWorker connectWorker, GattLinkState gattLinkState, int timeout);

    /**
     * 设备主动或被动断开连接
     */
    protected abstract void onDisconnect(DisconnectReason status);

    /**
     * The int argument is named onCancel and is passed through as is.
     */
    protected abstract void onCancel(int onCancel);

    /**
     * Returns whether another connection attempt may be made, given the maximum retry count.
     */
    protected abstract boolean getReconnectPermission(int maxRetryConnectTime);

    /**
     * gatt操作超时
     * @param operationType
     */
    protected abstract void postGattOperationTimeout(GattOperationType operationType, GattOperation operationItem);

    /**
     * 投递消息处理
     */
    protected abstract void postHandleMessage(Message message);

    /**
     * 特征值事件状态变化
     * @param op 操作类型
     */
    protected abstract void postCharacteristicActionStateChange(GattOperationType op, UUID characteristic, UUID UUID);

    /**
     * 特征值读取数据
     */
    protected abstract void postCharacteristicRead(UUID characteristic, UUID UUID, byte[] data);

    /**
     * 特征值写入数据
     */
    protected abstract void postCharacteristicWrite(UUID characteristic, UUID UUID, byte[] data, GattPacket device);

    /**
     * 特征值主动推送
     */
    protected abstract void postCharacteristicChange(UUID characteristic, UUID UUID, byte[] data);

    /**
     * MTU变化回调
     */
    protected abstract void postMtuChanged(BluetoothGatt gatt, int mtu, int status);

    /**
     * 推送数据包
     */
    protected abstract void postPushMessage(DeviceContext deviceSystem);

    /**
     * 检查是否允许打印文件数据包
     */
    protected abstract boolean checkFileDataPrintPermission(UUID characteristic, int messageCount, byte[] pac);

    /**
     * 获取蓝牙写特征同步状态
     */
    protected abstract String getWriteCharacteristicStatus();

    /**
     * Receives a device info string for the next file transfer step.
     */
    protected abstract void syncNextFile(String deviceInfo);

    /**
     * Reports whether data sync is in progress.
     */
    protected abstract boolean isDataSync();

}
