/*
 * Bundles what is needed to push one LSDeviceMessage to a device: the GATT client to write
 * through, the message, the device MAC and the OnSettingListener that receives the outcome. Any
 * field that has not been set stays null.
 */
package com.calrovia.plugin.ble.device.logic.push;

import com.calrovia.plugin.ble.OnSettingListener;
import com.calrovia.plugin.ble.data.LSDeviceMessage;
import com.calrovia.plugin.ble.link.gatt.IBGattClient;

public class IPushMessageCmd {

	private IBGattClient gattClient;
	private LSDeviceMessage msg;
	private String deviceMac;
	private OnSettingListener listener;
	
	/**
	 * Empty constructor; each field is filled in afterwards through its setter.
	 */
	public IPushMessageCmd() {
		
	}
	
	public IBGattClient getGattClient() {
		return gattClient;
	}

	public void setGattClient(IBGattClient gattClient) {
		this.gattClient = gattClient;
	}

	public LSDeviceMessage getMsg() {
		return msg;
	}

	public void setMsg(LSDeviceMessage msg) {
		this.msg = msg;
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
        return "IPushMessageCmd{" +
                "gattClient=" + gattClient +
                ", msg=" + msg +
                ", deviceMac='" + deviceMac + '\'' +
                ", listener=" + listener +
                '}';
    }

    /**
     * Short log form that prints only the message, or the text null when none is set, leaving out
     * the client and listener that toString includes.
     */
    public String logString(){
	    if (msg !=null){
	        return msg.toString();
        }
        return "null";
    }
}
