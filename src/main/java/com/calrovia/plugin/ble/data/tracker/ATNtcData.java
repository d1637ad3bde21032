/*
 * Decodes a 14-byte little-endian device reply into a command byte, a response code and three
 * 32-bit readings named voltage, battery level and temperature. parse fills the inherited cmd
 * field and this class's own fields, which the accessors and toString then expose.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ATNtcData extends ATDeviceData {

    private int rspCode;
    private int volt;
    private int batLevel;
    private int temp;

    public int getRspCode() {
        return rspCode;
    }

    public void setRspCode(int rspCode) {
        this.rspCode = rspCode;
    }

    public int getVolt() {
        return volt;
    }

    public void setVolt(int volt) {
        this.volt = volt;
    }

    public int getBatLevel() {
        return batLevel;
    }

    public void setBatLevel(int batLevel) {
        this.batLevel = batLevel;
    }

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }


    @Override
    public String toString() {
        return "ATNtcData{" +

                ", rspCode=" + rspCode +
                ", volt=" + volt +
                ", batLevel=" + batLevel +
                ", temp=" + temp +
                '}';
    }

    public ATNtcData(byte[] val){
        super(val);
    }
    /**
     * Layout is byte 0 cmd, byte 1 rspCode, bytes 2–5 volt, 6–9 batLevel and 10–13 temp. A shorter
     * array throws BufferUnderflowException, which is caught and printed. Fields read before that
     * point keep their new values and the rest are left unchanged.
     */
    @Override
    public void parse(byte[] val){
        if (val == null || val.length <= 0) {
            return;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(val).order(ByteOrder.LITTLE_ENDIAN);
            this.cmd = toUnsignedInt(buffer.get());
            this.rspCode = toUnsignedInt(buffer.get());
            this.volt = buffer.getInt();
            this.batLevel = buffer.getInt();
            this.temp = buffer.getInt();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
