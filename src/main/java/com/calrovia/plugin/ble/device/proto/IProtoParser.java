package com.calrovia.plugin.ble.device.proto;

import com.calrovia.plugin.ble.link.log.BaseDebugLogger;

import java.util.UUID;

/**
 * Protocol analysis class.
 *
 */
public abstract class IProtoParser extends BaseDebugLogger {

    /**
     * Parsing data packets, returning parsing results or automatically generating corresponding events and responding to data package listeners
     *
     * @param uuid uuid
     * @param data data
     * @param productCode product codes
     */
    public abstract void decodePackage(UUID uuid, byte[] data, String productCode);

    /**
     * Encapsulate send data packets into serial byte data packages
     *
     * @param packetSerialNumber packet serial number
     * @param contentData data
     * @param cmdVersion command version
     */
    public byte[] encodePackage(String packetSerialNumber, byte[] contentData,
                                String cmdVersion) {
        // The default returns null; parsers whose protocol sends data must override this, and
        // callers must handle a null result.
        return null;
    }

}
