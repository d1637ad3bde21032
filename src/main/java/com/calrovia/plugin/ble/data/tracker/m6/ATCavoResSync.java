/*
 * Builds the resource sync request with the fixed command 63 and a one-byte body naming the
 * resource type.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

import java.nio.ByteBuffer;

public class ATCavoResSync extends  ATCavoData{
    /**
     * 同步资源类型。
     */
    private ATCavoRes resType;

    public ATCavoRes getResType() {
        return resType;
    }

    public void setResType(ATCavoRes resType) {
        this.resType = resType;
    }

    @Override
    public String toString() {
        return "ATCavoResSync{,resType=" + resType + '}';
    }
    public ATCavoResSync(ATCavoRes type) {
        this.resType = type;
        cmd = 63;
    }
    @Override
    public byte[] toBytes() {
        // Without a type no frame is built. Otherwise the frame is four bytes: 63, 0x00 0x01 and
        // the type code, for example 0x04 for WatchFace.
        if (resType == null)
            return null;
        ByteBuffer buf = ByteBuffer.allocate(1 + 2 + 1);
        buf.put((byte) cmd);
        buf.putShort((short) 1);
        buf.put((byte) resType.getValue());
        return buf.array();
    }
}
