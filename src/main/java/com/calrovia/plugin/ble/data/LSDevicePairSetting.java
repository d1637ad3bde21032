/*
 * Holds one pairing request for a device: the target MAC address, a pairing command, a
 * pass-through object, optional device info and a flag to cancel reconnection. Callers fill it
 * through the constructors and setters, and it offers two string forms for display and logging.
 */
package com.calrovia.plugin.ble.data;

public class LSDevicePairSetting extends IDeviceData {
    //设备Mac地址
    private String deviceMac;
    //配对命令
    private LSPairCommand pairCmd;
    //透传对象
    private Object obj;
    //扩展
    private LSDeviceInfo device;

    /**
     * Defaults to false and appears in neither toString nor logString.
     */
    private boolean cancelReconnect;

    public boolean isCancelReconnect() {
        return cancelReconnect;
    }

    public void setCancelReconnect(boolean cancelReconnect) {
        this.cancelReconnect = cancelReconnect;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public LSDeviceInfo getDevice() {
        return device;
    }

    public void setDevice(LSDeviceInfo device) {
        this.device = device;
    }

    public LSPairCommand getPairCmd() {
        return pairCmd;
    }

    public void setPairCmd(LSPairCommand pairCmd) {
        this.pairCmd = pairCmd;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    /**
     * Includes the device info but not cancelReconnect.
     */
    @Override
    public String toString() {
        return "LSDevicePairSetting{" +
                "deviceMac='" + deviceMac + '\'' +
                ", pairCmd=" + pairCmd +
                ", obj=" + obj +
                ", device=" + device +
                '}';
    }

    /**
     * Sets only the MAC, so the command, object and device stay null.
     */
    public LSDevicePairSetting(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    /**
     * Leaves deviceMac null until setDeviceMac is called.
     */
    public LSDevicePairSetting() {
    }

    /**
     * Matches toString but leaves out the device info.
     */
    public String logString() {
        return "LSDevicePairSetting{" +
                "deviceMac='" + deviceMac + '\'' +
                ", pairCmd=" + pairCmd +
                ", obj=" + obj +
                '}';
    }
}
