/*
 * Response codes for file requests, each with a code written as one byte and a display text.
 */
package com.calrovia.plugin.ble.data.tracker.file;

/**
 * 错误码，用于设备是否成功接收了文件发送的请求.
 */
public enum ATFileRespState {
    /**
     * Idle and Syncing use 0xFF and 0xFE, outside the 0x00 to 0x09 reply range.
     */
    Idle(0xFF, "空闲"),
    Syncing(0xFE, "正在同步"),
    Success(0x00, "成功"),
    NotFound(0x01, "没有对应的资源文件"),
    SystemBusy(0x02, "系统繁忙/文件任务传输中"),
    ParameterError(0x03, "参数错误"),
    VerifyError(0x04, "校验失败"),
    FileException(0x05, "文件读写错误"),
    Cancel(0x06, "设备端取消"),
    CancelByApp(0x07, "App端主动取消"),
    Timeout(0x08, "超时"),
    Disconnect(0x09, "连接断开");

    private int code;
    private String text;

    public int getCode() {
        return this.code;
    }

    public String getText() {
        return this.text;
    }

    ATFileRespState(int code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * Linear search; a code with no match, such as 0x0A, returns Success rather than an error
     * state.
     */
    public static ATFileRespState getFileState(int number) {
        for (ATFileRespState state : ATFileRespState.values()) {
            if (state.getCode() == number) {
                return state;
            }
        }
        return ATFileRespState.Success;
    }
}
