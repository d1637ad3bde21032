/*
 * Presents one file-transfer frame through the ATFileSetting interface. The command, the encoded
 * bytes and the message key are all taken from the wrapped ATFileData.
 */
package com.calrovia.plugin.ble.data.tracker.file;

import com.calrovia.plugin.ble.data.tracker.setting.ATFileSetting;

public class ATFileSyncSetting extends ATFileSetting {
    public ATFileData getFileData() {
        return fileData;
    }

    public void setFileData(ATFileData fileData) {
        this.fileData = fileData;
    }

    private ATFileData fileData;


    @Override
    public String toString() {
        return "ATFileRespSetting{" +
                "fileData=" + fileData +
                ", cmd=" + cmd +
                ", deviceModel='" + deviceModel + '\'' +
                ", msgKey='" + msgKey + '\'' +
                '}';
    }


    @Override
    public byte[] encodeCmdBytes() {
        // With no frame or a zero command nothing is encoded; an exception from toBytes is printed
        // and also gives null.
        if (fileData == null || fileData.getCmd() == 0) return null;
        try {
            return   fileData.toBytes();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public int getCmd() {
        // The inherited cmd field is overwritten on each call, so it follows the wrapped frame.
        if (fileData != null) {
            cmd = fileData.getCmd();
        } else {
            cmd = 0;
        }
        return cmd;
    }

    @Override
    public String getMsgKey() {
        String msg = super.getMsgKey();
        if (fileData != null) {
            if (msg == null) {
                msg = "#";
            }
            // The session id is padded to four digits: session 7 with key "abc" gives "0007-abc",
            // and a null key becomes "#", giving "0007-#".
            msg = String.format("%04d-%s", fileData.getSessionId(), msg);
        }
        return msg;
    }


}
