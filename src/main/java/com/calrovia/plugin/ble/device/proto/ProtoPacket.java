/*
 * Holds the fields of one protocol packet or frame. These are header values such as tag, command
 * version, serial number and command word; the frame's position and lengths within the whole; the
 * payload bytes; and expected and actual CRC strings with a verified flag. Every value is set
 * separately through setters, with no checks linking them. Callers therefore keep frame numbers,
 * counts, lengths and verification consistent themselves.
 */
package com.calrovia.plugin.ble.device.proto;

import com.calrovia.plugin.ble.utils.ByteUtils;

public class ProtoPacket {
    //命令版本
    private String commandVersion;
    //数据序列号
    private String packetSerialNumber;
    //总包数据量
    private int totalPacketLength;
    //当前子包序列号
    private int frameSerialNumber;
    //当前子包长度
    private int frameLength;
    //命令字
    private String packetCommand;
    //是否验证通过
    private boolean verified;
    //总子包数
    private int frameCount;
    private int dataType;
    /**
     * Payload; the setter keeps the caller's array reference and the getter hands back that same
     * array, so later changes made by either side show through.
     */
    private byte[] contentData;
    // 存放实际的 CRC 值
    private String actualCRC;
    // 存放预期的 CRC 值
    private String expectCRC;

    public String getActualCRC() {
        return actualCRC;
    }

    public void setActualCRC(String actualCRC) {
        this.actualCRC = actualCRC;
    }

    public String getExpectCRC() {
        return expectCRC;
    }

    public void setExpectCRC(String expectCRC) {
        this.expectCRC = expectCRC;
    }

    public String getPacketCommand() {
        return packetCommand;
    }

    public void setPacketCommand(String packetCommand) {
        this.packetCommand = packetCommand;
    }

    public String getPacketSerialNumber() {
        return packetSerialNumber;
    }

    public void setPacketSerialNumber(String packetSerialNumber) {
        this.packetSerialNumber = packetSerialNumber;
    }

    public int getTotalPacketLength() {
        return totalPacketLength;
    }

    /**
     * Stored as a plain int with no range check, so a negative or oversized length is kept exactly
     * as given.
     */
    public void setTotalPacketLength(int totalPacketLength) {
        this.totalPacketLength = totalPacketLength;
    }

    public int getFrameSerialNumber() {
        return frameSerialNumber;
    }

    public void setFrameSerialNumber(int frameSerialNumber) {
        this.frameSerialNumber = frameSerialNumber;
    }

    public int getFrameLength() {
        return frameLength;
    }

    public void setFrameLength(int frameLength) {
        this.frameLength = frameLength;
    }

    /**
     * protocolTag is declared below the accessors; Java resolves fields regardless of declaration
     * order, so this getter and setter work normally.
     */
    public String getProtocolTag() {
        return protocolTag;
    }

    public void setProtocolTag(String protocolTag) {
        this.protocolTag = protocolTag;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Stored independently; nothing in this class compares expectCRC with actualCRC to set this
     * flag.
     */
    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public String getCommandVersion() {
        return commandVersion;
    }

    public void setCommandVersion(String commandVersion) {
        this.commandVersion = commandVersion;
    }

    //协议头
    private String protocolTag;

    public byte[] getContentData() {
        return contentData;
    }

    public void setContentData(byte[] contentData) {
        this.contentData = contentData;
    }

    @Override
    public String toString() {
        // Prints every field except protocolTag; contentData is formatted with
        // ByteUtils.bytesToString instead of the array's default identity text.
        return "IProtoPacket{" +
                "commandVersion='" + commandVersion + '\'' +
                ", packetSerialNumber='" + packetSerialNumber + '\'' +
                ", totalPacketLength=" + totalPacketLength +
                ", frameSerialNumber=" + frameSerialNumber +
                ", frameLength=" + frameLength +
                ", packetCommand='" + packetCommand + '\'' +
                ", isVerified=" + verified +
                ", frameCount=" + frameCount +
                ", dataType=" + dataType +
                ", contentData=" + ByteUtils.bytesToString(contentData) +
                ", actualCRC='" + actualCRC + '\'' +
                ", expectCRC='" + expectCRC + '\'' +
                '}';
    }

}
