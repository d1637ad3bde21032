/*
 * Builds the frame that selects a watch face, choosing the format from isNewTracker. For a new
 * tracker it wraps a SetWatchFace payload in a Cavo setting frame and uses that frame's message
 * key. Otherwise it sends [0xA1, style command].
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoConfigCmd;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoControlCmd;
import com.calrovia.plugin.ble.data.tracker.m6.ATCavoSetting;

/**
 * Switches the watch face. A new tracker gets the Cavo SetWatchFace frame with the 0-based index;
 * others get [0xA1, style command].
 */
public class ATDialStyleSetting extends LSDeviceSyncSetting {

    private ATDialStyle dialStyle;

    public ATDialStyleSetting(ATDialStyle dialStyle) {
        this.dialStyle = dialStyle;
    }

    public ATDialStyle getDialStyle() {
        return dialStyle;
    }

    @Override
    public String toString() {
        return "ATDialStyleSetting{" +
                "dialStyle=" + dialStyle +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        if (dialStyle == null) {
            return null;
        }
        // Styles are numbered from 1 but the new payload uses a 0-based index; for example, Style3
        // becomes byte 2.
        if (isNewTracker()) {
            byte[] payload = new byte[]{(byte) ATCavoConfigCmd.SetWatchFace.getValue(), 0x00, 0x01,
                    (byte) (dialStyle.getCommand() - 1)};
            ATCavoSetting cavoSetting = new ATCavoSetting(ATCavoControlCmd.Setting.getValue(), payload);
            // The MAC is copied before the key is read, so the Cavo frame is addressed to this
            // device.
            cavoSetting.setDeviceMac(this.getDeviceMac());
            // The key is saved here, so for a new tracker getMsgKey returns the wrapped frame's
            // key only after encodeCmdBytes has run.
            this.msgKey = cavoSetting.getMsgKey();
            return cavoSetting.encodeCmdBytes();
        }
        return new byte[]{(byte) getCmd(), (byte) dialStyle.getCommand()};
    }

    @Override
    public String getMsgKey() {
        // This branch uses the same isNewTracker test as encodeCmdBytes, so the key always matches
        // the frame format that was sent.
        if (isNewTracker()) {
            return msgKey;
        }
        return super.getMsgKey();
    }

    @Override
    public int getCmd() {
        cmd = 0xA1;
        return cmd;
    }
}
