package com.calrovia.plugin.ble.device.proto;

import java.util.Collection;

/**
 * Protocol package callback listener.
 *
 */
public abstract class IProtoPacketListener {

    /**
     * Protocol analysis results after the data package
     *
     * @param deviceMac device mac address
     * @param data      data object
     */
    public void onDeviceDataParseResult(String deviceMac, Object data) {

    }


    /**
     * Raw data packets that have not been processed
     *
     * @param deviceMac    device mac address
     * @param dataPackages raw data packets
     */
    public void onUntreatedDataPackage(String deviceMac,
                                       Collection<IProtoPacket> dataPackages) {

    }

    /**
     * Measurement Data Packets
     *
     * @param deviceMac
     * @param dataPackage
     */

    public void onMeasuredDataDataPackage(String deviceMac,IProtoPacket dataPackage){

    }

    /**
     * Login request data package
     *
     * @param deviceMac
     * @param dataPackage
     */
    public void onLoginRequestDataPackage(String deviceMac,IProtoPacket dataPackage){

    }
}
