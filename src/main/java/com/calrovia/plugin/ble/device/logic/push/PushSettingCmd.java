/*
 * Holds one queued setting command: the GATT worker, device MAC, setting and listener, each set
 * through a plain setter. SettingTimeoutTask reads the listener to report a timeout and logs the
 * command through toString.
 */
package com.calrovia.plugin.ble.device.logic.push;

import com.calrovia.plugin.ble.OnSettingListener;
import com.calrovia.plugin.ble.data.IDeviceSetting;
import com.calrovia.plugin.ble.link.gatt.GattConnectionWorker;

public class PushSettingCmd {
    private GattConnectionWorker gattClient;
    private String deviceMac;
    private IDeviceSetting setting;
    private OnSettingListener listener;

    public GattConnectionWorker getGattClient() {
        return gattClient;
    }

    public void setGattClient(GattConnectionWorker gattClient) {
        this.gattClient = gattClient;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public IDeviceSetting getSetting() {
        return setting;
    }

    public void setSetting(IDeviceSetting setting) {
        this.setting = setting;
    }

    public OnSettingListener getListener() {
        return listener;
    }

    public void setListener(OnSettingListener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        // Timeout warnings print this text, so every field is included to show which command
        // stalled.
        return "IPushSettingCmd{" +
                "gattClient=" + gattClient +
                ", deviceMac='" + deviceMac + '\'' +
                ", setting=" + setting +
                ", listener=" + listener +
                '}';
    }

    /**
     * Formats the setting's command code as uppercase hex of at least two digits, so 10 gives "0A"
     * and 255 gives "FF". Without a setting it returns the text "null".
     */
    public String getCmdHex() {
        return setting!=null?String.format("%02X",setting.getCmd()):"null";
    }
}
