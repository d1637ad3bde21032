/*
 * Wraps a command code and its payload into an OtaPacket so it can be sent as a device sync
 * setting. Each constructor that builds a payload also creates a new packet and copies the
 * packet's sequence number into seqNum. getMsgKey joins seqNum with the device MAC to key the
 * message. encodeCmdBytes builds the packet body on demand from the command and payload.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.device.proto.cavo.OtaPacket;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATCavoSetting extends LSDeviceSyncSetting {

    private byte[] payload;

    private OtaPacket packet;

    private int seqNum;

    private boolean isConfirm;

    public boolean isConfirm() {
        return isConfirm;
    }

    public void setConfirm(boolean confirm) {
        isConfirm = confirm;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public OtaPacket getPacket() {
        return packet;
    }

    public void setPacket(OtaPacket packet) {
        this.packet = packet;
    }

    public int getSeqNum() {
        return seqNum;
    }

    public void setSeqNum(int seqNum) {
        this.seqNum = seqNum;
    }

    @Override
    public String toString() {
        return "ATCavoSetting{" +
                ", seqNum=" + seqNum +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        // A null or empty payload yields null; this also covers a data object whose toBytes
        // returned null.
        if (payload == null || payload.length == 0)
            return null;
        // The packet body is the command byte, a zero byte and then the payload, so a 3-byte
        // payload gives a 5-byte body.
        ByteBuffer buffer = ByteBuffer.allocate(payload.length + 2).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) this.getCmd());
        buffer.put((byte) 0x00);
        buffer.put(payload);
        packet.setPayload(buffer.array());
        return packet.toBytes();
    }

    public ATCavoSetting(ATCavoControlCmd cmd) {
        // Only ResetDataSync is handled here: it is sent under the Exercise command with the
        // three-byte payload 0xfa 0x00 0x00. Any other command leaves the payload null, so
        // encodeCmdBytes returns null.
        if (ATCavoControlCmd.ResetDataSync == cmd) {
            this.cmd = ATCavoControlCmd.Exercise.getValue();
            ByteBuffer buf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            buf.put((byte) 0xfa);
            buf.putShort((short) 0);
            this.payload = Arrays.copyOf(buf.array(), buf.position());
            packet = new OtaPacket();
            seqNum = packet.getSeqNum();
        }
    }

    public ATCavoSetting(ATCavoControlCmd cmd, ATCavoData data) {
        this.cmd = cmd.getValue();
        payload = data.toBytes();
        packet = new OtaPacket();
        seqNum = packet.getSeqNum();
    }

    public ATCavoSetting(int cmd, byte[] payload) {
        this.cmd = cmd;
        this.payload = payload;
        packet = new OtaPacket();
        seqNum = packet.getSeqNum();
    }

    @Override
    public String getMsgKey() {
        // Without a MAC address there is no key, and null is returned.
        if (deviceMac != null && deviceMac.length() > 0)
            return UuidUtils.buildMsgKey(seqNum, deviceMac);
        else
            return null;
    }

    @Override
    public int getCmd() {
        return cmd;
    }
}
