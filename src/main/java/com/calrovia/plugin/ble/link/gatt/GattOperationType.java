/*
 * Kinds of GATT operation, where the Done values mark completions reported by the dispatcher.
 */
package com.calrovia.plugin.ble.link.gatt;

/**
 * 操作类型
 */
public enum GattOperationType {
    Unknown,
    EnableCharacteristic,
    EnableDone,
    DisableCharacteristic,
    DisableDone,
    ReadCharacteristic,
    ReadDone,
    WriteCharacteristic,
    ReadRssi,
    RequestMtu,
}
