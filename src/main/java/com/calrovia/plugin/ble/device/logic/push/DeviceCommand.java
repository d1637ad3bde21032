/*
 * Plain holder for one push request to a device: the GATT worker to send it through, the message,
 * the target mac and the OnSettingListener to report to.
 */
package com.calrovia.plugin.ble.device.logic.push;

import com.calrovia.plugin.ble.OnSettingListener;
import com.calrovia.plugin.ble.data.LSDeviceMessage;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;

public class DeviceCommand {
    /**
     * 蓝牙连接客户端
     */
    private GattConnectionWorker gattClient;
    /**
     * 设备消息
     */
    private LSDeviceMessage message;

    /**
     * 要推送的设备mac
     */
    private String deviceMac;

    /**
     * 配置监听器
     */
    private OnSettingListener listener;

    public GattConnectionWorker getGattClient() {
        return gattClient;
    }

    public void setGattClient(GattConnectionWorker gattClient) {
        this.gattClient = gattClient;
    }

    public LSDeviceMessage getMessage() {
        return message;
    }

    public void setMessage(LSDeviceMessage message) {
        this.message = message;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public OnSettingListener getListener() {
        return listener;
    }

    public void setListener(OnSettingListener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        // The output starts with IPushMessageCmd rather than the class name.
        return "IPushMessageCmd{" +
                "gattClient=" + gattClient +
                ", msg=" + message +
                ", deviceMac='" + deviceMac + '\'' +
                ", listener=" + listener +
                '}';
    }

    /**
     * Returns the text "null" instead of a null reference when no message is set, so callers
     * always get a non-null string.
     */
    public String getMessageText() {
        if (this.message != null) {
            return this.message.toString();
        } else {
            return "null";
        }
    }
}
