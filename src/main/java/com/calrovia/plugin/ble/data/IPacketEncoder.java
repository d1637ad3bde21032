/*
 * Contract that pairs a command id with the bytes encoding that command.
 */
package com.calrovia.plugin.ble.data;

public interface IPacketEncoder {
    int getCmd();

    byte[] encodeCmdBytes();
}
