/*
 * Contract for filling a message's fields from the content bytes that follow the command.
 */
package com.calrovia.plugin.ble.device.proto.a6.packet;

public interface MsgDecoder {
    void decode(byte[] raw);
}
