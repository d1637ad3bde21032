package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.device.proto.blufi.security.DhKeyExchange;

import java.math.BigInteger;

/**
 * A Diffie-Hellman public value of the BluFi security negotiation: the device's (from its
 * negotiation reply) or the local one, which also holds the local key exchange.
 */
public class BFDeviceKey extends IDeviceData {

    private BigInteger key;
    private DhKeyExchange blufiDH;

    /**
     * A value received from the device. getBlufiDH stays null for it, so it cannot produce
     * negotiation data.
     */
    public BFDeviceKey(BigInteger key) {
        this.key = key;
    }

    public BFDeviceKey(DhKeyExchange blufiDH) {
        this.blufiDH = blufiDH;
        // The local public value Y, sent as k in the second negotiation frame.
        this.key = blufiDH.getPublicKey().getY();
    }

    public BigInteger getKey() {
        return key;
    }

    public DhKeyExchange getBlufiDH() {
        return blufiDH;
    }

    @Override
    public String toString() {
        // Printed in hex, or as null when no key is held.
        return "BFDeviceKey{key=" + (key != null ? key.toString(16) : null) + '}';
    }
}
