/*
 * Decodes a history summary: a list of (type, count) records for the data the device holds, with
 * all counts summed into history. checkHistory reports whether anything is left to sync.
 * checkSummary tells whether the raw bytes of this summary match a given request.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ATCavoHistorySummary extends ATDeviceData {

    public boolean isSyncEnd() {
        return syncEnd;
    }

    public void setSyncEnd(boolean syncEnd) {
        this.syncEnd = syncEnd;
    }

    private  boolean syncEnd;

    public int getHistory() {
        return history;
    }

    public void setHistory(int history) {
        this.history = history;
    }

    /**
     * Running total of all record counts; parse adds to it rather than resetting it.
     */
    private int  history;

    public List<ATCavoHistoryItem> getItems() {
        return items;
    }

    public void setItems(List<ATCavoHistoryItem> items) {
        this.items = items;
    }

    private List<ATCavoHistoryItem> items;

    public ATCavoHistorySummary(byte[] data){
        super(data);
    }

    @Override
    public String toString() {
        return "ATCavoHistory{" +
                ", items=" + items +
                ", history=" + history +
                '}';
    }

    @Override
    public void parse(byte[] data) {
        if (data != null && data.length>0) {
            // Records are 3 bytes, big-endian: a type byte, then an unsigned 16-bit count. A
            // trailing partial record throws a buffer underflow that is not caught here. For
            // example, {02 00 05 03 00 0A} gives items (2,5) and (3,10), and history 15.
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            items = new ArrayList<>();
            do {
                int  cmdType = toUnsignedInt(buffer.get());
                int  cmdCount = toUnsignedInt(buffer.getShort());
                ATCavoHistoryItem item = new ATCavoHistoryItem(cmdType, cmdCount);
                items.add(item);
                this.history += cmdCount;
            }while (buffer.position()<data.length);
        }
    }

    /*
    * 有 同步摘要数据，并且没有结束同步
    * */
    public boolean checkHistory(){
        // syncEnd changes only through setSyncEnd, while history comes from parse.
        return !syncEnd && this.history > 0;
    }
    /*
    * 查检摘要是否与请求匹配
    * */
    public boolean checkSummary(byte[] history){
        if(history == null||history.length == 0) return false;
        if(srcData ==null || srcData.length == 0) return  false;
        if(srcData.length!= history.length) return  false;
        // Compares the given bytes with srcData as hex strings, ignoring case, after rejecting
        // null, empty or unequal-length input.
        String srcHex = ByteUtils.toHexString(history);
        String resHex = ByteUtils.toHexString(srcData);
        return  srcHex.equalsIgnoreCase(resHex);
    }
}
