/*
 * Holds a notification to push to a tracker. The app category goes to LSDeviceMessage through the
 * constructor, while title, content and call state are set afterwards and stay null until then. No
 * encoding happens here; toString reads msgCategory from the parent alongside the three local
 * fields.
 */
package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.data.LSAppCategory;
import com.calrovia.plugin.ble.data.LSDeviceMessage;
import com.calrovia.plugin.ble.data.LSPhoneCallState;

/**
 * A text or call message pushed to a tracker.
 */
public class ATTextMessage extends LSDeviceMessage {

    private String title;
    private String content;
    /**
     * Null for messages that never call setPhoneState.
     */
    private LSPhoneCallState phoneState;

    public ATTextMessage(LSAppCategory msgCategory) {
        super(msgCategory);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public LSPhoneCallState getPhoneState() {
        return phoneState;
    }

    public void setPhoneState(LSPhoneCallState phoneState) {
        this.phoneState = phoneState;
    }

    @Override
    public String toString() {
        return "ATTextMessage{" +
                "msgCategory=" + msgCategory +
                ", title=" + title +
                ", content=" + content +
                ", phoneState=" + phoneState +
                '}';
    }
}
