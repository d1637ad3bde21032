/*
 * Callback base with empty default bodies, so a subclass overrides only the sent, received, batch
 * or value events it needs.
 */
package com.calrovia.plugin.ble.device.proto;

import java.util.Collection;

public abstract class ProtoListener {

    public void onPacketSent(String deviceId, ProtoPacket protoPacket){};
    public void onPacketReceived(String deviceId, ProtoPacket protoPacket){};
    public void onPacketsReceived(String deviceId, Collection<ProtoPacket> packets){};
    public void onValueReceived(String deviceId, Object protoPacketValue){};

}
