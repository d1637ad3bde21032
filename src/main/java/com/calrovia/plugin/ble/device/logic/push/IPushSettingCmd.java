/*
 * Groups the inputs for pushing one IDeviceSetting to a device: the GATT client, the device MAC,
 * the setting and the OnSettingListener that receives the result. Fields stay null until set.
 * logString reduces the setting to its command code for logging.
 */
package com.calrovia.plugin.ble.device.logic.push;

import com.calrovia.plugin.ble.OnSettingListener;
import com.calrovia.plugin.ble.data.IDeviceSetting;
import com.calrovia.plugin.ble.link.gatt.IBGattClient;

public class IPushSettingCmd{
	
	private IBGattClient gattClient;
	private String deviceMac;
	private IDeviceSetting setting;
	private OnSettingListener listener;
	
	public IPushSettingCmd() {
		super();
	}

	public IBGattClient getGattClient() {
		return gattClient;
	}

	public void setGattClient(IBGattClient gattClient) {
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
        return "IPushSettingCmd{" +
                "gattClient=" + gattClient +
                ", deviceMac='" + deviceMac + '\'' +
                ", setting=" + setting +
                ", listener=" + listener +
                '}';
    }

    public String logString(){
        if (setting !=null){
            // The command code is printed as at least two upper-case hex digits: a getCmd() of 10
            // gives 0A and 255 gives FF; without a setting the text is null.
            return String.format("%02X", setting.getCmd());
        }
        return "null";
    }

}
