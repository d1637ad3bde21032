/*
 * Encodes the OTA file description as a fixed 24-byte little-endian TLV: tag, a length of 21, a
 * sub-binary count, the model and hardware-version strings fitted into 5 and 3 bytes, then the
 * package offset, length and checksum. Setters fill the fields and the constructor sets the tag.
 * toBytes returns null when either string cannot be formatted.
 */
package com.calrovia.plugin.ble.device.proto.A5.wf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class LSTlvOtaFileDesc extends LSTlvItem
{
    public int getU8CntSubBin() {
        return u8CntSubBin;
    }

    public void setU8CntSubBin(int u8CntSubBin) {
        this.u8CntSubBin = u8CntSubBin;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getHardVer() {
        return hardVer;
    }

    public void setHardVer(String hardVer) {
        this.hardVer = hardVer;
    }

    public int getU32OffsetBinData() {
        return u32OffsetBinData;
    }

    public void setU32OffsetBinData(int u32OffsetBinData) {
        this.u32OffsetBinData = u32OffsetBinData;
    }

    public int getU32LenBinData() {
        return u32LenBinData;
    }

    public void setU32LenBinData(int u32LenBinData) {
        this.u32LenBinData = u32LenBinData;
    }

    public int getU32CrcBinData() {
        return u32CrcBinData;
    }

    public void setU32CrcBinData(int u32CrcBinData) {
        this.u32CrcBinData = u32CrcBinData;
    }

    private int  u8CntSubBin;// 1 byte
    private String model; // 5 byte
    private String hardVer; // 3 byte
    private int  u32OffsetBinData;// 4 byte
    private int  u32LenBinData;// 4 byte
    private int  u32CrcBinData;// 4 byte


    @Override
    public String toString() {
        return "LSTlvOtaFileDesc{" +
                "u8CntSubBin=" + u8CntSubBin +
                ", model='" + model + '\'' +
                ", hardVer='" + hardVer + '\'' +
                ", u32OffsetBinData=" + u32OffsetBinData +
                ", u32LenBinData=" + u32LenBinData +
                ", u32CrcBinData=" + u32CrcBinData +
                '}';
    }

    public LSTlvOtaFileDesc()
    {
        this.tag = LSOtaTlvTag.FileDesc.getTag();
    }

    @Override
    public byte[] toBytes()
    {
        // stringFormat truncates or zero-pads, so a 7-byte model keeps its first 5 bytes and a
        // 1-byte hardVer gains 2 zero bytes. A null or empty string yields null.
        byte[] modelData = stringFormat(model, 5);
        byte[] hardVerData = stringFormat(hardVer, 3);
        // A missing string makes the whole record null, and LSTlvOtagHdr treats a null child
        // encoding as failure.
        if (modelData == null || hardVerData == null) return null;

        // 1. TLV的类型
        // 2. TLV的数据长度
        // 1. 子程序的个数
        // 5. 模型号
        // 3. 硬件版本号
        // 4. 升级包偏移位置（相对文件头开始）
        // 4. 升级包长度
        // 4. 校验和
        ByteBuffer buffer = ByteBuffer.allocate(1+2+1+5+3+4+4+4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) tag);
        // 21 is the payload after tag and length: 1+5+3+4+4+4. The buffer is therefore exactly
        // 3+21 = 24 bytes.
        buffer.putShort((short) 21);
        buffer.put((byte) 1);// 固定为一个子程序
        buffer.put(modelData);
        buffer.put(hardVerData);
        buffer.putInt(u32OffsetBinData);
        buffer.putInt(u32LenBinData);
        buffer.putInt(u32CrcBinData);

        // The position equals the capacity here, so the copy holds all 24 bytes.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}
