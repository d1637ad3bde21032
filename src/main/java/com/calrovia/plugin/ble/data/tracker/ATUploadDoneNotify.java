/*
 * Reads a three-byte upload-finished notification: a command byte, a data-type byte mapped through
 * ATDataQueryCmd.getDataType, and a reserved byte.
 */
package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.data.tracker.setting.ATDataQueryCmd;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ATUploadDoneNotify extends ATDeviceData {
    private ATDataQueryCmd dataType;
    private int reserved;

    public ATDataQueryCmd getDataType() {
        return dataType;
    }

    public void setDataType(ATDataQueryCmd dataType) {
        this.dataType = dataType;
    }

    public int getReserved() {
        return reserved;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    @Override
    public String toString() {
        return "ATUploadDoneNotify{" +
                "dataType=" + dataType +
                ", reserved=" + reserved +
                '}';
    }

    public ATUploadDoneNotify(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {
        if (data != null && data.length > 0) {
            // A packet shorter than three bytes makes get throw BufferUnderflowException. The
            // exception is caught and printed, so fields read before it keep their new values and
            // the rest keep their old ones.
            try {
                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
                this.cmd = toUnsignedInt(buffer.get());
                // The byte is read unsigned (0 to 255) before the lookup.
                this.dataType = ATDataQueryCmd.getDataType(toUnsignedInt(buffer.get()));
                this.reserved = toUnsignedInt(buffer.get());

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
