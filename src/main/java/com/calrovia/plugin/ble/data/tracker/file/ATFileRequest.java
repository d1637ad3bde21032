/*
 * Common contract for messages that serialize themselves into bytes to send.
 */
package com.calrovia.plugin.ble.data.tracker.file;

/**
 * 文件传输请求接口.
 */
public interface ATFileRequest {
    byte[] toBytes();
}
