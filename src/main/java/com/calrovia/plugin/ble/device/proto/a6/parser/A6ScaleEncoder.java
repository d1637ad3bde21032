package com.calrovia.plugin.ble.device.proto.A6.parser;

/**
 * APP发送 设备的消息 编码
 */
public interface A6ScaleEncoder {
    /**
     * Returns the framed bytes ready to write.
     */
    byte[] encode();
}
