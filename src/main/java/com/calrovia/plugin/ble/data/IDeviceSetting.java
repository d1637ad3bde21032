package com.calrovia.plugin.ble.data;

import com.calrovia.plugin.ble.utils.UuidUtils;

/**
 * Root of the settings pushed to devices: getCmd names the command and encodeCmdBytes gives the
 * bytes to write. The message key that push results are reported under defaults to the key of
 * (getCmd(), deviceMac).
 */
public abstract class IDeviceSetting implements IPacketEncoder {

    protected int cmd;
    protected String deviceMac;
    /**
     * When null, getMsgKey builds the key from getCmd() and deviceMac on every call.
     */
    protected String msgKey;
    protected String deviceModel;
    protected boolean cancel;

    @Override
    public abstract int getCmd();

    @Override
    public abstract byte[] encodeCmdBytes();

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getMsgKey() {
        if (msgKey != null) {
            return msgKey;
        }
        // The default key follows deviceMac, so the MAC must be set before the key is asked for.
        // LSBluetoothManager.push does this.
        return UuidUtils.buildMsgKey(getCmd(), deviceMac);
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    /**
     * Marks a setting (an OTA setting handed from one connection worker to the next) as cancelled
     * or already taken over.
     */
    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * New trackers (BandC1) take their settings as Cavo frames.
     */
    public boolean isNewTracker() {
        return IProductModel.getProductModel(deviceModel) == IProductModel.BandC1;
    }

    public boolean isNewBand8() {
        return IProductModel.getProductModel(deviceModel) == IProductModel.Band8;
    }
}
