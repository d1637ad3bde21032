/*
 * Parses a work-state report into ATWorkingItem objects and builds the reply packet. The report is
 * a command byte, a type byte, a state byte and a count byte, followed by 6-byte records, each
 * holding an action, a 4-byte time and a flag. formatRespPacket echoes the cmd, type and state
 * stored by parse, so it reflects whichever packet was parsed last.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ATWorkStateData extends ATDeviceData {
    private int type;
    private int state;
    private List<ATWorkingItem> items;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public List<ATWorkingItem> getItems() {
        return items;
    }

    public void setItems(List<ATWorkingItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "ATWorkStateData{" +
                "type=" + type +
                ", state=" + state +
                ", items=" + items +
                '}';
    }

    public ATWorkStateData(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {
        if (data != null && data.length > 0) {
            try {
                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
                this.cmd = toUnsignedInt(buffer.get());
                this.type = toUnsignedInt(buffer.get());
                this.state = toUnsignedInt(buffer.get());
                // The count byte only decides whether any records are read at all. After that the
                // loop runs while six bytes remain, so the number of items follows the packet
                // length: a count of 1 in a 16-byte packet yields two items.
                int item_size = toUnsignedInt(buffer.get());
                if (item_size > 0) {
                    items = new ArrayList<>();
                    // The do-while reads one record before checking. With fewer than 6 bytes left,
                    // the underflow is caught and items keeps the records already added; the loop
                    // condition measures srcData, not data.
                    do {
                        ATWorkingItem item = new ATWorkingItem();
                        item.setAction(toUnsignedInt(buffer.get()));
                        // The time is read as a 4-byte int in the buffer's byte order.
                        int utc = buffer.getInt();
                        item.setUtc(utc);
                        item.setFlag(toUnsignedInt(buffer.get()));
                        items.add(item);
                    } while ((srcData.length - buffer.position()) >= 6);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public byte[] formatRespPacket(boolean result) {
        // Only four bytes are written (cmd, type, state, then 1 for true or 0 for false), and
        // copyOf trims the 20-byte buffer to those four. Each cast keeps the low 8 bits.
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) this.cmd);
        buffer.put((byte) this.type);
        buffer.put((byte) this.state);
        buffer.put((byte) (result ? 1 : 0));
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}
