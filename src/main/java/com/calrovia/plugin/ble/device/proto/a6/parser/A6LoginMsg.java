/*
 * Models the login exchange. An incoming message is decoded by reading, in order, a 6-byte verify
 * code, a user number byte and a battery byte, each only when enough bytes remain. A short payload
 * therefore leaves the later fields at their defaults. The three-argument constructor builds an
 * outgoing reply with command 0x08, which encode wraps in one packet.
 */
package com.calrovia.plugin.ble.device.proto.A6.parser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class A6LoginMsg extends A6ScaleMsg {
    private int workingState;
    private byte[] verifyCode;
    private int userNumber;
    private int battery;
    private boolean loginState;

    @Override
    public int getCmd() {
        return cmd;
    }

    @Override
    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getWorkingState() {
        return workingState;
    }

    public void setWorkingState(int workingState) {
        this.workingState = workingState;
    }

    public int getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public boolean isLoginState() {
        return loginState;
    }

    public void setLoginState(boolean loginState) {
        this.loginState = loginState;
    }

    public byte[] getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(byte[] verifyCode) {
        this.verifyCode = verifyCode;
    }

    @Override
    public String toString() {
        return "A6LoginMsg{" +
                "cmd=" + cmd +
                ", workingState=" + workingState +
                ", verifyCode='" + verifyCode + '\'' +
                ", userNumber=" + userNumber +
                ", battery=" + battery +
                ", loginState=" + loginState +
                '}';
    }

    public A6LoginMsg(int workingState, byte[] verifyCode, boolean loginState) {
        super((byte[]) null);
        this.cmd = 0x08;
        this.workingState = workingState;
        this.verifyCode = verifyCode;
        this.loginState = loginState;
    }

    public A6LoginMsg(byte[] srcData) {
        super(srcData);
    }

    @Override
    public byte[] encode() {
        ByteBuffer buf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buf.putShort((short) cmd);
        buf.put((byte) (loginState ? 0x1 : 0x0));
        // verifyCode must be non-null. With 2 command bytes, the login flag and two trailing
        // bytes, the content is 5 bytes plus its length. That total must stay at or under the 18
        // bytes A6ScalePacket.encode accepts, so the code can be at most 13 bytes; a 6-byte code
        // gives 11.
        buf.put(verifyCode);
        buf.put((byte) workingState);
        buf.put((byte) 2);
        byte[] content = Arrays.copyOf(buf.array(), buf.position());
        A6ScalePacket scalePacket = new A6ScalePacket(false);
        scalePacket.setContent(content);
        scalePacket.setFrameCount(1);
        return scalePacket.encode();
    }

    /**
     * 解析数据
     *
     */
    @Override
    public void decode(byte[] content) {
        // Position starts at 0, so position() + n <= content.length means at least n bytes remain.
        // Example: a 7-byte payload fills verifyCode and userNumber but leaves battery at 0.
        ByteBuffer buf = ByteBuffer.wrap(content).order(ByteOrder.BIG_ENDIAN);
        //verifyCode
        if (buf.position() + 6 <= content.length) {
            verifyCode = new byte[6];
            buf.get(verifyCode, 0, verifyCode.length);
        }
        //userNumber
        if (buf.position() + 1 <= content.length) {
            userNumber = toUnsignedInt(buf.get());
        }
        //battery
        if (buf.position() + 1 <= content.length) {
            this.battery = toUnsignedInt(buf.get());
        }
    }
}
