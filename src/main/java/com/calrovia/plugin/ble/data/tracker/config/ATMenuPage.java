/*
 * Decodes a menu page list from a device payload, with one unsigned byte per page. The caller
 * passes the config type, and that type alone decides pageType. Nothing is encoded: encodeCmdBytes
 * returns an empty array.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ATMenuPage extends ATConfigItem {

    /**
     * 1 when the config type is 49, otherwise 0
     */
    private int pageType;
    /**
     * Page values in payload order, each 0..255. The list stays null when the payload was null or
     * empty.
     */
    private List<Integer> pages;
    /**
     * Number of payload bytes, which equals the size of pages after a successful decode.
     */
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPageType() {
        return pageType;
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    public List<Integer> getPages() {
        return pages;
    }

    public void setPages(List<Integer> pages) {
        this.pages = pages;
    }

    @Override
    public String toString() {
        return "ATMenuPage{" +
                ", pageType=" + pageType +
                ", pages=" + pages +
                ", count=" + count +
                '}';
    }


    @Override
    public int countOfItem() {
        // Returns 0, matching the empty encodeCmdBytes result.
        return 0;
    }

    @Override
    public byte[] encodeCmdBytes() {
        return new byte[0];
    }

    @Override
    public int getCmd() {
        return 0;
    }

    public ATMenuPage(byte[] data, int type) {
        // The type is stored before the empty check, so an empty payload still keeps the caller's
        // type while pageType, count and pages stay at their defaults.
        this.type = type;
        if (data == null || data.length <= 0) {
            return;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            pageType = 0;
            if (this.type == 49) {
                pageType = 1;
            }
            pages = new ArrayList<>();
            // Every byte is taken as one page. For example, data {3, 7, 2} with type 49 gives
            // pageType 1, count 3 and pages [3, 7, 2].
            count=data.length;
            int remaining = count;
            // The loop runs exactly data.length times, so the get calls cannot run past the
            // buffer.
            while (remaining>0){
                int temp=ByteUtils.toUnsigned(buffer.get());
                pages.add(temp);
                remaining--;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
