package com.calrovia.plugin.ble.data.tracker.msg;

/**
 * A QR code of a custom message: a title and the encoded content.
 */
public class ATQrCodeItem {

    private String title;
    private String content;

    /**
     * No setters exist, so the title and content stay as built, nulls included.
     */
    public ATQrCodeItem(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
