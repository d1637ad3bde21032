/*
 * Models the initialisation handshake. Decoding turns the first payload byte into six support
 * flags, one per bit from bit 0 upward, and leaves the other fields untouched. Encoding builds an
 * 8-byte content: the command, a fixed feature byte, the UTC time in seconds as a 4-byte
 * big-endian int, and the current time zone as one byte. It then wraps that content in a
 * single-frame packet. The no-argument constructor prepares an outgoing message with command 0x0A
 * and the current time, while the byte-array constructor is the decoding path.
 */
package com.calrovia.plugin.ble.device.proto.A6.parser;

import android.util.Log;

import com.calrovia.plugin.ble.data.tracker.config.ATTime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class A6InitMsg extends A6ScaleMsg {
    private byte[] feature;
    private int mtu;
    private int slavelatency;
    private int supervisoryTimeout;
    private int timeZone;
    private int timeStamp;
    private long utc;
    private boolean isSupportMtu;
    private boolean isSuppotrtSlavelatency;
    private boolean isSupportSupervisoryTimeout;
    private boolean isSupportUtc;
    private boolean isSupportTimeZone;
    private boolean isSupportTimeStamp;

    public byte[] getFeature() {
        return feature;
    }

    public void setFeature(byte[] feature) {
        this.feature = feature;
    }

    @Override
    public int getCmd() {
        return cmd;
    }

    @Override
    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public int getSlavelatency() {
        return slavelatency;
    }

    public void setSlavelatency(int slavelatency) {
        this.slavelatency = slavelatency;
    }

    public int getSupervisoryTimeout() {
        return supervisoryTimeout;
    }

    public void setSupervisoryTimeout(int supervisoryTimeout) {
        this.supervisoryTimeout = supervisoryTimeout;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    public boolean isSupportMtu() {
        return isSupportMtu;
    }

    public void setSupportMtu(boolean supportMtu) {
        isSupportMtu = supportMtu;
    }

    public boolean isSuppotrtSlavelatency() {
        return isSuppotrtSlavelatency;
    }

    public void setSuppotrtSlavelatency(boolean suppotrtSlavelatency) {
        isSuppotrtSlavelatency = suppotrtSlavelatency;
    }

    public boolean isSupportSupervisoryTimeout() {
        return isSupportSupervisoryTimeout;
    }

    public void setSupportSupervisoryTimeout(boolean supportSupervisoryTimeout) {
        isSupportSupervisoryTimeout = supportSupervisoryTimeout;
    }

    public boolean isSupportUtc() {
        return isSupportUtc;
    }

    public void setSupportUtc(boolean supportUtc) {
        isSupportUtc = supportUtc;
    }

    public boolean isSupportTimeZone() {
        return isSupportTimeZone;
    }

    public void setSupportTimeZone(boolean supportTimeZone) {
        isSupportTimeZone = supportTimeZone;
    }

    public boolean isSupportTimeStamp() {
        return isSupportTimeStamp;
    }

    public void setSupportTimeStamp(boolean supportTimeStamp) {
        isSupportTimeStamp = supportTimeStamp;
    }

    @Override
    public String toString() {
        return "A6InitMsg{" +
                "feature=" + Arrays.toString(feature) +
                ", cmd=" + cmd +
                ", mtu=" + mtu +
                ", slavelatency=" + slavelatency +
                ", supervisoryTimeout=" + supervisoryTimeout +
                ", timeZone=" + timeZone +
                ", timeStamp=" + timeStamp +
                ", utc=" + utc +
                ", isSupportMtu=" + isSupportMtu +
                ", isSuppotrtSlavelatency=" + isSuppotrtSlavelatency +
                ", isSupportSupervisoryTimeout=" + isSupportSupervisoryTimeout +
                ", isSupportUtc=" + isSupportUtc +
                ", isSupportTimeZone=" + isSupportTimeZone +
                ", isSupportTimeStamp=" + isSupportTimeStamp +
                '}';
    }

    public A6InitMsg() {
        super((byte[]) null);
        // Seconds since the epoch. encode sends this value as long as it is positive.
        utc = (int) (System.currentTimeMillis() / 1000);
        cmd = 0x0A;
    }

    /**
     * Reached from A6ScalePacket.parseScaleMsg. utc stays 0 here, so encode on such an instance
     * falls back to the clock.
     */
    public A6InitMsg(byte[] srcData) {
        super(srcData);
    }

    @Override
    public byte[] encode() {
        ByteBuffer buf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buf.putShort((short) cmd);

		/*feature 第一位：是否支持协议设置ATT_MTU、
		          第二位：是否支持协议设置slavelatency;
		          第三位：是否支持协议设置ATT_SupervisoryTimeout
		          第四位：是否支持协议获取当前UTC
		          第五位：是否支持协议获取当前TimeZone
		          第六位：是否支持协议获取建联时间
		        0x18：  第4位、第5位为1
		*/
        int feature = 0x18;
        // Under the same bit numbering that decode uses, 0x18 sets bits 3 and 4, which decode maps
        // to isSupportUtc and isSupportTimeZone.
        buf.put((byte) feature);
        // Narrowed to int so that putInt writes exactly 4 bytes.
        int utc = (int) (this.utc > 0 ? this.utc : System.currentTimeMillis() / 1000);
        buf.putInt(utc);
        int timeZone = ATTime.getCurrentTimeZone();
        Log.e("LS-BLE", "Current.UTC=" + utc + "; TimeZone=" + timeZone);
        // Only the low 8 bits of the time zone value are written, so the value must fit in a byte
        // to reach the device unchanged.
        buf.put((byte) timeZone);
        byte[] content = Arrays.copyOf(buf.array(), buf.position());
        // false makes this a data packet. With frameCount 1 and frameNum left at 0,
        // A6ScalePacket.encode writes control 0x10, length 0x08 and then the 8 content bytes, 10
        // bytes in all.
        A6ScalePacket scalePacket = new A6ScalePacket(false);
        scalePacket.setContent(content);
        scalePacket.setFrameCount(1);
        return scalePacket.encode();
    }

    @Override
    public void decode(byte[] srcData) {
        // Reads only srcData[0], so an empty payload throws ArrayIndexOutOfBoundsException.
        // Example: flag 0x09 sets isSupportMtu (bit 0) and isSupportUtc (bit 3) and leaves all
        // others false.
        int flag = toUnsignedInt(srcData[0]);
        int i = 0;
        isSupportMtu = isFeatureSupport(flag, i + 0);
        isSuppotrtSlavelatency = isFeatureSupport(flag, i + 1);
        isSupportSupervisoryTimeout = isFeatureSupport(flag, i + 2);
        isSupportUtc = isFeatureSupport(flag, i + 3);
        isSupportTimeZone = isFeatureSupport(flag, i + 4);
        isSupportTimeStamp = isFeatureSupport(flag, i + 5);
    }

    /**
     * 判断指定位是否为1
     */
    private boolean isFeatureSupport(int f, int s) {
        // Shift binds tighter than &, so this is (f >> s) & 1. For f 0x18 and s 3 it gives 3 & 1 =
        // 1, true; for s 5 it gives 0, false.
        return (f >> s & 1) == 1;
    }

}
