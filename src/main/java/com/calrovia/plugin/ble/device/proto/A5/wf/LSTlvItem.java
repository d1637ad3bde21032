/*
 * Base for the OTA TLV records: each subclass fixes its tag in its constructor and encodes itself
 * through toBytes, using these helpers for fixed-width strings and CRC32.
 */
package com.calrovia.plugin.ble.device.proto.A5.wf;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class LSTlvItem
{
    protected int tag;
    protected int len;
    protected byte[] data;

    public abstract byte[] toBytes();

    /**
     * Returns null when the conversion is null or empty; otherwise always exactly desLen bytes,
     * truncated or zero-padded, so a 2-byte conversion with desLen 5 gives those 2 bytes then 3
     * zero bytes.
     */
    protected byte[] stringFormat(String oriStr, int desLen) {
        byte[] oriData = ByteUtils.stringToBytes(oriStr);
        if (oriData == null || oriData.length <= 0) {
            return null;
        }
        ByteBuffer bufferDes = ByteBuffer.allocate(desLen).order(ByteOrder.LITTLE_ENDIAN);
        if (oriData.length > desLen) {
            bufferDes.put(oriData, 0, desLen);
        } else {
            bufferDes.put(oriData, 0, oriData.length);
        }
        return bufferDes.array();
    }

    protected byte[] checkCrc32(byte[] data)
    {
        return ByteUtils.crc32BytesWithOrder(data, ByteOrder.LITTLE_ENDIAN);
    }
}
