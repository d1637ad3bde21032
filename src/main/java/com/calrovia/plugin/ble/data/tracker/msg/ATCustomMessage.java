/*
 * Holds a custom push notification to send to a device. It carries a message id, a timestamp, text
 * fields, an icon bitmap, a client name and a list of QR code items. ATExpandMessage reads these
 * fields. It turns each non-null one into a tagged sub-message, in the order title, subtitle,
 * content, image, client name, then each QR item's title and data. It frames the result as a type
 * 1 packet, using utc and msgId in the header.
 */
package com.calrovia.plugin.ble.data.tracker.msg;

import android.graphics.Bitmap;

import com.calrovia.plugin.ble.data.LSAppCategory;
import com.calrovia.plugin.ble.data.LSDeviceMessage;

import java.util.List;

/**
 * 推送自定义消息
 */
public class ATCustomMessage extends LSDeviceMessage {
    /** 消息ID */
    private int msgId;
    /**
     * Seconds since the epoch, taken when the object is created. ATExpandMessage casts it to int
     * for the packet header.
     */
    private long utc = System.currentTimeMillis() / 1000;
    /** 消息标题 */
    private String title;
    /**
     * Left null by default; a null subtitle adds no SubTitle element to the packet.
     */
    private String subTitle;
    /** 消息内容 */
    private String content;
    /** 消息图标 */
    private Bitmap image;
    /** 客户端名称 */
    private String clientName;
    /** 二维码内容 */
    private List<ATQrCodeItem> qrCodes;

    public List<ATQrCodeItem> getQrCodes() {
        return qrCodes;
    }

    public void setQrCodes(List<ATQrCodeItem> qrCodes) {
        this.qrCodes = qrCodes;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    @Override
    public String toString() {
        return "ATCustomMessage{" +
                ", msgId=" + msgId +
                ", utc=" + utc +
                ", title='" + title + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", content='" + content + '\'' +
                ", image=" + image +
                ", clientName='" + clientName + '\'' +
                ", qrCodes='" + qrCodes + '\'' +
                '}';
    }


    public ATCustomMessage(LSAppCategory category) {
        super(category);
    }

    public ATCustomMessage() {
        // Uses LSAppCategory.Unknown when no category is given.
        super(LSAppCategory.Unknown);
    }
}
