/*
 * Base for both decoded and outgoing messages. It splits received bytes into a 16-bit command and
 * the content after it, then passes that content to the subclass's decode.
 */
package com.calrovia.plugin.ble.device.proto.a6.packet;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public abstract class ScaleMsg implements MsgDecoder {
    protected byte[] raw;
    protected int cmd; // 命令类型
    protected byte[] content;

    public int getCmd() {
        return cmd;
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public static int toUnsigned(short s) {
        return s & 0xFFFF;
    }

    @Override
    public String toString() {
        return "A6ScaleMsg{" +
                "cmd=" + cmd +
                ", content=" + Arrays.toString(content) +
                '}';
    }

    /**
     * decode runs here, before any subclass constructor body or field initializer, so fields it
     * sets must not be reassigned later. Null or empty input skips parsing and leaves cmd at 0;
     * any other input needs at least two bytes.
     */
    public ScaleMsg(byte[] raw) {
        this.raw = raw;
        if (null != raw && raw.length > 0) {
            ByteBuffer buf_content = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
            cmd = toUnsigned(buf_content.getShort());
            content = new byte[raw.length - 2];
            buf_content.get(content, 0, content.length);
            System.out.println("decode byte:" + ByteUtils.toHexString(content));
            decode(content);
        }
    }


}
