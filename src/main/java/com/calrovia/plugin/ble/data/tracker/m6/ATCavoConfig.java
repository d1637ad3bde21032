/*
 * Builds a configuration frame: a command byte, a big-endian 16-bit length, then at most one value
 * byte.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

import java.nio.ByteBuffer;

public class ATCavoConfig extends ATCavoData {
    private int value;


    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public  ATCavoConfig (ATCavoConfigCmd  settingCmd ){
        this.cmd = settingCmd.getValue();
        // -1 marks "no value", so the frame carries no payload until setValue is called.
        value = -1;
    }

    @Override
    public String toString() {
        return "ATCavoConfig{" +
                ", cmd=" + cmd +
                ", value=" + value +
                '}';
    }

    @Override
    public byte[] toBytes() {
        byte[] valueData = null;
        int valueLength = 0;
        // Only the low 8 bits are sent. For example, value 1 gives {cmd, 0, 1, 1}, while an unset
        // value gives {cmd, 0, 0}.
        if(value!=-1){
            valueData = new byte[1];
            valueData[0] =(byte) this.value;
             valueLength = valueData.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(3+valueLength);
        buffer.put((byte)  cmd);
        buffer.putShort((short)valueLength);
        if(valueLength>0){
            buffer.put(valueData);
        }
        return  buffer.array();

    }
}
