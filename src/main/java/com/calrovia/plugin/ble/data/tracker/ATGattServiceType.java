package com.calrovia.plugin.ble.data.tracker;

/**
 * Chooses which GATT services to work with; All covers both listed services.
 */
public enum ATGattServiceType {
    All,                // 全部
    AncsService,        // ANCS(Apple Notification Center Service 消息中心服务)
    DataService,        // 健康数据服务
}
