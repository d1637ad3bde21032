package com.calrovia.plugin.ble.device.proto.sync.ota;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * TLV数据块基类 格式如下：
 * <p>
 * =============================================================
 * |  Tag |  Length | Value |
 * =============================================================
 * |  1 byte  |   2 bytes |   n bytes |
 * ============================================================
 * 其中 length = sizeof(value)
 * <p>
 *
 * @see TlvTagType
 */
public abstract class TlvBlock {
    protected int tag;


    protected int length;

    protected byte[] data;

    /**
     * 编码固定字符串,定长，不足的补充0
     *
     * @param str   字符串
     * @param total 字符串总共长度
     */
    protected byte[] encodeFixedString(String str, int total) {
        byte[] buf = ByteUtils.toBytes(str);
        // Returns null when the string encodes to nothing, so callers must check before writing
        // the result.
        if (buf == null || buf.length == 0) {
            return null;
        }

        // The newly allocated buffer is zero-filled, so short input is padded with zeros and long
        // input is cut to total. For example, 2 encoded bytes with total 5 give those 2 bytes
        // followed by 3 zeros.
        ByteBuffer byteBuffer = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        if (buf.length > total) {
            byteBuffer.put(buf, 0, total);
        } else {
            byteBuffer.put(buf, 0, buf.length);
        }
        return byteBuffer.array();
    }


    /**
     * @param tlvData 要计算的数据块
     * @return 返回校验码
     */
    protected byte[] computeCrc(byte[] tlvData) {
        //计算crc
        byte[] tmp = ByteUtils.computeCrc(tlvData, ByteOrder.LITTLE_ENDIAN);
        return tmp;
    }

}
