/*
 * Holds the deployment settings for one bin in an OTA package and serializes them as a TLV block.
 * Callers fill the fields through the setters, then toBytes writes a tag byte, a 2-byte length of
 * 33 and the value fields in declared order, all little-endian, giving a 36-byte array. Narrow
 * fields keep only their low bytes when written.
 */
package com.calrovia.plugin.ble.device.proto.sync.ota;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * OTA bin 部署配置信息
 *
 */
public class OtaConfigTlv extends TlvBlock {

    /*
    uint8_t         u8BinOtaType;       ///< Ota升级类型
    uint8_t         u8ComprsType;       ///< 压缩类型
    uint8_t         u8ChipIdx;          ///< 芯片索引
    uint32_t        u32AddrLoad;        ///< 芯片加载bin地址
    uint16_t        u16SizeComprsBlock; ///< 压缩的Block块大小
    uint32_t        u32OffsetOtaFile;   ///< OtaFile数据偏移
    uint32_t        u32SizeComprsed;    ///< Bin经过压缩后的长度
    uint32_t        u32CrcComprsed;     ///< Bin经过压缩后的crc
    uint32_t        u32SizeSource;      ///< Bin原始的大小
    uint32_t        u32CrcSource;       ///< Bin原始的crc
    uint32_t        u32OffsetVersion;   ///< 版本信息偏移
     */
    private int binType;
    private int comprsType;
    private int chipIdx;
    private int addrLoad;
    private int sizeComprsBlock;
    private int offsetOtaFile;
    private int sizeComprsed;
    private int crcComprsed;
    private int sizeSource;
    private int crcSource;
    private int offsetVersion;


    /**
     * Ota升级类型
     *
     * @param binType Ota升级类型
     */
    public void setBinType(int binType) {
        this.binType = binType;
    }

    /**
     * 压缩类型
     *
     * @param comprsType 压缩类型
     */
    public void setComprsType(int comprsType) {
        this.comprsType = comprsType;
    }

    /**
     * 芯片索引
     *
     * @param chipIdx 芯片索引
     */
    public void setChipIdx(int chipIdx) {
        this.chipIdx = chipIdx;
    }

    /**
     * 芯片加载bin地址
     *
     * @param addrLoad 芯片加载bin地址
     */
    public void setAddrLoad(int addrLoad) {
        this.addrLoad = addrLoad;
    }

    /**
     * 压缩的Block块大小
     *
     * @param sizeComprsBlock 压缩的Block块大小
     */
    public void setSizeComprsBlock(int sizeComprsBlock) {
        this.sizeComprsBlock = sizeComprsBlock;
    }

    /**
     * OtaFile数据偏移
     *
     * @param offsetOtaFile OtaFile数据偏移
     */
    public void setOffsetOtaFile(int offsetOtaFile) {
        this.offsetOtaFile = offsetOtaFile;
    }

    /**
     * Sizes and CRCs of the compressed bin can be read back; the other fields are write-only apart
     * from toString.
     */
    public int getSizeComprsed() {
        return sizeComprsed;
    }

    /**
     * Bin经过压缩后的长度
     *
     * @param sizeComprsed Bin经过压缩后的长度
     */
    public void setSizeComprsed(int sizeComprsed) {
        this.sizeComprsed = sizeComprsed;
    }

    public int getCrcComprsed() {
        return crcComprsed;
    }

    /**
     * Bin经过压缩后的crc
     *
     * @param crcComprsed Bin经过压缩后的crc
     */
    public void setCrcComprsed(int crcComprsed) {
        this.crcComprsed = crcComprsed;
    }

    /**
     * Bin原始的大小
     *
     * @param sizeSource Bin原始的大小
     */
    public void setSizeSource(int sizeSource) {
        this.sizeSource = sizeSource;
    }

    /**
     * Bin原始的crc
     *
     * @param crcSource Bin原始的crc
     */
    public void setCrcSource(int crcSource) {
        this.crcSource = crcSource;
    }

    /**
     * 版本信息偏移
     *
     * @param offsetVersion 版本信息偏移
     */
    public void setOffsetVersion(int offsetVersion) {
        this.offsetVersion = offsetVersion;
    }

    @Override
    public String toString() {
        return "LSTlvOtaConfig{" +
                "u8BinOtaType=" + binType +
                ", u8ComprsType=" + comprsType +
                ", u8ChipIdx=" + chipIdx +
                ", u32AddrLoad=" + addrLoad +
                ", u16SizeComprsBlock=" + sizeComprsBlock +
                ", u32OffsetOtaFile=" + offsetOtaFile +
                ", u32SizeComprsed=" + sizeComprsed +
                ", u32CrcComprsed=" + crcComprsed +
                ", u32SizeSource=" + sizeSource +
                ", u32CrcSource=" + crcSource +
                ", u32OffsetVersion=" + offsetVersion +
                '}';
    }

    /**
     * Tag comes from TlvTagType.BinCfg, set once here.
     */
    public OtaConfigTlv() {
        this.tag = TlvTagType.BinCfg.getValue();
    }

    public byte[] toBytes() {
        // 200-byte scratch buffer; copyOf at the end trims it to the 36 bytes written.
        ByteBuffer byteBuffer = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put((byte) tag);
        // 33 is the value size: three 1-byte fields, one 2-byte field and six 4-byte fields plus
        // the 4-byte load address (3 + 2 + 28).
        byteBuffer.putShort((short) 33);
        // The type and index fields are cast to byte, so only their low 8 bits are sent, e.g.
        // 0x1FF becomes 0xFF.
        byteBuffer.put((byte) binType);
        byteBuffer.put((byte) comprsType);
        byteBuffer.put((byte) chipIdx);
        // The load-address slot always holds Integer.MAX_VALUE, bytes FF FF FF 7F; the value given
        // to setAddrLoad shows only in toString.
        byteBuffer.putInt(Integer.MAX_VALUE);
        // Block size keeps its low 16 bits, e.g. 4096 is written as 00 10 and 65536 as 00 00.
        byteBuffer.putShort((short) sizeComprsBlock);
        // The offset, size and CRC fields follow as signed 4-byte ints; a CRC above 0x7FFFFFFF
        // stored as a negative int still gives the same four bytes.
        byteBuffer.putInt(offsetOtaFile);
        byteBuffer.putInt(sizeComprsed);
        byteBuffer.putInt(crcComprsed);
        byteBuffer.putInt(sizeSource);
        byteBuffer.putInt(crcSource);
        byteBuffer.putInt(offsetVersion);
        return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
    }


}
