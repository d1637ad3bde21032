/*
 * Decodes one notification body into a control command, a sub-command, an optional body and a
 * success flag. The constructor does all the parsing; the getters and isSettingResponse only read
 * what it left.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoControlCmd;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoDataCmd;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CavoPayload extends IDeviceData {

    /**
     * Stays Unknown, with payload null, when the input is null or shorter than five bytes.
     */
    private ATCavoControlCmd controlCmd = ATCavoControlCmd.Unknown;
    private int subCmd;
    private byte[] payload;
    private boolean state;

    private int len;

    public boolean getState() {
        return state;
    }

    public ATCavoControlCmd getControlCmd() {
        return controlCmd;
    }

    public int getSubCmd() {
        return subCmd;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "CavoPayload{" +
                ", controlCmd=" + controlCmd +
                ", subCmd=" + subCmd +
                ", payload=" + ByteUtils.toHexString(payload) +
                ", state=" + state +
                ", len=" + len +
                '}';
    }

    public CavoPayload(byte[] data) {
        if (data == null || data.length < 5) {
            return;
        }

        // Byte 0 is the control command, byte 1 is skipped, byte 2 is the sub-command and bytes
        // 3-4 are a big-endian length word, followed by the body.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        controlCmd = ATCavoControlCmd.getCmd(ByteUtils.toUnsigned(buffer.get()));
        buffer.get();// skip one byte
        subCmd = ByteUtils.toUnsigned(buffer.get());

        int tmp = ByteUtils.toUnsigned(buffer.getShort());
        // payload length is held in the low 9 bits
        len = ByteUtils.toUnsigned((short)(tmp & 0x1ff));

        // A zero length, or one longer than the bytes left, leaves payload null instead of reading
        // past the end.
        if (len > 0 && len <= buffer.remaining()) {
            payload = new byte[len];
            buffer.get(payload, 0, len);
            if (payload.length == 1) {
                // A one-byte body of 0 means success, so state is true only in that case.
                state = ByteUtils.toUnsigned(payload[0]) == 0;
            }
        }
    }

    /**
     * True for every Setting command, and for Exercise only when the sub-command maps to the
     * continuous SpO2 or heart-rate switch response.
     */
    public boolean isSettingResponse() {
        if (controlCmd == ATCavoControlCmd.Exercise) {
            ATCavoDataCmd dataCmd = ATCavoDataCmd.getCmd(subCmd);
            if (dataCmd == ATCavoDataCmd.RespContinuousSpo2 || dataCmd == ATCavoDataCmd.RespHeartRateSwitch) {
                return true;
            }
        } else if (controlCmd == ATCavoControlCmd.Setting) {
            return true;
        }
        return false;
    }
}
