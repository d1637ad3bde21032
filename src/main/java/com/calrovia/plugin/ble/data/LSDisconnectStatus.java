package com.calrovia.plugin.ble.data;

/**
 * 连接或者配对失败枚举
 */
public enum LSDisconnectStatus {
    //未知失败
    Unknown,
    //异常失败
    Abnormal,
    //取消或者打断
    Cancel,
    //请求断开连接
    Request,
    //外部关闭
    Close
}
