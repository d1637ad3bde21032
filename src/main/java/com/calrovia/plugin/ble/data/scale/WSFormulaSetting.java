/*
 * Wraps a single formula code in a SettingMsg for PushFormula, and getCmd names the same command.
 */
package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.device.proto.a6.packet.SettingMsg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class WSFormulaSetting extends LSDeviceSyncSetting {
    private int formula;

    public int getFormula() {
        return formula;
    }

    public void setFormula(int formula) {
        this.formula = formula;
    }

    @Override
    public String toString() {
        return "ScaleFormulaSetting{" +
                "formula=" + formula +
                '}';
    }

    public WSFormulaSetting(int formula) {
        this.formula = formula;
    }

    @Override
    public byte[] encodeCmdBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        // Only the low eight bits are sent, so a formula of 300 goes out as 44. The copy below
        // trims the 20-byte buffer to this one byte.
        buffer.put((byte) formula);

        byte[] content = Arrays.copyOf(buffer.array(), buffer.position());
        return new SettingMsg(LSScaleCmd.PushFormula, content).encode(null);
    }

    @Override
    public int getCmd() {
        return LSScaleCmd.PushFormula.getValue();
    }
}
