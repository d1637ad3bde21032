/*
 * Builds the Wi-Fi provisioning command for the scale. The ssid and password are checked,
 * converted to bytes and passed through ChecksumUtil.withChecksum, then laid out as tagged,
 * length-prefixed fields and wrapped in a SettingMsg for PushWifiConfig. encodeCmdBytes returns
 * null instead of bytes whenever either value is missing or too long, so callers must handle a
 * null result. getCmd reports the same command that the bytes carry.
 */
package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.device.proto.a6.packet.SettingMsg;
import com.calrovia.plugin.ble.utils.ByteUtils;
import com.calrovia.plugin.ble.utils.ChecksumUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * wifi 配网信息
 */
public class WSConfigSetting extends LSDeviceSyncSetting {
    private String ssid;
    private String password;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return "WSConfigSetting{" +
                ", ssid='" + ssid + '\'' +
                ", password='" + password + '\'' +
                '}';
    }

    public WSConfigSetting() {
    }

    public WSConfigSetting(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    @Override
    public byte[] encodeCmdBytes() {
        // A null or empty ssid or password produces null, not an empty payload.
        if(ssid == null || ssid.length() == 0){
            return null;
        }
        if(password == null || password.length() == 0){
            return null;
        }
        byte[] ssidBytes = ByteUtils.toBytes(ssid);
        byte[] passwordBytes = ByteUtils.toBytes(password);
        // The limits apply to the raw bytes before any checksum is added, so a 32-byte ssid passes
        // and a 33-byte one is rejected.
        if(ssidBytes.length > 32 || passwordBytes.length > 64){
            System.err.println("parameter error, length exceeds limit");
            return null;
        }
        byte[] ssidWithChecksumBytes = ChecksumUtil.withChecksum(ssidBytes);
        byte[] passwordWithChecksumBytes = ChecksumUtil.withChecksum(passwordBytes);

        // The 20 spare bytes beyond the two field bodies cover the four tag and length bytes, and
        // the copy below trims the unused tail.
        ByteBuffer buffer =
                ByteBuffer.allocate(20 + ssidWithChecksumBytes.length + passwordWithChecksumBytes.length).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) 2);
        buffer.put((byte) 1);
        // This length byte counts the checksummed bytes, not the raw ssid bytes.
        buffer.put((byte) ssidWithChecksumBytes.length);
        buffer.put(ssidWithChecksumBytes);

        buffer.put((byte) 2);
        buffer.put((byte) passwordWithChecksumBytes.length);
        buffer.put(passwordWithChecksumBytes);

        byte[] content = Arrays.copyOf(buffer.array(), buffer.position());
        return new SettingMsg(LSScaleCmd.PushWifiConfig, content).encode(null);
    }

    @Override
    public int getCmd() {
        return LSScaleCmd.PushWifiConfig.getValue();
    }
}
