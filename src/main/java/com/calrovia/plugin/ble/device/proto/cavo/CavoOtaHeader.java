/*
 * Decodes a little-endian OTA image header and builds the command frames sent during an OTA
 * session. parse reads five unsigned 16-bit fields and two bytes from the start of the data, and
 * otaType later decides which resource buildResourceSync names. Each build method puts a small
 * command body into a frame through wrapFrame. wrapFrame also stores the value getSeqNum returns
 * for the OtaPacket it creates, so getPacketSeq reports the frame built most recently.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoRes;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoResSync;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class CavoOtaHeader extends ATDeviceData {

    private int offset;
    private int signature;
    private int version;
    private int checksum;
    private int length;
    private int otaType;
    private int flags;

    private int packetSeq;

    public int getPacketSeq() {
        return packetSeq;
    }

    public void setPacketSeq(int packetSeq) {
        this.packetSeq = packetSeq;
    }

    private byte[] payload;

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getVersion() {
        return version;
    }

    public int getOtaType() {
        return otaType;
    }

    @Override
    public String toString() {
        return "CavoOtaHeader{" +
                ", offset=" + offset +
                ", signature=" + signature +
                ", version=" + version +
                ", checksum=" + checksum +
                ", length=" + length +
                ", otaType=" + otaType +
                ", packetSeq=" + packetSeq +
                '}';
    }

    public CavoOtaHeader(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {
        // Null or empty input leaves every field at zero, while non-empty data shorter than 12
        // bytes (five shorts plus two bytes) throws BufferUnderflowException from the reads below.
        if (data == null || data.length <= 0) {
            return;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        offset = toUnsignedInt(byteBuffer.getShort());
        signature = toUnsignedInt(byteBuffer.getShort());
        version= toUnsignedInt(byteBuffer.getShort());
        checksum= toUnsignedInt(byteBuffer.getShort());
        length = toUnsignedInt(byteBuffer.getShort());
        otaType =  toUnsignedInt(byteBuffer.get());
        flags = toUnsignedInt(byteBuffer.get());
    }

    public byte[] buildResourceSync() {
        ATCavoRes res = ATCavoRes.MainResource;
        // otaType 2 selects WatchFace; every other value, including 0 when parse returned early,
        // selects MainResource.
        if (otaType == 2) {
            res = ATCavoRes.WatchFace;
        }
        ATCavoResSync resSync = new ATCavoResSync(res);
        byte[] commonData = resSync.toBytes();
        return wrapFrame(commonData, 6);
    }

    public byte[] buildTargetPacket() {
        // Four bytes are allocated but only three are written, the byte 0x40 followed by a zero
        // 16-bit value, so the copy trims the body to position 3.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte) 0x40);
        byteBuffer.putShort((short) 0);
        byte[] commonData = byteBuffer.array();
        commonData = Arrays.copyOf(commonData, byteBuffer.position());
        return wrapFrame(commonData, 6);
    }

    public byte[] buildConnectionPacket() {
        // Same three-byte layout with 0x1a as its first byte, framed under command 7 instead of 6.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte) 0x1a);
        byteBuffer.putShort((short) 0);
        byte[] commonData = byteBuffer.array();
        commonData = Arrays.copyOf(commonData, byteBuffer.position());
        return wrapFrame(commonData, 7);
    }

    // Frame layout: command byte, a zero byte, then the content
    private byte[] wrapFrame(byte[] content, int cmd) {
        OtaPacket packet = new OtaPacket();
        int  seq = packet.getSeqNum();
        this.packetSeq = seq;
        // Sized for exactly the two header bytes plus the content, so a 3-byte body gives a 5-byte
        // payload: cmd, 0x00, then the three body bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(content.length + 2).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte) cmd);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put(content);
        packet.setPayload(byteBuffer.array());
        return packet.toBytes();
    }
}
