/*
 * Login message. The device's auth request is decoded into a verify code, a user number and a
 * battery level. The reply, built with command 8, carries the login result, a verify code and a
 * working state.
 */
package com.calrovia.plugin.ble.device.proto.a6.packet;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class LoginMsg extends ScaleMsg {
    private int workingState;
    private byte[] verifyCode;
    private int userNumber;
    private int battery;
    private boolean loginState;

    @Override
    public int getCmd() {
        return cmd;
    }

    public int getUserNumber() {
        return userNumber;
    }

    public byte[] getVerifyCode() {
        return verifyCode;
    }

    @Override
    public String toString() {
        return "A6LoginMsg{" +
                "cmd=" + cmd +
                ", workingState=" + workingState +
                ", verifyCode='" + ByteUtils.bytesToHexString(verifyCode) + '\'' +
                ", userNumber=" + userNumber +
                ", battery=" + battery +
                ", loginState=" + loginState +
                '}';
    }

    public LoginMsg(int workingState, byte[] verifyCode, boolean loginState) {
        super(null);
        this.cmd = 8;
        this.workingState = workingState;
        this.verifyCode = verifyCode;
        this.loginState = loginState;
    }


    public LoginMsg(byte[] raw) {
        super(raw);
    }

    /**
     * Content is the command (2), the login flag as 1 or 0, the verify code bytes, the working
     * state (1) and a fixed 2; a 6-byte code gives 11 bytes. verifyCode must be non-null and at
     * most 15 bytes long to fit the 20-byte buffer.
     */
    public byte[] encode(byte[] key) {
        ByteBuffer buf_content = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buf_content.putShort((short) cmd);
        buf_content.put((byte) (loginState ? 1 : 0));
        buf_content.put(verifyCode);
        buf_content.put((byte) (workingState));

        buf_content.put((byte) 2);


        byte[] bs = Arrays.copyOf(buf_content.array(), buf_content.position());

        ScalePacket packet = new ScalePacket(false);
        packet.setContent(bs);
        packet.setFrameCount(1);
        return packet.encode(key);
    }

    @Override
    public void decode(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
        // Each field is read only when more bytes remain than it needs. An 8-byte content
        // therefore yields the code from bytes 0-5 and the user number from byte 6, but battery
        // stays 0 because 7 + 1 is not below 8.
        if (buffer.position() + 6 < raw.length) {
            verifyCode = new byte[6];
            buffer.get(verifyCode, 0, verifyCode.length);
        }
        if (buffer.position() + 1 < raw.length) {
            userNumber = toUnsigned(buffer.get());
        }
        if (buffer.position() + 1 < raw.length) {
            battery = toUnsigned(buffer.get());
        }
    }


}
