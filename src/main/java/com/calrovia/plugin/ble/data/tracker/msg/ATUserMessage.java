/*
 * Holds the logged-in app user's profile (name, address, avatar) and serializes it for the tracker
 * as little-endian type-length-value items. toBytes runs each non-null field through
 * formatItemBytes in a fixed order: type 0 for the name, 1 for the address, 2 for the avatar. It
 * then concatenates the results. msgId and utc are kept on the object but are not written by
 * toBytes.
 */
package com.calrovia.plugin.ble.data.tracker.msg;

import android.graphics.Bitmap;

import com.calrovia.plugin.ble.data.LSAppCategory;
import com.calrovia.plugin.ble.data.LSDeviceMessage;
import com.calrovia.plugin.ble.utils.ImageUtils;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * App端登录用户信息
 */
public class ATUserMessage extends LSDeviceMessage {


    /**
     * Printed by toString but not encoded by toBytes.
     */
    private int msgId;

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    /**
     * UTC时间
     */
    private long utc = System.currentTimeMillis() / 1000;

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    /**
     * 用户名
     */
    private String userName;


    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


    /**
     * 地址
     */
    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * 头像
     */
    private Bitmap avatar;

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public ATUserMessage() {
        super(LSAppCategory.Unknown);
    }

    //消息内容
    private byte[] formatItemBytes(int type, byte[] data) {
        // Null or empty data yields null instead of a zero-length item.
        if (data == null || data.length == 0)
            return null;
        // Item layout is one type byte, a two-byte little-endian length and the data, so a 10-byte
        // payload becomes 13 bytes. Position equals capacity after the puts, so the copy below
        // keeps the whole item.
        ByteBuffer itemBuffer = ByteBuffer.allocate(1 + 2 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        itemBuffer.put((byte) type);
        itemBuffer.putShort((short) data.length);
        itemBuffer.put(data);
        return Arrays.copyOf(itemBuffer.array(), itemBuffer.position());
    }

    //ATMsg 消息实体
    public byte[] toBytes() {
        //循环生成message content
        int contentLen = 0;
        List<byte[]> itemBytes = new ArrayList<>();
        if (this.userName != null) {
            // A trailing NUL is appended before conversion, so the device receives a terminated
            // string and the length field counts the terminator.
            byte[] bufferBytes = formatItemBytes(0, ByteUtils.toBytes(this.userName + "\0"));
            contentLen += bufferBytes.length;
            itemBytes.add(bufferBytes);
        }
        if (this.address != null) {
            byte[] bufferBytes = formatItemBytes(1, ByteUtils.toBytes(this.address + "\0"));
            contentLen += bufferBytes.length;
            itemBytes.add(bufferBytes);
        }
        if (this.avatar != null) {
            // The avatar is converted to RGB bitmap bytes by ImageUtils before being wrapped as
            // type 2.
            byte[] bufferBytes = formatItemBytes(2, ImageUtils.image2RGBBmp(this.avatar));
            contentLen += bufferBytes.length;
            itemBytes.add(bufferBytes);
        }
        // With no field set, the method returns null rather than an empty array.
        if (contentLen <= 0 || itemBytes.size() <= 0)
            return null;
        // contentLen is the sum of the item sizes, so the buffer is filled exactly and array()
        // carries no spare bytes.
        ByteBuffer buffer = ByteBuffer.allocate(contentLen).order(ByteOrder.LITTLE_ENDIAN);
        for (byte[] bytes : itemBytes)
            buffer.put(bytes);
        return buffer.array();
    }

    @Override
    public String toString() {
        return "ATUserMessage{" +
                ", msgId=" + msgId +
                ", userName='" + userName + '\'' +
                ", address='" + address + '\'' +
                ", avatar=" + avatar +
                '}';
    }
}
