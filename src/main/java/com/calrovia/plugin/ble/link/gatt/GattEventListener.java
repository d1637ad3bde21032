package com.calrovia.plugin.ble.link.gatt;

/**
 * Gatt单个特征操作事件监听
 */
public interface GattEventListener {
    /**
     * 单个操作结果
     * @param success 成功标记
     */
    void onOperationResult(GattOperation operation, boolean success);

    /**
     * 事件超时
     */
    void onOperationTimeout(GattOperation operation);
}
