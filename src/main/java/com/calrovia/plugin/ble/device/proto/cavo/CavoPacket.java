/*
 * Encodes and decodes device frames: an 8-byte big-endian header (magic, flag, payload length,
 * CRC-16 of the payload, sequence number) followed by the payload. The no-argument constructor
 * gives each outgoing packet the next value of a class-wide counter. The byte-array constructor
 * parses a received frame and wraps its payload in a CavoPayload without touching the counter.
 * formatAck builds a header-only reply that echoes the parsed sequence number.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.CRCUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CavoPacket {
    private byte[] srcData;
    private int magic = 0xAB;
    private int flag;
    private int len;
    private int crc;
    /**
     * Shared by every instance and never reset. Only the low 16 bits reach the frame, so a count
     * of 65537 is sent as 0x0001.
     */
    private static int seq = 0;
    private int seqNum;
    private byte[] payloadBytes;
    private boolean ack;
    private boolean error;
    private int version;
    private CavoPayload payload;

    public CavoPayload getPayload() {
        return payload;
    }

    public void setPayload(CavoPayload payload) {
        this.payload = payload;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public byte[] getSrcData() {
        return srcData;
    }

    public void setSrcData(byte[] srcData) {
        this.srcData = srcData;
    }

    public int getMagic() {
        return magic;
    }

    public void setMagic(int magic) {
        this.magic = magic;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public int getCrc() {
        return crc;
    }

    public void setCrc(int crc) {
        this.crc = crc;
    }

    public int getSeqNum() {
        return seqNum;
    }

    public void setSeqNum(int seqNum) {
        this.seqNum = seqNum;
    }

    public byte[] getPayloadBytes() {
        return payloadBytes;
    }

    public void setPayloadBytes(byte[] payloadBytes) {
        this.payloadBytes = payloadBytes;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "M6Packet{" +
                ", magic=" + magic +
                ", flag=" + flag +
                ", len=" + len +
                ", crc=" + crc +
                ", seqNum=" + seqNum +
                ", ack=" + ack +
                ", error=" + error +
                ", version=" + version +
                ", payload=" + ByteUtils.byte2hex(payloadBytes) +
                '}';
    }

    public boolean isAck() {
        return ack;
    }

    public void setAck(boolean ack) {
        this.ack = ack;
    }

    /**
     * Pre-increments the counter, so the first packet built gets sequence number 1.
     */
    public CavoPacket() {
        super();
        seq++;
        seqNum = seq;
    }

    /**
     * Recomputes len from the payload (0 when null or empty) before writing, so a value set
     * through setLen is not what gets encoded. Frame size is 8 plus len; for example, a 5-byte
     * payload gives a 13-byte frame. crc is also refreshed as a side effect.
     */
    public byte[] toBytes() {
        len = 0;
        if (payloadBytes != null && payloadBytes.length > 0) {
            len = payloadBytes.length;
        }
        int size = len + 8;
        ByteBuffer byteBuf = ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN);
        byteBuf.put((byte) magic);
        byteBuf.put((byte) flag);
        byteBuf.putShort((short) len);
        crc = CRCUtils.calcCrc16(payloadBytes);
        byteBuf.putShort((short) crc);
        // The sequence number is cast to a short before putShort. It fills the 2-byte field, so
        // 200 is written as 0x00C8.
        byteBuf.putShort((short) seqNum);
        if (len > 0) byteBuf.put(payloadBytes);
        return byteBuf.array();
    }

    public CavoPacket(byte[] dataBuf) {
        super();
        this.srcData = dataBuf;
        this.decoding();
    }

    /**
     * A frame shorter than 8 bytes is not parsed: fields keep their defaults (magic 0xAB) and the
     * payload stays null. In the flag, 0x10 is ack, 0x20 is error and the low nibble is the
     * version, so 0x31 gives ack true, error true and version 1. The payload length is capped at
     * the bytes actually present; a header claiming 10 with 4 following yields 4 bytes.
     */
    private void decoding() {
        if (srcData == null || srcData.length < 8) return;
        ByteBuffer byteBuf = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);
        magic = ByteUtils.toUnsignedInt(byteBuf.get());
        flag = ByteUtils.toUnsignedInt(byteBuf.get());
        ack = (flag & 0x10) >> 4 == 1;
        error = (flag & 0x20) >> 5 == 1;
        version = ByteUtils.toUnsignedInt((byte)(flag & 0x0F));
        len = ByteUtils.toUnsignedInt(byteBuf.getShort());
        System.err.println("len >>"+len);
        crc = ByteUtils.toUnsignedInt(byteBuf.getShort());
        seqNum = ByteUtils.toUnsignedInt(byteBuf.getShort());
        int payloadLen = Math.min(len, byteBuf.remaining());
        payloadBytes = new byte[payloadLen];
        byteBuf.get(payloadBytes, 0, payloadLen);
        payload = new CavoPayload(payloadBytes);
    }
    /**
     * Overwrites flag with 0x10 (the ack bit only) and writes zero length and zero CRC. It reuses
     * this packet's magic and echoes its seqNum, giving a fixed 8-byte reply.
     */
    public byte[] formatAck(){
        flag = 0x10;
        ByteBuffer byteBuf = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
        byteBuf.put((byte) magic);
        byteBuf.put((byte) flag);
        byteBuf.putShort((short)0);
        byteBuf.putShort((short)0);
        byteBuf.putShort((short) seqNum);
        return byteBuf.array();
    }
}
