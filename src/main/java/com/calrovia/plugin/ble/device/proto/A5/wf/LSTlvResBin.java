/*
 * Builds the byte block for a resource bin that goes into an OTA package. The constructor stores
 * the data and file name, then calls toBytes at once, so resBin holds the finished block and
 * resHeader its descriptor; both stay null when the data is null or empty. toBytes writes a small
 * prefix (data offset, data length, and the name passed through stringFormat with width 24), a
 * descriptor of chip and data fields, and a CRC of that descriptor, all little-endian. It also
 * records each value it writes in the matching field.
 */
package com.calrovia.plugin.ble.device.proto.A5.wf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * TLV结构的资源文件
 *
 */
public class LSTlvResBin extends LSTlvItem {

    /*
      uint8_t         aFileName[24];
      uint8_t         u8ChipIdx;          ///< 芯片索引
      uint8_t         u8ChipId;           ///< 芯片类型
      uint32_t        u32AddrLoad;        ///< 芯片加载bin地址
      uint32_t        u32OffsetResData;   ///< ResData的地址偏移
      uint32_t        u32LenResData;      ///< ResData的长度
      uint32_t        u32CrcResData;      ///< ResData的CRC
      uint32_t        u32CntResItem;      ///< TblResItem的个数
      uint32_t        u32SizeResItemDesc; ///< 单项资源文件描述的大小
     */
    private int chipIdx;
    private int chipId;
    private int addrLoad;
    private int offsetResData;
    private int lenResData;
    private int crcResData;
    private int cntResItem;
    private int sizeResItemDesc;
    /**
     * Complete block from toBytes: descriptor CRC, descriptor, prefix, data, then the descriptor
     * again.
     */
    private byte[] resBin;
    private byte[] resHeader;

    private byte[] binData;
    private String fileName;


    /**
     * 芯片索引
     *
     * @return 芯片索引
     */
    public int getU8ChipIdx() {
        return chipIdx;
    }


    /**
     * 芯片加载bin地址
     *
     * @return 芯片加载bin地址
     */
    public int getU32AddrLoad() {
        return addrLoad;
    }


    public byte[] getResBin() {
        return resBin;
    }

    public void setResBin(byte[] resBin) {
        this.resBin = resBin;
    }

    public byte[] getResHeader() {
        return resHeader;
    }


    @Override
    public String toString() {
        return "LSTlvResBin{" +
                ", fileName='" + fileName + '\'' +
                ", u8ChipIdx=" + chipIdx +
                ", u8ChipId=" + chipId +
                ", u32AddrLoad=" + addrLoad +
                ", u32OffsetResData=" + offsetResData +
                ", u32LenResData=" + lenResData +
                ", u32CrcResData=" + crcResData +
                ", u32CntResItem=" + cntResItem +
                ", u32SizeResItemDesc=" + sizeResItemDesc +
                ", resBin=" + Arrays.toString(resBin) +
                ", resHeader=" + Arrays.toString(resHeader) +
                '}';
    }

    /**
     * Fields are assigned before toBytes runs because it reads tag, binData and fileName.
     */
    public LSTlvResBin(byte[] binData, String fileName) {
        this.tag = LSOtaTlvTag.ResBinVer.getTag();
        this.binData = binData;
        this.fileName = fileName;
        this.resBin = toBytes();
    }


    public byte[] toBytes() {
        if (this.binData == null || this.binData.length == 0) {
            return null;
        }

        // The same fixed offset goes into both the prefix and the descriptor's data-offset slot.
        final int offsetData = 69;//固定
        int binDataLen = this.binData.length;
        byte[] fileNameBytes = stringFormat(fileName, 24);

        // Oversized scratch buffer; only the bytes up to its position are kept.
        ByteBuffer allocate = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        allocate.putInt(offsetData);
        allocate.putInt(binDataLen);
        allocate.put(fileNameBytes);
        byte[] preBytes = Arrays.copyOf(allocate.array(), allocate.position());

        byte[] binDataCrc = checkCrc32(this.binData);
        ByteBuffer buffer = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) this.tag);
        // The length field is written as the constant 30.
        this.len = 30;
        buffer.putShort((short) this.len);
        buffer.put("V001".getBytes());
        // Chip index and chip id are the character codes of '1' and '0', that is 49 and 48.
        this.chipIdx = '1';
        buffer.put((byte) this.chipIdx);
        this.chipId = '0';
        buffer.put((byte) this.chipId);
        this.addrLoad = Integer.MAX_VALUE;
        buffer.putInt(this.addrLoad);
        this.offsetResData = offsetData;
        buffer.putInt(this.offsetResData);
        this.lenResData = this.binData.length;
        buffer.putInt(this.lenResData);

        //数据部分crc
        buffer.put(binDataCrc);

        //资源文件的个数
        this.cntResItem = 1;
        buffer.putInt(this.cntResItem);

        // Item descriptor size is the name field plus 8, e.g. 32 for a 24-byte name field.
        this.sizeResItemDesc = fileNameBytes.length + 8;
        buffer.putInt(sizeResItemDesc);

        byte[] desc = Arrays.copyOf(buffer.array(), buffer.position());//资源文件描述

        // The CRC is taken over the descriptor only, not over the prefix or the data.
        byte[] descCrc = checkCrc32(desc);
        resHeader = desc;
        // The leading 4 is the room for descCrc; the descriptor is counted twice because it is
        // appended again after the data.
        int blockLen = 4 + desc.length + preBytes.length + this.binData.length + desc.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(blockLen).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(descCrc);
        byteBuffer.put(desc);
        byteBuffer.put(preBytes);
        byteBuffer.put(this.binData);
        byteBuffer.put(desc);

        return byteBuffer.array();
    }


}
