/*
 * Bind message. The outgoing form carries a user number and a state, and the decoded reply keeps
 * the state from its first content byte.
 */
package com.calrovia.plugin.ble.device.proto.a6.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BindMsg extends ScaleMsg {
    private int userNumber;
    private int state;

    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        return "A6BindMsg{" +
                "cmd=" + cmd +
                ", userNumber=" + userNumber +
                ", state=" + state +
                '}';
    }

    public BindMsg(int userNumber, int state) {
        super(null);
        this.userNumber = userNumber;
        this.state = state;
        // Command 3 is set after super(null), because the base constructor leaves cmd at 0 when it
        // is given no bytes.
        super.cmd = 3;
    }

    public BindMsg(byte[] raw) {
        super(raw);
    }

    /**
     * Content is the 2-byte command, then the user number and the state as one byte each, 4 bytes
     * in all, sent as a single frame. Ints above 255 keep only their low 8 bits, so 300 becomes
     * 44.
     */
    public byte[] encode(byte[] key) {
        ByteBuffer buf_content = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buf_content.putShort((short) cmd);
        buf_content.put((byte) userNumber);
        buf_content.put((byte) state);
        byte[] bs = Arrays.copyOf(buf_content.array(), buf_content.position());
        ScalePacket packet = new ScalePacket(false);
        packet.setContent(bs);
        packet.setFrameCount(1);
        return packet.encode(key);
    }

    @Override
    public void decode(byte[] raw) {
        state = toUnsigned(raw[0]);
    }


}
