/*
 * Parses and builds the framed scale protocol. Each frame holds a command byte, then a length byte
 * covering the three header bytes plus the payload. Next comes a byte with the last frame index in
 * its high nibble and this frame's index in its low nibble, then the payload and a little-endian
 * CRC16. The constructors decode the first frame. A frame count of zero completes the packet at
 * once; otherwise appendBytes adds later frames to a buffer until the frame whose index equals the
 * count arrives. encoding does the reverse, cutting outgoing data into frames of at most 15
 * payload bytes.
 */
package com.calrovia.plugin.ble.device.proto.hw;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.data.scale.HWScaleCmd;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class HWPacket extends IDeviceData {

    private byte[] srcData;
    private int cmd;
    private int len;
    /**
     * The high nibble holds the index of the last frame, so 0 means the packet is a single frame.
     */
    private int frameCount;//半字节
    private int frameIndex;//半字节
    private byte[] payload;
    private int crc;
    //包是否完整
    private boolean completed;
    private ByteBuffer buffer;
    private UUID uuid;
    private byte[] encryptKey;
    //需要解密的包数据
    private boolean isEncrypt;
    private byte[] decryptBytes;
    private HWScaleCmd scaleCmd;

    public HWScaleCmd getScaleCmd() {
        return scaleCmd;
    }

    public void setScaleCmd(HWScaleCmd scaleCmd) {
        this.scaleCmd = scaleCmd;
    }

    public byte[] getDecryptBytes() {
        return decryptBytes;
    }

    public void setDecryptBytes(byte[] decryptBytes) {
        this.decryptBytes = decryptBytes;
    }

    public boolean isEncrypt() {
        return isEncrypt;
    }

    public void setEncrypt(boolean encrypt) {
        isEncrypt = encrypt;
    }

    public byte[] getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(byte[] encryptKey) {
        this.encryptKey = encryptKey;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public byte[] getSrcData() {
        return srcData;
    }

    @Override
    public void setSrcData(byte[] srcData) {
        this.srcData = srcData;
    }

    @Override
    public int getCmd() {
        return cmd;
    }

    @Override
    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getCrc() {
        return crc;
    }

    public void setCrc(int crc) {
        this.crc = crc;
    }

    @Override
    public String toString() {
        return "HWPacket{" +
                ", cmd=" + cmd +
                ", len=" + len +
                ", frameCount=" + frameCount +
                ", frameIndex=" + frameIndex +
                ", payload=" + ByteUtils.byte2hexString(payload) +
                ", crc=" + crc +
                ", completed=" + completed +
                ", isEncrypt=" + isEncrypt +
                ", scaleCmd=" + scaleCmd +
                ", decryptBytes=" + ByteUtils.byte2hexString(decryptBytes) +
                '}';
    }

    public HWPacket(byte[] srcData, UUID uuid) {
        this.srcData = srcData;
        decoding();
        // uuid is assigned after decoding, so decoding cannot depend on it.
        this.uuid = uuid;
    }

    public HWPacket(byte[] srcData) {
        this.srcData = srcData;
        decoding();
    }

    private void decoding() {
        if (srcData == null || srcData.length == 0) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.LITTLE_ENDIAN);

        //cmd 0
        this.cmd = ByteUtils.toUnsignedInt(buffer.get());
        //cmd 0x CD 表示这个包要解密
        isEncrypt = false;
        if (cmd == 0xCD) {
            isEncrypt = true;
        }
        //len
        this.len = ByteUtils.toUnsignedInt(buffer.get());
        // 1
        int u8Count = ByteUtils.toUnsignedInt(buffer.get());
        this.frameCount = (u8Count & 0xF0) >> 4;//取高4位
        this.frameIndex = (u8Count & 0x0F);//取低4位

        byte[] tempValue = null;
        // A length of 3 or less means no payload. A declared payload longer than the bytes present
        // stops decoding, leaving completed false and no buffer.
        if (len > 3) {
            if (len - 3 > buffer.remaining()) {
                return;
            }
            tempValue = new byte[len - 3];
            buffer.get(tempValue, 0, tempValue.length);
        }
        // Without two CRC bytes, decoding stops here, so even a correctly sized payload is
        // discarded.
        if (buffer.remaining() < 2) {
            return;
        }
        //最后校验
        this.crc = ByteUtils.toUnsignedShort(buffer.getShort());

        // For a single frame, payload can still be null when len was 3 or less, and scaleCmd is
        // set only from the first byte of a non-empty payload.
        if (this.frameCount == 0) {
            this.completed = true;
            this.payload = tempValue;
            this.buffer = null;

            if (payload != null && payload.length > 0) {
                scaleCmd = HWScaleCmd.getScaleCmd(ByteUtils.toUnsignedInt(payload[0]));
            }
        } else if (tempValue != null && tempValue.length > 0) {
            this.completed = false;
            // Capacity allows 18 bytes per frame, so a frameCount of 2 gives 54 bytes. A first
            // frame with no payload leaves buffer null, and appendBytes then ignores every later
            // frame.
            int cap = (frameCount + 1) * 18;
            this.buffer = ByteBuffer.allocate(cap);
            this.buffer.put(tempValue);
        }
    }

    public void appendBytes(byte[] srcData) {
        if (srcData == null || srcData.length < 3 || this.buffer == null) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.LITTLE_ENDIAN);

        //cmd 0, skipped
        buffer.get();
        //len
        int len = ByteUtils.toUnsignedInt(buffer.get());
        // 1
        int u8Count = ByteUtils.toUnsignedInt(buffer.get());

        int frameCount = (u8Count & 0xF0) >> 4;//取高4位
        int frameIndex = (u8Count & 0x0F);//取低4位

        // Malformed frames and frames that do not fit are dropped silently, leaving the packet
        // incomplete. Frames are appended in arrival order, and frameIndex is not checked for
        // sequence.
        if (len < 3 || len - 3 > buffer.remaining()) {
            return;
        }
        byte[] tempValue = new byte[len - 3];
        buffer.get(tempValue, 0, tempValue.length);

        if (buffer.remaining() < 2 || tempValue.length > this.buffer.remaining()) {
            return;
        }
        //crc, skipped
        buffer.getShort();
        this.buffer.put(tempValue);

        // Completion uses the nibbles of the frame just appended, not the values from the first
        // frame.
        if (frameIndex == frameCount) {
            this.completed = true;
            // Copies only the written part of the buffer, and srcData is then replaced by the
            // joined payload.
            this.payload = Arrays.copyOf(this.buffer.array(),this.buffer.position());
            if (payload.length > 0) {
                scaleCmd = HWScaleCmd.getScaleCmd(ByteUtils.toUnsignedInt(payload[0]));
            }
            this.srcData = payload;
            System.err.println("payload=" + ByteUtils.bytesToHexString(payload) + "; len=" + payload.length);
        }

    }

    public static ArrayList<byte[]> encoding(byte[] data, boolean isEncrypt) {
        if (data == null) {
            return null;
        }
        ArrayList<byte[]> datas = new ArrayList<>();
        int max = 15;
        // The frame count is the ceiling of data.length / 15, with a minimum of 1. For example, 40
        // bytes give 3 frames of 15, 15 and 10 bytes, and empty data gives one 5-byte frame with
        // no payload.
        int count = data.length / max;
        if (data.length % max > 0) {
            count++;
        }
        count = count == 0 ? 1 : count;
        int currIndex = 0;
        for (int i = 0; i < count; i++) {
            int nextIndex = currIndex + max;
            // The last chunk takes whatever remains; when data.length is a multiple of 15, every
            // chunk is full.
            int currentLen = nextIndex > data.length ? data.length - currIndex : max;

            byte[] encodeBytes = new byte[currentLen + 5];
            if (isEncrypt) {
                encodeBytes[0] = (byte) 0xdc;//执行命令
            } else {
                encodeBytes[0] = (byte) 0xdb;//执行命令
            }
            // Each frame is its chunk plus 5 bytes (3 header bytes and 2 CRC bytes), and the
            // length byte leaves out the CRC.
            encodeBytes[1] = (byte) (currentLen + 3);//长度
            byte b = (byte) (count - 1);// 假如 count = 1比如转发体测成功，帧数count1 所以再减1
            byte b1 = (byte) (i & 0xF);

            // frame count in the high nibble, frame index in the low nibble
            b = (byte) (b << 4);
            // The shifted count has a zero low nibble, so adding the index is the same as OR-ing
            // it in. For example, the third of 3 frames (i = 2) gives (2 << 4) + 2 = 0x22. Above
            // 16 frames, both values keep only their low four bits.
            byte b2 = (byte) (b + b1);

            encodeBytes[2] = b2;

            for (int j = 0; j < currentLen; j++) {
                encodeBytes[j + 3] = data[currIndex + j];
            }
            //校验
            int crc16 = HwUtils.getCRC16(encodeBytes, encodeBytes.length - 2);
            encodeBytes[encodeBytes.length - 2] = (byte) (crc16 & 0xFF);
            encodeBytes[encodeBytes.length - 1] = (byte) ((crc16 >> 8) & 0xFF);
            currIndex = nextIndex;
            datas.add(encodeBytes);
        }

        return datas;
    }

    public static ArrayList<byte[]> encoding(byte[] data, boolean isEncrypt, boolean isPushCmd) {
        if (data == null) {
            return null;
        }
        ArrayList<byte[]> datas = new ArrayList<>();
        int max = 15;
        int count = data.length / max;
        if (data.length % max > 0) {
            count++;
        }
        count = count == 0 ? 1 : count;
        int currIndex = 0;
        for (int i = 0; i < count; i++) {
            int nextIndex = currIndex + max;
            int currentLen = nextIndex > data.length ? data.length - currIndex : max;

            byte[] encodeBytes = new byte[currentLen + 5];

            if (isEncrypt) {
                encodeBytes[0] = (byte) 0xdc;//执行命令
            } else {
                encodeBytes[0] = (byte) 0xdb;//执行命令
            }

            // Identical to the two-argument encoding, except that the length byte is the chunk
            // length plus 2 rather than plus 3.
            encodeBytes[1] = (byte) (currentLen + 2);//长度
            byte b = (byte) (count - 1);// 假如 count = 1比如转发体测成功，帧数count1 所以再减1
            byte b1 = (byte) (i & 0xF);

            // frame count in the high nibble, frame index in the low nibble
            b = (byte) (b << 4);
            byte b2 = (byte) (b + b1);

            encodeBytes[2] = b2;

            for (int j = 0; j < currentLen; j++) {
                encodeBytes[j + 3] = data[currIndex + j];
            }
            //校验
            int crc16 = HwUtils.getCRC16(encodeBytes, encodeBytes.length - 2);
            encodeBytes[encodeBytes.length - 2] = (byte) (crc16 & 0xFF);
            encodeBytes[encodeBytes.length - 1] = (byte) ((crc16 >> 8) & 0xFF);
            currIndex = nextIndex;
            datas.add(encodeBytes);
        }

        return datas;
    }


}
