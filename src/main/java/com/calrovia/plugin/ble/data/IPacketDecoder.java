/*
 * Contract for consuming one received byte packet through parse, which returns nothing.
 */
package com.calrovia.plugin.ble.data;

public interface IPacketDecoder {
    void parse(byte[] packet);
}
