/*
 * Command bytes for file transfer. Device-side codes sit at 0x20 to 0x25 and their app-side
 * counterparts at 0x40 to 0x45, so each pair differs by 0x20, as DevCancel 0x24 and AppCancel 0x44
 * do.
 */
package com.calrovia.plugin.ble.data.tracker.file;

/**
 * 消息类型，用于文件传输过程中设备端与APP端发送指令时的类型区分。
 */
public enum ATFileCmd {
    /**
     * 未知
     */
    Unknown(0),
    /**
     * 设备获取请求指定类型下的文件名的回复给APP
     */
    DevGotFileList(0x20),
    /**
     * APP向下发起请求，获取请求指定类型下的文件名
     */
    AppGotFileList(0x40),
    /**
     * 设备请求APP获取对应的文件.
     */
    DevGotFile(0x21),
    /**
     * APP向设备请求某个文件.
     */
    AppGotFile(0x41),
    /**
     * 请求传输该文件.
     */
    DevPushFile(0x22),
    /**
     * APP准备好接收文件，请求设备开始传输.
     */
    AppPushFile(0x42),
    /**
     * 传输完一个数据块，单个block传输完成，数据传输过程中设备向APP发送的应答.
     */
    DevSendFileConfirm(0x23),
    /**
     * 传输完一个数据块，单个block传输完成，文件传输过程中APP向设备发送的应答.
     */
    AppSendFileConfirm(0x43),
    /**
     * 该文件传输过程中设备端发起的中途取消事件.
     */
    DevCancel(0x24),
    /**
     * 该文件传输过程中APP端发起的中途取消事件.
     */
    AppCancel(0x44),
    /**
     * 传输完成消息检查，设备发送.
     */
    DevSendFileCompleted(0x25),
    /**
     * 传输完成消息检查，APP向设备确认.
     */
    AppSendFileCompleted(0x45);

    private int value;

    public int getValue() {
        return this.value;
    }

    ATFileCmd(int value) {
        this.value = value;
    }

    /**
     * Looks the byte up by value; anything unmatched yields Unknown, the same result as 0x00.
     */
    public static ATFileCmd getFileCmd(int number) {
        for (ATFileCmd state : ATFileCmd.values()) {
            if (state.getValue() == number) {
                return state;
            }
        }
        return ATFileCmd.Unknown;
    }
}
