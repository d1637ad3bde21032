/*
 * Sends a per-user goal to the scale as a SettingMsg for PushTarget. The four-byte payload holds
 * the user number, the target type, then the target value scaled into a short, and getCmd returns
 * the same command. The no-argument constructor leaves all three fields at zero until setters run.
 */
package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.device.proto.a6.packet.SettingMsg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class WSTargetSetting extends LSDeviceSyncSetting {
    private int userNumber;
    private int targetType;
    private float targetValue;

    public int getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public float getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(float targetValue) {
        this.targetValue = targetValue;
    }

    @Override
    public String toString() {
        return "ScaleTargetSetting{" +
                "userNumber=" + userNumber +
                ", targetType=" + targetType +
                ", targetValue=" + targetValue +
                '}';
    }

    public WSTargetSetting(int userNumber, int targetType, float targetValue) {
        this.userNumber = userNumber;
        this.targetType = targetType;
        this.targetValue = targetValue;
    }

    public WSTargetSetting() {
    }

    @Override
    public byte[] encodeCmdBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        // userNumber and targetType are each cut to their low eight bits.
        buffer.put((byte) userNumber);
        buffer.put((byte) targetType);
        // The value is multiplied by 100 and truncated toward zero, so 65.5 becomes 6550 and
        // 65.559 becomes 6555. Anything past 327.67 exceeds the short range and wraps.
        buffer.putShort((short) (targetValue * 100));

        byte[] content = Arrays.copyOf(buffer.array(), buffer.position());
        return new SettingMsg(LSScaleCmd.PushTarget, content).encode(null);
    }

    @Override
    public int getCmd() {
        return LSScaleCmd.PushTarget.getValue();
    }
}
