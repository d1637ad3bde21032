/*
 * Builds outgoing byte frames in two ways. A reply made from cmd, msgCategory and state is packed
 * by encode into one checksummed frame. Raw data given to the single-argument constructor is cut
 * by splitTextPackets or splitImagePackets into MTU-sized frames, with the MTU floored at 20. The
 * split output starts with a frame tagged 1 that carries the total length, followed by frames
 * tagged 2, 3 and so on with the next slices. Only the single-argument constructor sets srcData,
 * so the split methods return null on a reply object.
 */
package com.calrovia.plugin.ble.device.ancs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AncsPacketSplitter extends AncsProfile {
    private int cmd;
    private int msgCategory;
    /**
     * Written as byte 1 when true and 0 when false in the encoded frame.
     */
    private boolean state;

    private byte[] srcData;

    public int getCmd() {
        return cmd;
    }

    public void setCommand(int cmd) {
        this.cmd = cmd;
    }

    public int getMsgCategory() {
        return msgCategory;
    }

    public void setMsgCategory(int msgCategory) {
        this.msgCategory = msgCategory;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    /**
     * A reply to a notification of the device: the category is the first byte of its raw content.
     */
    public AncsPacketSplitter(byte[] rawData, boolean isSuccess) {
        // Masking with 0xFF turns a byte such as 0x90 into category 144 rather than a negative
        // number; null or empty input gives 0.
        msgCategory = rawData != null && rawData.length > 0 ? rawData[0] & 0xFF : 0;
        state = isSuccess;
    }

    /**
     * cmd, msgCategory and state keep their defaults of 0, 0 and false here.
     */
    public AncsPacketSplitter(byte[] srcData) {
        this.srcData = srcData;
    }

    public byte[] encode() {
        try {
            ByteBuffer contentBuffer = ByteBuffer.allocate(3).order(ByteOrder.BIG_ENDIAN);
            contentBuffer.put((byte) getCmd());
            contentBuffer.put((byte) getMsgCategory());
            contentBuffer.put((byte) (isState() ? 1 : 0));

            byte[] content = Arrays.copyOf(contentBuffer.array(), contentBuffer.position());

            // checkSumBytes comes from AncsProfile; only its low 16 bits reach the frame, written
            // big-endian.
            int checkSum = checkSumBytes(content);

            // frame type, length (content + checksum), content, checksum
            ByteBuffer frameBuffer = ByteBuffer.allocate(1 + 1 + content.length + 2).order(ByteOrder.BIG_ENDIAN);
            frameBuffer.put((byte) 1);
            // Counts the 3 content bytes plus 2 checksum bytes, so this is 5 and the whole frame
            // is 7 bytes.
            frameBuffer.put((byte) (content.length + 2));
            frameBuffer.put(content);
            frameBuffer.putShort((short) checkSum);
            return Arrays.copyOf(frameBuffer.array(), frameBuffer.position());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<byte[]> splitTextPackets(int mtu) {
        if (srcData == null) {
            return null;
        }
        // Any MTU of 20 or less is treated as 20.
        int lenOfMtu = mtu > 20 ? mtu : 20;
        List<byte[]> cmdBytes = new ArrayList<>();
        // The tag and length bytes leave lenOfMtu minus 2 data bytes in the first frame.
        int lenOfFirstFrame = lenOfMtu - 2;
        if (srcData.length > lenOfFirstFrame) {
            byte[] frame = new byte[lenOfMtu];
            frame[0] = 1;
            // The cast keeps only the low 8 bits, so a length of 300 is sent as 44.
            frame[1] = (byte) srcData.length;
            System.arraycopy(srcData, 0, frame, 2, lenOfFirstFrame);
            cmdBytes.add(frame);

            // With mtu 20 and 50 bytes, the first frame takes bytes 0 to 17, and the remaining 32
            // are passed to toByteArrays with size 19.
            int index = lenOfFirstFrame;
            byte[] remainingData = new byte[srcData.length - lenOfFirstFrame];
            System.arraycopy(srcData, index, remainingData, 0, remainingData.length);

            // The one tag byte leaves lenOfMtu minus 1 data bytes per continuation frame; the byte
            // cast keeps only the low 8 bits of the count.
            int frameNumber = 2;
            int indexOfNext = lenOfMtu - 1;
            List<byte[]> remainingArrays = toByteArrays(remainingData, indexOfNext);
            for (byte[] piece : remainingArrays) {
                // Each continuation frame is a full lenOfMtu bytes, so a shorter last piece is
                // followed by zero bytes.
                byte[] otherByte = new byte[lenOfMtu];
                otherByte[0] = (byte) frameNumber;
                System.arraycopy(piece, 0, otherByte, 1, piece.length);
                frameNumber++;
                cmdBytes.add(otherByte);
            }
        } else {
            // Data of up to lenOfMtu minus 2 bytes goes out as one unpadded frame; empty data
            // gives [1, 0].
            byte[] frame = new byte[srcData.length + 2];
            frame[0] = 1;
            frame[1] = (byte) srcData.length;
            System.arraycopy(srcData, 0, frame, 2, srcData.length);
            cmdBytes.add(frame);
        }
        return cmdBytes;
    }

    public List<byte[]> splitImagePackets(int mtu) {
        if (srcData == null) {
            return null;
        }
        int lenOfMtu = mtu > 20 ? mtu : 20;
        List<byte[]> cmdBytes = new ArrayList<>();
        // The two-byte length leaves lenOfMtu minus 3 data bytes in the first frame, which is 17
        // at the minimum MTU.
        int lenOfFirstFrame = lenOfMtu - 3;
        if (srcData.length > lenOfFirstFrame) {
            ByteBuffer buffer = ByteBuffer.allocate(lenOfMtu).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) 1);
            // Big-endian 16-bit length, so lengths above 65535 lose their high bits.
            buffer.putShort((short) srcData.length);
            byte[] firstBytes = new byte[lenOfFirstFrame];
            System.arraycopy(srcData, 0, firstBytes, 0, lenOfFirstFrame);
            buffer.put(firstBytes);
            // The buffer is full here, so the copy is exactly lenOfMtu bytes.
            byte[] frame = Arrays.copyOf(buffer.array(), buffer.position());
            cmdBytes.add(frame);

            int index = lenOfFirstFrame;
            byte[] remainingData = new byte[srcData.length - lenOfFirstFrame];
            System.arraycopy(srcData, index, remainingData, 0, remainingData.length);

            // Continuations use the same tagging and zero padding as splitTextPackets.
            int frameNumber = 2;
            int indexOfNext = lenOfMtu - 1;
            List<byte[]> remainingArrays = toByteArrays(remainingData, indexOfNext);
            for (byte[] piece : remainingArrays) {
                byte[] otherByte = new byte[lenOfMtu];
                otherByte[0] = (byte) frameNumber;
                System.arraycopy(piece, 0, otherByte, 1, piece.length);
                frameNumber++;
                cmdBytes.add(otherByte);
            }
        } else {
            // Data that fits goes out as one unpadded frame of its length plus 3.
            ByteBuffer buffer = ByteBuffer.allocate(srcData.length + 3).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) 1);
            buffer.putShort((short) srcData.length);
            buffer.put(srcData);
            byte[] frame = Arrays.copyOf(buffer.array(), buffer.position());
            cmdBytes.add(frame);
        }
        return cmdBytes;
    }
}
