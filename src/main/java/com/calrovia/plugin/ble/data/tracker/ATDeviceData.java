/*
 * Base of the tracker frame parsers: the constructor stores the raw bytes and calls the subclass's
 * parse at once, so each subclass fills its fields during construction. Because parse runs before
 * subclass field initializers and constructor bodies, a subclass field that has an initializer or
 * is set in its constructor is written after parse and replaces the parsed value.
 */
package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.data.IPacketDecoder;
import com.calrovia.plugin.ble.data.tracker.setting.ATDataQueryCmd;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Base of the tracker packets: keeps the raw frame and parses it at construction.
 */
public abstract class ATDeviceData extends IDeviceData implements IPacketDecoder {

    protected String deviceModel;
    protected ATDataQueryCmd queryCmd;

    public ATDeviceData(byte[] data) {
        this.srcData = data;
        parse(data);
    }

    @Override
    public abstract void parse(byte[] data);

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public ATDataQueryCmd getQueryCmd() {
        return queryCmd;
    }

    public void setQueryCmd(ATDataQueryCmd queryCmd) {
        this.queryCmd = queryCmd;
    }

    /**
     * Returns the first four bytes as a signed int, so bytes 80 00 00 00 give -2147483648; an
     * array shorter than four bytes throws IndexOutOfBoundsException.
     */
    protected int byte2Uint32(byte[] data, ByteOrder order) {
        return ByteBuffer.wrap(data, 0, 4).order(order).getInt();
    }

    /**
     * Masks the result to 0..65535, so big-endian FF FE gives 65534 and little-endian 12 34 gives
     * 13330.
     */
    protected int byte2Uint16(byte[] data, ByteOrder order) {
        return ByteBuffer.wrap(data, 0, 2).order(order).getShort() & 0xFFFF;
    }

    protected String floatArrayToString(List<Float> values) {
        return values == null ? "null" : values.toString();
    }

    protected String intArrayToString(List<Integer> values) {
        return values == null ? "null" : values.toString();
    }
}
