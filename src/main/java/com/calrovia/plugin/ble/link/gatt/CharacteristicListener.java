package com.calrovia.plugin.ble.link.gatt;

/**
 * 外部接口方法接口
 */
public interface CharacteristicListener {
    /**
     * 连接状态发生变化的时候调用
     */
    void onCharacteristicEvent(String key, ConnectState connectState, GattConnectionWorker connectWorker);

    /**
     * 连接的过程中，发生错误或异常的时候调用
     */
    void onCharacteristicError(String key, GattConnectionWorker connectWorker);

    /**
     * 事件返回结果集的时候调用
     */
    void onCharacteristicEventData(String key, GattConnectionWorker connectWorker, Object data);
}
