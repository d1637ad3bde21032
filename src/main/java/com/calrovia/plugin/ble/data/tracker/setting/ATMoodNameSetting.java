/*
 * Builds the command that sets the device name: command 178, subtype 0x02, then the name bytes
 * with no length field. Encoding returns null for a null or empty name. It also returns null when
 * the name's encoded form is longer than 21 bytes.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import android.util.Log;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ATMoodNameSetting extends LSDeviceSyncSetting {

    private final int FIXED_LENGTH=7;
    private final int type = 0x02;//BLE_MOOD_TYPE_DEVICENAME = 0x02   设备名称
    private String devName;

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public ATMoodNameSetting(String mDevName) {
        this.devName = mDevName;
    }


    @Override
    public int getCmd() {
        this.cmd = 178;
        return cmd;
    }

    @Override
    public byte[] encodeCmdBytes() {
        if(this.devName == null || this.devName.length()==0)
            return null;
        byte[] nameBytes = ByteUtils.stringToBytes(this.devName);
        // The 21 limit is checked on the encoded bytes, not on the character count of the string.
        if(nameBytes.length>21){
            Log.e("LS-BLE","failed to set device name,the length is too long="+ nameBytes.length+"; str="+this.devName);
            return null;
        }
        // FIXED_LENGTH - 5 is 2, room for the command and subtype bytes; a 10-byte name gives a
        // 12-byte buffer.
        ByteBuffer buffer=ByteBuffer.allocate(FIXED_LENGTH -5+nameBytes.length).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) this.getCmd());
        buffer.put((byte)type);

        buffer.put(nameBytes);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}
