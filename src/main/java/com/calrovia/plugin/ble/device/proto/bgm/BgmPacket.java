/*
 * Splits one framed meter packet into its fields. A 9-byte big-endian head (header byte, 4 address
 * bytes shown as hex, protocol code, extension code, unsigned 16-bit length) is followed by length
 * content bytes, then a 4-byte check value kept as hex and a final end byte. Parsing stops quietly
 * at the first section the buffer cannot fill, so later fields keep their defaults. A packet under
 * 9 bytes leaves protocolCode at 0, which BgmCommand.fromCode maps to Unknown.
 */
package com.calrovia.plugin.ble.device.proto.bgm;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BgmPacket {

    private int header;
    /**
     * 序列号 4位
     */
    private String address;
    /**
     * 协议分类
     */
    private int protocolCode;
    /**
     * 扩展码
     */
    private int extensionCode;
    /**
     * 数据长度
     */
    private int length;
    /**
     * 数据内容
     */
    private byte[] content;
    /**
     * 校验码
     */
    private String crcStr;

    private int end;

    private byte[] rawData;

    public int getProtocolCode() {
        return protocolCode;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "BgmPacket{" +
                ", header=" + header +
                ", address='" + address + '\'' +
                ", protocolCode=" + protocolCode +
                ", extensionCode=" + extensionCode +
                ", len=" + length +
                ", content=" + ByteUtils.toHexString(content) +
                ", crcStr='" + crcStr + '\'' +
                ", end=" + end +
                '}';
    }

    /**
     * 初始化数据包
     *
     * @param data 数据包内容
     */
    public BgmPacket(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }
        rawData = data;
        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        // Nine bytes cover the header, address, both codes and the length field. rawData is kept
        // even when the packet is shorter than that.
        if (byteBuffer.remaining() < 9) {
            return;
        }
        header = ByteUtils.byteToInt(byteBuffer.get());
        byte[] addressBytes = new byte[4];
        byteBuffer.get(addressBytes, 0, 4);
        address = ByteUtils.toHexString(addressBytes);
        protocolCode = ByteUtils.byteToInt(byteBuffer.get());
        extensionCode = ByteUtils.byteToInt(byteBuffer.get());
        length = ByteUtils.toUnsignedShort(byteBuffer.getShort());
        // A zero length leaves content null, so callers of getContent must handle null. For
        // example, length 5 needs 5 content bytes plus the 5-byte trailer, 19 bytes in all.
        if (length > 0) {
            if (byteBuffer.remaining() < length) {
                return;
            }
            content = new byte[length];
            byteBuffer.get(content, 0, length);
        }
        // Needs all 5 trailer bytes (4 check bytes plus the end byte). With fewer, crcStr stays
        // null and end stays 0.
        if (byteBuffer.remaining() < 5) {
            return;
        }
        byte[] crcBytes = new byte[4];
        byteBuffer.get(crcBytes, 0, 4);
        crcStr = ByteUtils.toHexString(crcBytes);
        end = ByteUtils.byteToInt(byteBuffer.get());
    }
}
