/*
 * Mutable value object that groups a service UUID with an LSProtocolType and an LSDeviceType. All
 * three start null, are read and written only through plain getters and setters, and toString
 * prints them together.
 */
package com.calrovia.plugin.ble.data;

import java.util.UUID;

public class IDeviceProtocol {
    private UUID service;
    private LSProtocolType protocol;
    private LSDeviceType deviceType;

    public UUID getService() {
        return service;
    }

    public void setService(UUID service) {
        this.service = service;
    }

    public LSProtocolType getProtocol() {
        return protocol;
    }

    public void setProtocol(LSProtocolType protocol) {
        this.protocol = protocol;
    }

    public LSDeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(LSDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public String toString() {
        return "IDeviceProtocol{" +
                "service=" + service +
                ", protocol=" + protocol +
                ", deviceType=" + deviceType +
                '}';
    }
}
