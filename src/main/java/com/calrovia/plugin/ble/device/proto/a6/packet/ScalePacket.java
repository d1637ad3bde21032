/*
 * Frames messages for the scale link and reassembles them. Outgoing messages fill a packet with
 * content, frame count and frame number, then call encode, which writes the header and, when given
 * a key, AES-encrypts bytes 4 to 19. Incoming frames go through the byte constructor. combine
 * decrypts and joins a group of them, and parseMsg turns the joined content into the ScaleMsg
 * subclass that matches its command. Acknowledgement frames use control 0 and are not encrypted.
 */
package com.calrovia.plugin.ble.device.proto.a6.packet;

import com.calrovia.plugin.ble.data.scale.LSScaleCmd;
import com.calrovia.plugin.ble.device.proto.crypto.AesCipher;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;

/**
 * Frame layout: one control byte (frame count in the high nibble, frame number in the low nibble),
 * one length byte, then the content.
 */
public class ScalePacket {

    private int control; // 8 bits integer
    private int frameNum; // 1个字节中的低4位 表示在多包传输时的单个数据包的索引
    private int frameCount; // 1个字节中的高4位 表示数据包的总数量
    private int len;
    private byte[] content;
    private boolean ackPacket;
    private ScaleMsg dataMsg;

    public ScaleMsg getDataMsg() {
        return dataMsg;
    }

    public void setDataMsg(ScaleMsg dataMsg) {
        this.dataMsg = dataMsg;
    }

    public int getFrameNum() {
        return frameNum;
    }

    public void setFrameNum(int frameNum) {
        this.frameNum = frameNum;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public boolean isAckPacket() {
        return ackPacket;
    }

    public void setAckPacket(boolean ackPacket) {
        this.ackPacket = ackPacket;
    }

    public void setControl(int control) {
        this.control = control;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }


    @Override
    public String toString() {
        return "A6ScalePacket{" +
                "control=" + control +
                ", frameNum=" + frameNum +
                ", frameCount=" + frameCount +
                ", len=" + len +
                ", content=" + Arrays.toString(content) +
                ", ackPacket=" + ackPacket +
                ", dataMsg=" + dataMsg +
                '}';
    }


    /**
     * Reads the control and length bytes, then exactly len content bytes; a length larger than
     * what remains throws BufferUnderflowException. Control 0x21, for example, gives frame 1 of 2.
     */
    public ScalePacket(byte[] raw) {
        if (null != raw && raw.length > 0) {
            ByteBuffer buf = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
            control = toUnsigned(buf.get());
            len = toUnsigned(buf.get());
            content = new byte[len];
            buf.get(content, 0, content.length);

            frameNum = control & 0x0f;
            frameCount = (control & 0xf0) >> 4;

            // Only a control byte of exactly 0 marks an acknowledgement; frame 0 has a nonzero
            // high nibble whenever its count is at least 1.
            if (control == 0) {
                ackPacket = true;
                dataMsg = null;
            }
        }
    }

    public ScalePacket(boolean isack) {
        ackPacket = isack;
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public static int toUnsigned(short s) {
        return s & 0xFFFF;
    }

    /**
     * Returns null when there is no content, so content, frame count and frame number must be set
     * before this is called.
     */
    public byte[] encode(byte[] key) {
        if (null != content && content.length > 0) {

            if (isAckPacket()) {
                ByteBuffer buf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
                buf.put((byte) 0);
                buf.put((byte) (content.length));
                buf.put(content);
                return Arrays.copyOf(buf.array(), buf.position());
            }

            // control 编码
            control = (frameCount << 4) & 0xF0 | frameNum & 0x0F;

            ByteBuffer buf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            buf.put((byte) control);
            buf.put((byte) (content.length)); // 注意,这里的长度包含两个字节的命令类型byte
            buf.put(content);

            // With a key, the 16 bytes from offset 4 to the end of the 20-byte array are encrypted
            // in place, leaving control, length and the 2-byte command readable. The whole 20-byte
            // array is returned even for shorter content, and its zero padding is encrypted too.
            if (isNotEmpty(key)) {
                // 从第4字节开始 加密
                byte[] src = buf.array();
                byte[] payload = new byte[16];

                System.arraycopy(src, 4, payload, 0, src.length - 4);
                byte[] encrypted = AesCipher.encryptWithKey(payload, "AES/ECB/NoPadding", key);
                System.arraycopy(encrypted, 0, src, 4, encrypted.length);

                // The length byte becomes 0x12 (18), the size of everything after the two header
                // bytes.
                src[1] = 0x12;
                return src;
            }

            return Arrays.copyOf(buf.array(), buf.position());
        }
        return null;
    }

    /**
     * Reads the command, then builds the matching subclass from the full bytes; that subclass
     * reads the command again. Fewer than 2 bytes, or an unmatched command, returns null.
     */
    public static ScaleMsg parseMsg(byte[] raw) {
        if (null != raw && raw.length >= 2) {
            ByteBuffer buf = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
            int cmd = toUnsigned(buf.getShort());

            if (LSScaleCmd.RequestInit.getValue() == cmd) {
                return new InitMsg(raw);

            } else if (LSScaleCmd.RequestAuth.getValue() == cmd) {
                return new LoginMsg(raw);

            } else if (LSScaleCmd.ResponseBind.getValue() == cmd) {
                return new BindMsg(raw);

            } else if (LSScaleCmd.ResponseDeviceID.getValue() == cmd) {
                return new RegisterMsg(raw);

            } else if (LSScaleCmd.MeasureData.getValue() == cmd ||
                    LSScaleCmd.MeasureDataBpm.getValue() == cmd ||
                    LSScaleCmd.StartMeasuringResp.getValue() == cmd ||
                    LSScaleCmd.HeartbeatData.getValue() == cmd ||
                    LSScaleCmd.BloodOxygenData.getValue() == cmd ||
                    LSScaleCmd.PlethysmogramData.getValue() == cmd ||
                    LSScaleCmd.TemperatureData.getValue() == cmd) {
                return new SyncMsg(raw);

            } else if (LSScaleCmd.ResponseSetting.getValue() == cmd ||
                    LSScaleCmd.ResponseSettingBpm.getValue() == cmd) {
                return new SettingMsg(raw);

            } else if (LSScaleCmd.MeasurementStatus.getValue() == cmd ||
                    LSScaleCmd.ErrorStatus.getValue() == cmd) {
                return new DeviceDataMsg(raw);
            }
        }
        return null;
    }



    /**
     * Builds an acknowledgement frame: control 0, length 1, then 1 for success or 2 for failure.
     */
    public static byte[] ackBytes(boolean success) {
        byte b_success = success ? (byte) 1 : (byte) 2;
        return new byte[]{0, 1, b_success};
    }

    /**
     * Parses the hex key and the MAC (with colons removed) as base-16 longs, XORs them, and pads
     * the hex result to 12 characters, since toHexString drops leading zeros. For example,
     * "000000000001" with "00:00:00:00:00:03" gives "2" before padding. Non-hex input throws
     * NumberFormatException.
     */
    public static String xorHex(String hex_key, String mac) {
        if (null != hex_key && null != mac) {
            long hex_long = Long.parseLong(hex_key, 16);
            long mac_long = Long.parseLong(mac.replace(":", ""), 16);
            long xor = hex_long ^ mac_long;

            String hex = Long.toHexString(xor);

            return ByteUtils.padLeftToLength(hex, 12);
        }
        return null;
    }

    /**
     * Fragments are appended in the map's iteration order, so that order must follow frame number.
     * Frame 0 supplies the control byte and the frame count. The buffer's byte order has no
     * effect, since only whole arrays are put into it.
     */
    public static ScalePacket combine(Map<Integer, ScalePacket> groups, byte[] key) {
        ScalePacket result = new ScalePacket(null);
        ByteBuffer buf = ByteBuffer.allocate(groups.size() * 20).order(ByteOrder.LITTLE_ENDIAN);

        for (ScalePacket packet : groups.values()) {
            if (packet.getFrameNum() == 0) {
                result.setFrameCount(packet.getFrameCount());
                result.setControl(packet.control);
            }
            //解密
            byte[] src = decryptPayload(packet.getContent(), key);
            if (null != src && src.length > 0) {
                buf.put(src);
            }
        }

        byte[] content = Arrays.copyOf(buf.array(), buf.position());
        result.setContent(content);
        result.setDataMsg(parseMsg(content));
        result.setAckPacket(false);

        return result;
    }

    public boolean isNotEmpty(byte[] bs) {
        return !(null == bs || bs.length == 0);
    }

    /**
     * Decrypts content from offset 2 onward, which matches encode's offset 4 in the frame, writing
     * the result back into src. src must hold 2 to 18 bytes, and shorter content is zero-padded to
     * one block. With no key, or when decryption returns null, src comes back unchanged.
     */
    private static byte[] decryptPayload(byte[] src, byte[] key) {
        if (null != key && key.length > 0) {
            byte[] data = new byte[16];
            System.arraycopy(src, 2, data, 0, src.length - 2);
            byte[] decrypt = AesCipher.decryptWithKey(data, "AES/ECB/NoPadding", key);
            if (null == decrypt) {
                return src;
            }
            System.arraycopy(decrypt, 0, src, 2, src.length - 2);
        }
        return src;
    }

}
