/*
 * Parses a little-endian DFU response made of a tag byte, the DFU command code and a state byte,
 * followed by a command-specific body. parse copies everything after the third byte into payload
 * and hands it to parseCommandData. parseCommandData fills only the fields that belong to that
 * command code from DfuCommand, and the fields of other commands stay at zero.
 */
package com.calrovia.plugin.ble.device.proto.cavo;

import com.calrovia.plugin.ble.data.tracker.ATDeviceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CavoOtaPacket extends ATDeviceData {

    private int tag;
    private int dfuCmd;
    private int state;
    private byte[] payload;
    private int bufferSize;
    private int mtu;
    private int nextOffset;
    private int imageVersion;
    private int currentOffset;

    public int getDfuCmd() {
        return dfuCmd;
    }

    public int getState() {
        return state;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getNextOffset() {
        return nextOffset;
    }

    @Override
    public String toString() {
        return "CavoOtaPacket{" +
                ", tag=" + tag +
                ", dfuCmd=" + dfuCmd +
                ", state=" + state +
                ", mBufferSize=" + bufferSize +
                ", mtu=" + mtu +
                ", nextOffset=" + nextOffset +
                ", imageVer=" + imageVersion +
                ", currentOffset=" + currentOffset +
                '}';
    }

    public CavoOtaPacket(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {

        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        tag = toUnsignedInt(byteBuffer.get());
        dfuCmd = toUnsignedInt(byteBuffer.get());
        state = toUnsignedInt(byteBuffer.get());
        // A reply of exactly three bytes has no body, so payload stays null and no command fields
        // are read; for example, a 7-byte CheckBufferSize reply gives a 4-byte payload holding
        // bufferSize and then mtu.
        int length = data.length - 3;
        if (length > 0) {
            payload = new byte[length];
            byteBuffer.get(payload, 0, length);
            parseCommandData(dfuCmd, payload);
        }
    }


    private void parseCommandData(int dfuCmd, byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // CheckBufferSize reads 4 bytes, SetBlockConfirm 4 and SetTargetImage 8, and a shorter
        // body throws BufferUnderflowException; any other code reads nothing.
        if (dfuCmd == DfuCommand.CheckBufferSize.getCode()) {
            bufferSize = toUnsignedInt(byteBuffer.getShort());
            mtu = toUnsignedInt(byteBuffer.getShort());
        } else if (dfuCmd == DfuCommand.SetBlockConfirm.getCode()) {
            // nextOffset, imageVersion and currentOffset are signed 32-bit reads, unlike the
            // unsigned 16-bit values in the branch above.
            nextOffset = byteBuffer.getInt();
        } else if (dfuCmd == DfuCommand.SetTargetImage.getCode()) {
            imageVersion = byteBuffer.getInt();
            currentOffset = byteBuffer.getInt();
        }
    }
}
