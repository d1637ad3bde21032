/*
 * Describes an OTA file (model, hardware version and where its bin data sits) and serializes it as
 * a 24-byte TLV block. Setters fill the fields; toBytes pads model and hardware version to fixed
 * widths and writes everything little-endian.
 */
package com.calrovia.plugin.ble.device.proto.sync.ota;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * ota 文件描述
 *
 */
public class OtaFileDescTlv extends TlvBlock {

    /*
    uint8_t         u8CntSubBin;    ///< 子文件的个数
    uint8_t         aByModel[5];    ///< 型号
    uint8_t         aByHardVer[3];  ///< 硬件版本
    uint32_t        u32OffsetBinData;   ///< BinData偏移
    uint32_t        u32LenBinData;      ///< BinData长度
    uint32_t        u32CrcBinData;      ///< 子文件数据的crc(BinDesc+BinData)
     */
    private int subBinCount;
    private String model;
    private String hardVer;
    private int offsetBinData;
    private int lenBinData;
    private int crcBinData;


    /**
     * 型号
     *
     * @param model 型号
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * 硬件版本
     *
     * @param hardVer 硬件版本
     */
    public void setHardVer(String hardVer) {
        this.hardVer = hardVer;
    }

    /**
     * BinData偏移
     *
     * @param offsetBinData BinData偏移位置
     */
    public void setOffsetBinData(int offsetBinData) {
        this.offsetBinData = offsetBinData;
    }

    /**
     * BinData长度
     *
     * @param lenBinData BinData长度
     */
    public void setLenBinData(int lenBinData) {
        this.lenBinData = lenBinData;
    }

    /**
     * 子文件数据的crc(BinDesc+BinData)
     *
     * @param crcBinData 子文件数据的crc
     */
    public void setCrcBinData(int crcBinData) {
        this.crcBinData = crcBinData;
    }

    @Override
    public String toString() {
        return "LSTlvOtaFileDesc{" +
                "u8CntSubBin=" + subBinCount +
                ", model='" + model + '\'' +
                ", hardVer='" + hardVer + '\'' +
                ", u32OffsetBinData=" + offsetBinData +
                ", u32LenBinData=" + lenBinData +
                ", u32CrcBinData=" + crcBinData +
                '}';
    }

    public OtaFileDescTlv(){
        this.tag = TlvTagType.FileDesc.getValue();
    }

    public byte[] toBytes() {

        // encodeFixedString zero-pads shorter text and cuts longer text, so a 2-byte model gets
        // three zero bytes and a 7-byte one keeps its first 5.
        byte[] modelBytes = encodeFixedString(model, 5);
        byte[] hardVerBytes = encodeFixedString(hardVer, 3);

        // A missing or empty model or hardware version makes encodeFixedString return null, and
        // then no block is produced.
        if (modelBytes == null || hardVerBytes == null) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put((byte) tag);
        // 21 is the value size: 1 count byte, 5 model bytes, 3 version bytes and three 4-byte
        // ints.
        byteBuffer.putShort((short) 21);

        // The sub-bin count is written as 1; the subBinCount field is not read here.
        byteBuffer.put((byte) 1);
        byteBuffer.put(modelBytes);
        byteBuffer.put(hardVerBytes);
        byteBuffer.putInt(offsetBinData);
        byteBuffer.putInt(lenBinData);
        byteBuffer.putInt(crcBinData);

        // copyOf trims the 100-byte buffer to the 24 bytes written.
        return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
    }


}
