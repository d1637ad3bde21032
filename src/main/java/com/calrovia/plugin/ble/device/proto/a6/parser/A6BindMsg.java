/*
 * Carries the bind exchange. The two-argument constructor builds an outgoing request with command
 * 0x03, which encode wraps in one packet. The byte-array constructor lets the base class strip the
 * 2-byte command and pass the payload to decode, which reads back only the state byte.
 */
package com.calrovia.plugin.ble.device.proto.A6.parser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class A6BindMsg extends A6ScaleMsg {
    private int userNumber;
    private int state;

    public int getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }


    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "A6BindMsg{" +
                "cmd=" + cmd +
                ", userNumber=" + userNumber +
                ", state=" + state +
                '}';
    }

    public A6BindMsg(int userNumber, int state) {
        super((byte[]) null);
        this.userNumber = userNumber;
        this.state = state;
        this.cmd = 0x03;
    }

    public A6BindMsg(byte[] srcData) {
        super(srcData);
    }

    @Override
    public byte[] encode() {
        ByteBuffer buf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buf.putShort((short)cmd);
        // userNumber and state are each cut to their low 8 bits, so 257 is sent as 1. The content
        // is 4 bytes: cmd high byte, cmd low byte, userNumber, state.
        buf.put((byte)userNumber);
        buf.put((byte)state);
        byte[] content = Arrays.copyOf(buf.array(), buf.position());
        A6ScalePacket scalePacket = new A6ScalePacket(false);
        scalePacket.setContent(content);
        scalePacket.setFrameCount(1);
        return scalePacket.encode();
    }

    @Override
    public void decode(byte[] srcData) {
         // Needs at least one payload byte. userNumber keeps its default 0 on decoded replies.
         this.state = toUnsignedInt(srcData[0]);
    }
}
