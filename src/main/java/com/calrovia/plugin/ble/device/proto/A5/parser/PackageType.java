/*
 * Lists the package kinds: unknown, login request and measurement data.
 */
package com.calrovia.plugin.ble.device.proto.A5.parser;

enum PackageType {
    /**
     * 未知类型
     */
    UNKNOWN,
    /**
     * 登录请求包
     */
    LOGIN_REQUEST_PACKAGE,
    /**
     * 测量数据包
     */
    MEASURE_DATA_PACKAGE;
}
