/*
 * Decodes a big-endian tracker message summary frame into an options value, a count and a list of
 * message items. The constructor hands the raw bytes to the parent, and parse fills options, count
 * and items. A message-state frame yields one item with its own state byte. Any other option
 * yields unread items tagged 2, followed by read items tagged 1.
 */
package com.calrovia.plugin.ble.data.tracker.msg;

import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ATMsgSummary extends ATDeviceData {
    /**
     * Set from the unsigned 16-bit value after the three header bytes; it selects which body
     * layout parse reads.
     */
    private ATMsgOptions options;
    /**
     * max:255
     */
    private int count;
    private List<ATMsgItem> items;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<ATMsgItem> getItems() {
        return items;
    }

    public void setItems(List<ATMsgItem> items) {
        this.items = items;
    }

    public ATMsgSummary(byte[] rawData) {
        super(rawData);

    }

    @Override
    public String toString() {
        return "ATMsgSummary{" +
                "options=" + options +
                ", count=" + count +
                ", items=" + items +
                '}';
    }

    @Override
    public void parse(byte[] rawData) {
        if (rawData == null || rawData.length <= 0)
            return;
        // A frame shorter than its counts claim throws partway through and is caught below, so
        // fields set before that point keep their values.
        try {
            ByteBuffer buffer = ByteBuffer.wrap(rawData).order(ByteOrder.BIG_ENDIAN);
            cmd = this.toUnsignedInt(buffer.get());
            // The second and third bytes are read only to advance the buffer; their values are
            // discarded.
            this.toUnsignedInt(buffer.get());
            this.toUnsignedInt(buffer.get());
            options = ATMsgOptions.getMessageOptions(this.toUnsignedInt(buffer.getShort()));
            //如果是消息状态
            if (options == ATMsgOptions.MessageState) {
                items = new ArrayList<>();
                // Message-state body: a 4-byte id and one unsigned state byte, so count ends up as
                // 1 in this branch.
                ATMsgItem item = new ATMsgItem(buffer.getInt(), ByteUtils.toUnsigned(buffer.get()));
                items.add(item);
                count = items.size();
            } else {
                // Here count is the header byte itself, not the number of items built; a zero
                // count leaves items as it was.
                this.count = this.toUnsignedInt(buffer.get());
                if (this.count != 0) {
                    items = new ArrayList<>();
                    //unRead count
                    int unReadCount = this.toUnsignedInt(buffer.get());
                    if (unReadCount > 0) {
                        do {
                            // Each unread entry is a 4-byte id tagged with state 2. For example,
                            // count 3, unread 2 and read 1 give two state-2 items, then one
                            // state-1 item.
                            ATMsgItem item = new ATMsgItem(buffer.getInt(), 2);
                            items.add(item);
                        } while (--unReadCount > 0);
                    }
                    //read count
                    int readCount = this.toUnsignedInt(buffer.get());
                    if (readCount > 0) {
                        do {
                            ATMsgItem item = new ATMsgItem(buffer.getInt(), 1);
                            items.add(item);
                        } while (--readCount > 0);

                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
