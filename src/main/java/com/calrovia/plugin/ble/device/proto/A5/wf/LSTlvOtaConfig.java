/*
 * Holds the settings for one OTA binary and encodes them as a 36-byte little-endian TLV record: a
 * 1-byte tag, a 2-byte length of 33 and a 33-byte payload. Setters fill int fields whose trailing
 * comments give the width each is written with. The constructor fixes the tag, and toBytes narrows
 * each field to its width and writes the fields in a set order. The load address is not taken from
 * its field but written as a constant.
 */
package com.calrovia.plugin.ble.device.proto.A5.wf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class LSTlvOtaConfig extends LSTlvItem
{
    private int  u8BinOtaType;// 1 byte

    public int getU8BinOtaType() {
        return u8BinOtaType;
    }

    public void setU8BinOtaType(int u8BinOtaType) {
        this.u8BinOtaType = u8BinOtaType;
    }

    public int getU8ComprsType() {
        return u8ComprsType;
    }

    public void setU8ComprsType(int u8ComprsType) {
        this.u8ComprsType = u8ComprsType;
    }

    public int getU8ChipIdx() {
        return u8ChipIdx;
    }

    public void setU8ChipIdx(int u8ChipIdx) {
        this.u8ChipIdx = u8ChipIdx;
    }

    public int getU32AddrLoad() {
        return u32AddrLoad;
    }

    public void setU32AddrLoad(int u32AddrLoad) {
        this.u32AddrLoad = u32AddrLoad;
    }

    public int getU16SizeComprsBlock() {
        return u16SizeComprsBlock;
    }

    public void setU16SizeComprsBlock(int u16SizeComprsBlock) {
        this.u16SizeComprsBlock = u16SizeComprsBlock;
    }

    public int getU32OffsetOtaFile() {
        return u32OffsetOtaFile;
    }

    public void setU32OffsetOtaFile(int u32OffsetOtaFile) {
        this.u32OffsetOtaFile = u32OffsetOtaFile;
    }

    public int getU32SizeComprsed() {
        return u32SizeComprsed;
    }

    public void setU32SizeComprsed(int u32SizeComprsed) {
        this.u32SizeComprsed = u32SizeComprsed;
    }

    public int getU32CrcComprsed() {
        return u32CrcComprsed;
    }

    public void setU32CrcComprsed(int u32CrcComprsed) {
        this.u32CrcComprsed = u32CrcComprsed;
    }

    public int getU32SizeSource() {
        return u32SizeSource;
    }

    public void setU32SizeSource(int u32SizeSource) {
        this.u32SizeSource = u32SizeSource;
    }

    public int getU32CrcSource() {
        return u32CrcSource;
    }

    public void setU32CrcSource(int u32CrcSource) {
        this.u32CrcSource = u32CrcSource;
    }

    public int getU32OffsetVersion() {
        return u32OffsetVersion;
    }

    public void setU32OffsetVersion(int u32OffsetVersion) {
        this.u32OffsetVersion = u32OffsetVersion;
    }

    /**
     * All fields are ints whatever their wire width; toBytes keeps only the low bytes, so 300
     * stored in a 1-byte field is sent as 44.
     */
    private int  u8ComprsType;// 1 byte
    private int  u8ChipIdx;// 1 byte

    private int  u32AddrLoad;// 4 byte
    private int  u16SizeComprsBlock;// 2 byte
    private int  u32OffsetOtaFile;// 4 byte

    private int  u32SizeComprsed;// 4 byte
    private int  u32CrcComprsed;// 4 byte

    private int  u32SizeSource;// 4 byte
    private int  u32CrcSource;// 4 byte

    private int  u32OffsetVersion;// 4 byte

    @Override
    public String toString() {
        return "LSTlvOtaConfig{" +
                "u8BinOtaType=" + u8BinOtaType +
                ", u8ComprsType=" + u8ComprsType +
                ", u8ChipIdx=" + u8ChipIdx +
                ", u32AddrLoad=" + u32AddrLoad +
                ", u16SizeComprsBlock=" + u16SizeComprsBlock +
                ", u32OffsetOtaFile=" + u32OffsetOtaFile +
                ", u32SizeComprsed=" + u32SizeComprsed +
                ", u32CrcComprsed=" + u32CrcComprsed +
                ", u32SizeSource=" + u32SizeSource +
                ", u32CrcSource=" + u32CrcSource +
                ", u32OffsetVersion=" + u32OffsetVersion +
                '}';
    }

    public LSTlvOtaConfig()
    {
        // The tag comes from LSOtaTlvTag.BinCfg and is later cast to a byte, so only its low 8
        // bits reach the output.
        this.tag = LSOtaTlvTag.BinCfg.getTag();
    }

    /**
     * Writes the tag, the length and the payload fields in the order listed below into an
     * oversized 200-byte buffer.
     */
    @Override
    public byte[] toBytes()
    {
        // 1. tlv type
        // 2. tlv len
        // 1. 升级类型
        // 1. 压缩类型
        // 1. 芯片Idx
        // 4. 目的地址（固定写入Integer.MAX_VALUE）
        // 2. 分块大小
        // 4. 偏移位置
        // 4. 压缩后的长度；主MCU需要将接收到的数据写到以此参数规划的空间中，如果写入的数据量超过这个值，会产生数据覆盖
        // 4. 压缩后的校验和
        // 4. 压缩前的长度
        // 4. 压缩前的校验和
        // 4. 版本偏移位置
        ByteBuffer buffer = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) tag);
        // 33 is the payload size after tag and length: 1+1+1+4+2+4+4+4+4+4+4. Little-endian order
        // puts it on the wire as 0x21 0x00.
        buffer.putShort((short) 33);
        buffer.put((byte) u8BinOtaType);
        buffer.put((byte) u8ComprsType);
        buffer.put((byte) u8ChipIdx);
        buffer.putInt(Integer.MAX_VALUE);
        // The short cast keeps only the low 16 bits, so 0x12345 is sent as the bytes 0x45 0x23.
        buffer.putShort((short) u16SizeComprsBlock);
        buffer.putInt(u32OffsetOtaFile);
        buffer.putInt(u32SizeComprsed);
        buffer.putInt(u32CrcComprsed);
        buffer.putInt(u32SizeSource);
        buffer.putInt(u32CrcSource);
        buffer.putInt(u32OffsetVersion);

        // Copies only the 36 written bytes, dropping the unused tail of the 200-byte buffer.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}
