/*
 * Base for the A6 messages. The byte-array constructor reads a 2-byte big-endian command, copies
 * the remaining bytes into content and passes that payload to the subclass decode. A null or empty
 * array skips decoding, so outgoing messages set cmd themselves.
 */
package com.calrovia.plugin.ble.device.proto.A6.parser;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public abstract class A6ScaleMsg implements A6ScaleEncoder, A6ScaleDecoder {
    /**
     * 命令
     */
    protected int cmd;
    protected byte[] content;
    protected byte[] srcData;

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "A6ScaleMsg{" +
                "cmd=" + cmd +
                ", content=" + Arrays.toString(content) +
                '}';
    }

    public static int toUnsignedInt(byte x) {
        // Masks sign extension, so byte 0xFF gives 255 rather than -1.
        return (x & 0xFF);
    }

    /**
     * Convert to unsigned int.
     *
     * @param x the x
     * @return the int
     */
    public static int toUnsignedInt(short x) {
        return (x & 0xFFFF);
    }

    public A6ScaleMsg(byte[] srcData) {
        this.srcData = srcData;
        if (srcData != null && srcData.length > 0) {
            ByteBuffer buf = ByteBuffer.wrap(srcData).order(ByteOrder.BIG_ENDIAN);

            //cmd
            this.cmd = toUnsignedInt(buf.getShort());
            content = new byte[srcData.length - 2];
            buf.get(content, 0, content.length);
            System.out.println("decode byte:" + ByteUtils.byte2hexString(content));
            // decode runs inside this super constructor, before subclass field initialisers, so a
            // subclass field given an explicit initial value would overwrite what decode stored. A
            // non-empty srcData needs at least 2 bytes, or getShort throws.
            this.decode(content);
        }

    }
}
