/*
 * Parses the watch-face style list: command, active index, declared count, then up to that many
 * style bytes collected into dialStyles. It extends ATConfigItemData, and its setters let callers
 * change the index, the count and the list after parsing.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Watch-face styles (0xB7): cmd, active index byte, style count byte, then one style byte each.
 */
public class ATDialStyleData extends ATConfigItemData {

    private int index;
    private int len;
    private List<Integer> dialStyles;

    public ATDialStyleData(byte[] data) {
        super(data);
    }

    @Override
    public void parse(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            cmd = toUnsignedInt(buffer.get());
            index = toUnsignedInt(buffer.get());
            len = toUnsignedInt(buffer.get());
            // The list is allocated after the three header bytes, so a shorter frame leaves
            // dialStyles null.
            dialStyles = new ArrayList<>();
            // len caps the list, and a short frame ends it early: len 4 with two style bytes gives
            // a list of two while getLen still returns 4; bytes beyond len are ignored.
            while (buffer.hasRemaining() && dialStyles.size() < len) {
                dialStyles.add(toUnsignedInt(buffer.get()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public List<Integer> getDialStyles() {
        return dialStyles;
    }

    public void setDialStyles(List<Integer> dialStyles) {
        this.dialStyles = dialStyles;
    }

    @Override
    public String toString() {
        return "ATDialStyleData{" +
                "cmd=" + cmd +
                ", index=" + index +
                ", len=" + len +
                ", dialStyles=" + dialStyles +
                '}';
    }
}
