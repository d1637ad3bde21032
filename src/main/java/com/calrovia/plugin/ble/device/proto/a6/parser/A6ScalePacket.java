/*
 * Frames A6 messages. A frame is a control byte, a length byte and that many content bytes. The
 * control byte's high nibble is the frame count and its low nibble the frame number, and a control
 * of 0 marks an acknowledgement. Incoming frames enter through the byte-array constructor and are
 * joined by appendBytes or mergePackets. Once the content is whole, parseScaleMsg picks a message
 * class from its leading 2-byte command. Outgoing messages set content and frameCount on a packet
 * built with the boolean constructor and then call encode.
 */
package com.calrovia.plugin.ble.device.proto.A6.parser;

import com.calrovia.plugin.ble.data.scale.LSScaleCmd;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;

public class A6ScalePacket implements A6ScaleEncoder {

    private int control;
    private int frameNum;
    private int frameCount;
    private int len;
    private byte[] content;
    private boolean ackPacket;
    private A6ScaleMsg dataMsg;

    public A6ScaleMsg getDataMsg() {
        return dataMsg;
    }

    public void setDataMsg(A6ScaleMsg dataMsg) {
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

    public int getControl() {
        return control;
    }

    public void setControl(int control) {
        this.control = control;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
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

    public A6ScalePacket(byte[] src) {
        if (src == null || src.length == 0) {
            return;
        }
        ByteBuffer buf = ByteBuffer.wrap(src).order(ByteOrder.BIG_ENDIAN);
        control = toUnsignedInt(buf.get());
        len = toUnsignedInt(buf.get());
        content = new byte[len];
        // Throws BufferUnderflowException when src holds fewer than 2 + len bytes.
        buf.get(content, 0, len);
        frameNum = control & 0x0F;
        // Example: control 0x21 gives frameNum 1 and frameCount 2.
        frameCount = (control & 0xF0) >> 4;
        if (control == 0x0) {
            this.ackPacket = true;
            this.dataMsg = null;
        } else if (frameCount == 1) {
            dataMsg = parseScaleMsg(content);
        }

    }

    public void appendBytes(byte[] src) {
        if (src == null || src.length == 0) {
            return;
        }
        ByteBuffer buf = ByteBuffer.wrap(src).order(ByteOrder.BIG_ENDIAN);
        int control = toUnsignedInt(buf.get());
        int len = toUnsignedInt(buf.get());
        byte[] content = new byte[len];
        buf.get(content, 0, len);
        System.err.println("appendBytes >> " + ByteUtils.byte2hex(content));
        // this.content must already be set by the byte-array constructor from a non-empty frame,
        // or this throws NullPointerException. frameCount is not reread from the new frame.
        byte[] mergeBytes = new byte[content.length+this.content.length];
        System.arraycopy(this.content, 0, mergeBytes, 0, this.content.length);
        System.arraycopy(content, 0, mergeBytes, this.content.length, content.length);
        System.err.println("mergeBytes >> " + ByteUtils.byte2hex(mergeBytes));
        this.content = mergeBytes;
        frameNum = control & 0x0F;
        // Example: a first frame with control 0x20 sets frameCount 2. Appending a frame with
        // control 0x21 gives frameNum 1, which equals 2 - 1, so the joined content is parsed.
        if (frameNum == frameCount - 1) {

            dataMsg = parseScaleMsg(this.content);
        }
    }

    public A6ScalePacket(boolean ackPacket) {
        this.ackPacket = ackPacket;
    }

    public static int toUnsignedInt(byte x) {
        return (x & 0xFF);
    }

    public static int toUnsignedInt(short x) {
        return (x & 0xFFFF);
    }

    @Override
    public byte[] encode() {
        // Returns null when there is no content, and each message encode then returns null as
        // well.
        if (content == null || content.length <= 0) {
            return null;
        }
        if (this.isAckPacket()) {
            ByteBuffer buf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            buf.put((byte) 0x0);
            // Content may be at most 18 bytes so it fits the 20-byte buffer beside the control and
            // length bytes; more makes put throw BufferOverflowException.
            buf.put((byte) content.length);
            buf.put(content);
            return Arrays.copyOf(buf.array(), buf.position());
        } else {
            /**
             *   0-3位：   代表包序
             7-4位：代表总包数
             */
            this.control = ((this.frameCount << 4) & 0XF0 | (frameNum & 0X0F));
            ByteBuffer buf = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
            buf.put((byte) control);
            buf.put((byte) (content.length));
            buf.put(content);
            return Arrays.copyOf(buf.array(), buf.position());
        }

    }

    public static A6ScaleMsg parseScaleMsg(byte[] content) {
        if (content == null || content.length < 2) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(content).order(ByteOrder.BIG_ENDIAN);
        int cmd = toUnsignedInt(buffer.getShort());
        if (LSScaleCmd.RequestInit.getValue() == cmd) {
            return new A6InitMsg(content);
        }
        if (LSScaleCmd.RequestAuth.getValue() == cmd) {
            return new A6LoginMsg(content);
        }
        if (LSScaleCmd.ResponseBind.getValue() == cmd) {
            return new A6BindMsg(content);
        }
        if (LSScaleCmd.ResponseDeviceID.getValue() == cmd) {
            return new A6RegisterMsg(content);
        }
        if (LSScaleCmd.MeasureData.getValue() == cmd || LSScaleCmd.MeasureDataBpm.getValue() == cmd
                || LSScaleCmd.StartMeasuringResp.getValue() == cmd || LSScaleCmd.HeartbeatData.getValue() == cmd
                || LSScaleCmd.BloodOxygenData.getValue() == cmd || LSScaleCmd.PlethysmogramData.getValue() == cmd
        ) {
            return new A6SyncMsg(content);
        }
        if (LSScaleCmd.ResponseSetting.getValue() == cmd || LSScaleCmd.ResponseSettingBpm.getValue() == cmd) {
            return new A6SettingMsg(content);
        }
        if (LSScaleCmd.MeasurementStatus.getValue() == cmd || LSScaleCmd.ErrorStatus.getValue() == cmd) {
            return new A6BpmMsg(content);
        }
        return null;
    }

    public static byte[] ackConfirm(boolean state) {
        // Follows the ack frame layout: control 0, length 1, then 1 for true or 2 for false.
        byte[] dv = new byte[]{0x0, 0x1, (byte) (state ? 0x1 : 0x02)};
        return dv;
    }

    /**
     * 获得设备编号
     */
    public static String getDeviceId(String verifyCode, String mDeviceAddress) {
        if (verifyCode == null || mDeviceAddress == null) {
            return null;
        }

        String mac = mDeviceAddress.replace(":", "");
        long longMac = Long.parseLong(mac, 16);
        long longCode = Long.parseLong(verifyCode, 16);
        // Example: address "00:00:00:00:00:0F" gives 0xF and verifyCode "01" gives 0x1, so the XOR
        // is 0xE and toHexString yields "e" before ByteUtils.formatWithZero is given width 12.
        // Either input that is not hex throws NumberFormatException.
        long deviceId = (longMac ^ longCode);
        String hexId = Long.toHexString(deviceId);
        return ByteUtils.formatWithZero(hexId, 12);
    }

    public boolean isCompleted() {
        if (isAckPacket()) {
            return true;
        }
        // A single-frame packet has frameNum 0 and frameCount 1, so it counts as complete.
        return (this.frameNum == this.frameCount - 1);
    }

    /**
     * 合并
     */
    public static A6ScalePacket mergePackets(Map<Integer, A6ScalePacket> packets) {
        // null can only match the byte[] constructor, which returns at once and leaves every field
        // at its default.
        A6ScalePacket groupPacket = new A6ScalePacket(null);
        int maxLen = packets.size() * 20;
        // Capacity assumes each packet's content is at most 20 bytes. The byte order has no
        // effect, as only byte arrays are written.
        ByteBuffer buffer = ByteBuffer.allocate(maxLen).order(ByteOrder.LITTLE_ENDIAN);
        // Contents are joined in the map's iteration order, so the map must yield packets in frame
        // order, for example a TreeMap keyed by frame number.
        for (A6ScalePacket packet : packets.values()) {
            if (packet.getFrameNum() == 0) {
                groupPacket.setFrameCount(packet.getFrameCount());
                groupPacket.setControl(packet.control);
            }
            byte[] content = packet.getContent();
            if (content != null && content.length > 0) {
                buffer.put(content);
            }
        }
        byte[] content = Arrays.copyOf(buffer.array(), buffer.position());
        groupPacket.setContent(content);
        groupPacket.setDataMsg(parseScaleMsg(content));
        groupPacket.setAckPacket(false);
        return groupPacket;
    }
}
