/*
 * Init message. The no-argument constructor builds the outgoing form with command 0x0A, which
 * sends the current UTC seconds and the local time zone. ScalePacket.parseMsg builds the incoming
 * form for the init request command, where the first content byte is read as a set of feature
 * flags.
 */
package com.calrovia.plugin.ble.device.proto.a6.packet;

import android.util.Log;

import com.calrovia.plugin.ble.data.tracker.config.ATTime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class InitMsg extends ScaleMsg {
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

    @Override
    public int getCmd() {
        return cmd;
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

    public InitMsg() {
        super(null);

        // Seconds since the epoch, captured at construction; the raw-bytes constructor never sets
        // this, so it stays 0 there.
        utc = (int) (System.currentTimeMillis() / 1000);
        super.cmd = 0x0A;
    }

    public InitMsg(byte[] raw) {
        super(raw);
    }

    public byte[] encode(byte[] key) {
        ByteBuffer buf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buf.putShort((short) cmd);
        buf.put((byte) 0x18);

        // Falls back to the current time when utc is 0, which is the case for messages built from
        // received bytes.
        int currentUtc = (int)(utc>0?utc:(System.currentTimeMillis() / 1000));
        buf.putInt(currentUtc);
        int currentTimeZone = ATTime.getCurrentTimeZone();
        Log.e("LS-BLE","Current.UTC=" + currentUtc +"; TimeZone=" +currentTimeZone );
        // Only the low 8 bits of the zone value are sent, so a negative value goes out as its
        // two's-complement byte.
        buf.put((byte)currentTimeZone );//时区

        // Content is 8 bytes: command (2), the fixed 0x18 byte, UTC (4) and zone (1).
        byte[] bs = Arrays.copyOf(buf.array(), buf.position());

        ScalePacket packet = new ScalePacket(false);
        packet.setContent(bs);
        packet.setFrameCount(1);

        return packet.encode(key);
    }

    @Override
    public void decode(byte[] raw) {
        // Bits 0 to 5 of the first content byte map in order to MTU, slave latency, supervisory
        // timeout, UTC, time zone and timestamp support; for example, 5 (binary 101) sets only MTU
        // and supervisory timeout.
        int val = toUnsigned(raw[0]);
        isSupportMtu = isBitSet(val, 0);
        isSuppotrtSlavelatency = isBitSet(val, 1);
        isSupportSupervisoryTimeout = isBitSet(val, 2);
        isSupportUtc = isBitSet(val, 3);
        isSupportTimeZone = isBitSet(val, 4);
        isSupportTimeStamp = isBitSet(val, 5);


    }


    /**
     * Shifts the wanted bit down to position 0 and tests it: val 12 with pos 2 gives 3, whose low
     * bit is 1, so the result is true.
     */
    private boolean isBitSet(int val, int pos) {
        int feat = val >> pos;
        return (feat & 1) == 1;
    }

}
