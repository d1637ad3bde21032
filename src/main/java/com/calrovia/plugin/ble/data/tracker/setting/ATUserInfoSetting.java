package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.tracker.ATUserInfo;
import com.calrovia.plugin.ble.device.proto.A5.parser.CommandEncoder;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Tracker user info (0x50), encoded by CommandEncoder.formatUserInfo. The config reply carries
 * that frame without its command byte: 4-byte UTC, weight and height as 4-byte exponent/mantissa
 * floats, target type, 4-byte target, three zero bytes, clear-data flag, a zero byte, heart-rate
 * detect flag, then start hour, start minute, end hour and end minute of the no-detect window.
 */
public class ATUserInfoSetting extends LSDeviceSyncSetting {

    private ATUserInfo userInfo;

    public ATUserInfoSetting(ATUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public ATUserInfoSetting(byte[] settingData) {
        // 27 bytes in all: UTC 4, weight 4, height 4, target type 1, target 4, three zero bytes,
        // clear flag 1, zero byte 1, detect flag 1, four time bytes. Shorter data leaves userInfo
        // null.
        if (settingData == null || settingData.length < 27) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(settingData).order(ByteOrder.BIG_ENDIAN);
        // The UTC is read past and not kept.
        buffer.getInt();
        userInfo = new ATUserInfo();
        userInfo.setWeight(ByteUtils.decodeIntToFloat(buffer.getInt()));
        userInfo.setHeight(ByteUtils.decodeIntToFloat(buffer.getInt()));
        ATEncourageType targetState = ATEncourageType.getTargetState(ByteUtils.toUnsignedInt(buffer.get()));
        userInfo.setTargetState(targetState);
        int target = buffer.getInt();
        // A step target is a plain integer. Any other type is a float, truncated toward zero.
        userInfo.setWeekTarget(targetState == ATEncourageType.Step ? target : (int) ByteUtils.decodeIntToFloat(target));
        // Skips the three zero bytes.
        buffer.position(buffer.position() + 3);
        userInfo.setClearData(ByteUtils.toUnsignedInt(buffer.get()) == 1);
        buffer.get();
        userInfo.setEnableHeartRateDetect(ByteUtils.toUnsignedInt(buffer.get()) == 1);
        userInfo.setDisableDetectStartTime(String.format("%02d:%02d", ByteUtils.toUnsignedInt(buffer.get()),
                ByteUtils.toUnsignedInt(buffer.get())));
        userInfo.setDisableDetectEndTime(String.format("%02d:%02d", ByteUtils.toUnsignedInt(buffer.get()),
                ByteUtils.toUnsignedInt(buffer.get())));
    }

    public ATUserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        return "ATUserInfoSetting{" +
                "userInfo=" + userInfo +
                '}';
    }

    @Override
    public byte[] encodeCmdBytes() {
        return CommandEncoder.formatUserInfo(userInfo);
    }

    @Override
    public int getCmd() {
        cmd = 0x50;
        return cmd;
    }
}
