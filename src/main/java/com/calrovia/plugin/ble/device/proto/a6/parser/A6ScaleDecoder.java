package com.calrovia.plugin.ble.device.proto.A6.parser;

/**
 * 设备发送 消息 解码
 */
public interface A6ScaleDecoder {
    /**
     * Gets the payload that follows the 2-byte command.
     */
    void decode(byte[] srcData);
}
