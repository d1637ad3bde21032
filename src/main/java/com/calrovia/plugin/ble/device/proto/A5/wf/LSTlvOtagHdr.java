/*
 * Builds the OTA file header. It joins the file-description TLV and the sub-binary-description
 * TLV, wraps them in an outer TLV with this object's tag and a 2-byte length, and puts a 4-byte
 * CRC32 in front. Both child objects must be set before toBytes is called. A null or empty child
 * encoding makes the whole result null. The CRC is computed only after the rest of the record is
 * laid out, and is then written into the first four bytes.
 */
package com.calrovia.plugin.ble.device.proto.A5.wf;

import android.util.Log;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

// OTA文件头，由文件描述和子程序描述组成
public class LSTlvOtagHdr extends LSTlvItem
{
    private int u32CrcHdr;
    private LSTlvOtaFileDesc otaDesc;
    private LSTlvOtagSubBinDesc binDesc;

    public int getU32CrcHdr() {
        return u32CrcHdr;
    }

    public void setU32CrcHdr(int u32CrcHdr) {
        this.u32CrcHdr = u32CrcHdr;
    }

    public LSTlvOtaFileDesc getOtaDesc() {
        return otaDesc;
    }

    public void setOtaDesc(LSTlvOtaFileDesc otaDesc) {
        this.otaDesc = otaDesc;
    }

    public LSTlvOtagSubBinDesc getBinDesc() {
        return binDesc;
    }

    public void setBinDesc(LSTlvOtagSubBinDesc binDesc) {
        this.binDesc = binDesc;
    }

    @Override
    public String toString() {
        return "LSTlvOtagHdr{" +
                "u32CrcHdr=" + u32CrcHdr +
                ", otaDesc=" + otaDesc +
                ", binDesc=" + binDesc +
                ", tag=" + tag +
                ", len=" + len +
                ", data=" + Arrays.toString(data) +
                '}';
    }

    public LSTlvOtagHdr()
    {
        this.tag = LSOtaTlvTag.Hdr.getTag();
    }

    @Override
    public byte[] toBytes()
    {
        if (otaDesc == null || binDesc == null) return null;

        // Each child encodes itself fully, including its own tag and length bytes.
        byte[] otaDescData = otaDesc.toBytes();
        byte[] binDescData = binDesc.toBytes();
        if (otaDescData == null || binDescData == null) return null;
        if (otaDescData.length == 0 || binDescData.length == 0) return null;

        // 4. CRC
        // 1. tag
        // 2. TLV长度
        // N. TLV的数据部分（SourceData，包括{[TLV的TLV类型，TLV长度。。。。。]；[TLV的TLV类型，TLV长度。。。。。]。。。。。。}）
        int len = otaDescData.length + binDescData.length;
        // The buffer is exactly the sum of both child lengths, so array() needs no trimming. The
        // file description always comes before the sub-binary description.
        ByteBuffer totalBufOrin = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        totalBufOrin.put(otaDescData);
        totalBufOrin.put(binDescData);
        byte[] totalData = totalBufOrin.array();

        // 日志打印，分析校验和
        Log.e("LS-BLE","tlvContent="+totalData.length+"; bytes="+ByteUtils.bytesToHexString(totalData));
        checkCrc32(totalData);

        int totalTag = this.tag;
        len = totalData.length;
        ByteBuffer totalBufDes = ByteBuffer.allocate(4+1+2+len).order(ByteOrder.LITTLE_ENDIAN);
        // Zero placeholder for the CRC, overwritten below once the bytes it covers are in place.
        totalBufDes.putInt(0);
        totalBufDes.put((byte) totalTag);
        // Only the low 16 bits of the content length are written, in little-endian order.
        totalBufDes.putShort((short) len);
        totalBufDes.put(totalData);

        byte[] totalBufDesData = Arrays.copyOf(totalBufDes.array(), totalBufDes.position());
        // CRC取CRC字段之后固定99个字节计算，结果写回前4个字节
        byte[] crcData = new byte[99];
        // Needs at least 103 bytes in total, that is at least 96 content bytes, or arraycopy
        // throws ArrayIndexOutOfBoundsException. For example, 96 content bytes give 4+1+2+96 = 103
        // bytes, which exactly fills crcData. Any bytes past offset 102 are left out of the CRC.
        System.arraycopy(totalBufDesData,4, crcData,0,crcData.length);
        byte[] crcRet = ByteUtils.crc32BytesWithOrder(crcData, ByteOrder.LITTLE_ENDIAN);

        // The four CRC bytes are copied in the order crc32BytesWithOrder returned them for the
        // requested little-endian order.
        totalBufDesData[0] = crcRet[0];
        totalBufDesData[1] = crcRet[1];
        totalBufDesData[2] = crcRet[2];
        totalBufDesData[3] = crcRet[3];

        return totalBufDesData;
    }

}
