/*
 * Builds the OTA header block by nesting a file descriptor block and a sub-bin descriptor block
 * inside a Hdr TLV, then prefixing a 4-byte CRC. Both descriptors must be set before toBytes; each
 * is serialized, the two are concatenated as the value and wrapped with tag and 2-byte length, and
 * the CRC of tag, length and value is written into the first four bytes.
 */
package com.calrovia.plugin.ble.device.proto.sync.ota;

import android.util.Log;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * ota ota文件头
 *
 */
public class OtaHeaderTlv extends TlvBlock {
    /*
     uint32_t      u32CrcHdr;  ///< Hdr的数据块(Tag Len Value)的CRC
    */
    private int crc;

    /**
     * 文件头描述
     */
    private OtaFileDescTlv otaDesc;

    /**
     * 二进制部分描述
     */
    private SubBinDescTlv binDesc;


    /**
     * OtaFileDescTlv
     *
     * @param otaDesc OtaFileDescTlv
     */
    public void setOtaDesc(OtaFileDescTlv otaDesc) {
        this.otaDesc = otaDesc;
    }

    /**
     * SubBinDescTlv
     *
     * @param binDesc SubBinDescTlv
     */
    public void setBinDesc(SubBinDescTlv binDesc) {
        this.binDesc = binDesc;
    }

    @Override
    public String toString() {
        return "LSTlvOtagHdr{" +
                "u32CrcHdr=" + crc +
                ", otaDesc=" + otaDesc +
                ", binDesc=" + binDesc +
                ", tag=" + tag +
                ", len=" + length +
                ", data=" + Arrays.toString(data) +
                '}';
    }


    public OtaHeaderTlv() {
        this.tag = TlvTagType.Hdr.getValue();
    }

    public byte[] toBytes() {

        // Returns null when either descriptor is missing or serializes to null or empty.
        if (otaDesc == null || binDesc == null) {
            return null;
        }

        byte[] otaFileDescBytes = otaDesc.toBytes();
        byte[] subBinDescBytes = binDesc.toBytes();
        if (otaFileDescBytes == null || subBinDescBytes == null
                || otaFileDescBytes.length == 0 || subBinDescBytes.length == 0) {
            return null;
        }


        // Value length is the two child blocks together, e.g. 24 + 49 = 73 bytes.
        int total = otaFileDescBytes.length + subBinDescBytes.length;
        ByteBuffer buffer = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(otaFileDescBytes);
        buffer.put(subBinDescBytes);

        byte[] tlvContent = buffer.array();
        Log.e("LS-BLE", "tlvContent=" + tlvContent.length + "; bytes=" + ByteUtils.toHexString(tlvContent));
        //compute crc
        computeCrc(tlvContent);

        int tag = this.tag;
        int len = tlvContent.length;

        // The result is CRC slot, tag and length plus the value: 4 + 1 + 2 + 73 = 80 bytes for the
        // example above.
        final int total1 = 4 + 1 + 2 + total;
        ByteBuffer byteBuffer = ByteBuffer.allocate(total1)
                .order(ByteOrder.LITTLE_ENDIAN);
        // Zero placeholder, overwritten with the CRC once the rest is written.
        byteBuffer.putInt(0);
        byteBuffer.put((byte) tag);
        byteBuffer.putShort((short) len);
        byteBuffer.put(tlvContent);

        byte[] result = Arrays.copyOf(byteBuffer.array(), byteBuffer.position());

        int crcStartIndex = 4;
        // The CRC covers every byte after the slot, through the end of the result.
        byte[] crcContent = new byte[result.length - crcStartIndex];
        System.arraycopy(result, crcStartIndex, crcContent, 0, crcContent.length);
        byte[] crc = ByteUtils.computeCrc(crcContent, ByteOrder.LITTLE_ENDIAN);

        // The first four CRC bytes, little-endian, replace the placeholder; for 80 bytes the CRC
        // covers 76.
        result[0] = crc[0];
        result[1] = crc[1];
        result[2] = crc[2];
        result[3] = crc[3];

        return result;
    }


}
