/*
 * Abstract link manager that subclasses extend to decode characteristic notifications and, if they
 * override it, to encode command packets.
 */
package com.calrovia.plugin.ble.device.proto;

import com.calrovia.plugin.ble.link.event.BaseLinkManager;

import java.util.UUID;

public abstract class ProtoCodec extends BaseLinkManager {

    //解析设备返回来的数据
    public abstract void decodePackage(UUID characteristicUUID, byte[] value, String cmdVersion);

    //把蓝牙指令打包成byte[]
    public byte[] encodePackage(String packetSerialNumber, byte[] payload, String cmdVersion){
        return null;
    }
}
