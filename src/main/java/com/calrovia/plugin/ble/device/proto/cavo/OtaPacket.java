/*
 * Encodes and decodes the framed packets exchanged during an OTA transfer: an 8-byte big-endian
 * header (magic, flag, 16-bit length, 16-bit CRC, 16-bit sequence number) followed by the payload.
 * The no-argument constructor numbers outgoing packets from a class-wide counter that resetSeqNum
 * sets back to 0. The byte-array constructor parses a received frame and splits the flag into ack,
 * error and version bits. toBytes and toAckBytes write the same header layout.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.ChecksumUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OtaPacket {

    /**
     * Shared by all instances and bumped only by the no-argument constructor, so the first packet
     * after resetSeqNum gets seqNum 1.
     */
    private static int packetCounter = 0;

    private byte[] rawBytes;
    // magic
    private int magic = 0xab;
    // flag
    private int flag;
    // ack
    private boolean ack;
    // err
    private boolean error;
    // ver
    private int version;
    // len
    private int length;
    // crc
    private int crc;
    // rolling sequence number
    private int seqNum;
    // data body
    private byte[] payload;

    private CavoPayload parsedPayload;


    public CavoPayload getParsedPayload() {
        return parsedPayload;
    }

    public int getSeqNum() {
        return seqNum;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return "M6Packet{" +
                ", magic=" + magic +
                ", flag=" + flag +
                ", len=" + length +
                ", crc=" + crc +
                ", seqNum=" + seqNum +
                ", ack=" + ack +
                ", error=" + error +
                ", version=" + version +
                ", payload=" + ByteUtils.toHexString(this.payload) +
                '}';
    }

    public boolean isAck() {
        return ack;
    }

    public OtaPacket() {
        packetCounter++;
        // Written as a 16-bit value by toBytes, so counter 65536 goes out as 0.
        seqNum = packetCounter;
    }
    public static void resetSeqNum(){
        packetCounter=0;
    }

    public byte[] toBytes(){
        length = 0;
        if(payload != null && payload.length > 0){
            length = payload.length;
        }
        // The 8 header bytes are magic, flag, length, CRC and seqNum, so a 3-byte payload gives an
        // 11-byte frame.
        ByteBuffer buffer = ByteBuffer.allocate(8 + length).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte)magic);
        buffer.put((byte)flag);
        buffer.putShort((short)(length));
        // The CRC is computed over the payload only, and just its low 16 bits are written.
        crc = ChecksumUtil.calculateCrc(payload);
        buffer.putShort((short)crc);
        buffer.putShort((short)seqNum);
        if(length > 0){
            buffer.put(payload);
        }
        return buffer.array();
    }

    public OtaPacket(byte[] data) {
        this.rawBytes = data;
        parse();
    }

    private void parse() {
        // Frames shorter than the header are left unparsed: magic keeps its initial 0xab, the
        // other fields stay at zero or false, and parsedPayload stays null.
        if(rawBytes == null || rawBytes.length < 8){
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(rawBytes).order(ByteOrder.BIG_ENDIAN);
        magic = ByteUtils.unsignedByte(buffer.get());
        flag = ByteUtils.unsignedByte(buffer.get());
        // Bit 4 is ack, bit 5 is error and the low nibble is version, so flag 0x31 gives ack true,
        // error true, version 1.
        ack = ((flag & 0x10) >> 4) == 1;
        error = ((flag & 0x20) >> 5) == 1;
        version = ByteUtils.unsignedByte((byte)(flag & 0x0f));

        length = ByteUtils.toUnsignedShort(buffer.getShort());
        crc = ByteUtils.toUnsignedShort(buffer.getShort());
        seqNum = ByteUtils.toUnsignedShort(buffer.getShort());

        // Clamped so a truncated frame doesn't overflow: a declared length of 100 with 10 bytes
        // after the header yields a 10-byte payload.
        int payloadLength = Math.min(length, buffer.remaining());
        payload = new byte[payloadLength];

        buffer.get(payload, 0, payloadLength);

        parsedPayload = new CavoPayload(payload);
    }

    public byte[] toAckBytes(){
        // Overwrites this packet's flag with just the ack bit (version 0); the ack echoes seqNum
        // with zero length and zero CRC.
        flag = 0x10;
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte)magic);
        buffer.put((byte)flag);
        buffer.putShort((short)(0));
        buffer.putShort((short)0);
        buffer.putShort((short)seqNum);

        return buffer.array();
    }
}
