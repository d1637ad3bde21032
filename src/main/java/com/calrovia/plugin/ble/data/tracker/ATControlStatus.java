/*
 * Wraps one int work status, and RESET_AUTH and DISCONNECT are the two values defined alongside
 * it.
 */
package com.calrovia.plugin.ble.data.tracker;

public class ATControlStatus {

    //重置设备授权刷新
    public static final int RESET_AUTH = 0;
    //断开连接
    public static final int DISCONNECT = 1;


    private int workStaus;

    public ATControlStatus(int workStaus) {
        this.workStaus = workStaus;
    }

    public int getWorkStaus() {
        return workStaus;
    }

}
