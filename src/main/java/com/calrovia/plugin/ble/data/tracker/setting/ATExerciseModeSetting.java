/*
 * Builds the sync command that turns automatic exercise recognition on or off for each exercise
 * type. Each item becomes a type byte and an enable byte, and encodeCmdBytes places these pairs
 * after a command byte and an item count.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;

import java.util.List;

public class ATExerciseModeSetting extends LSDeviceSyncSetting {

    private List<ATAutoRecognitionItem> autoRecognitionItems;

    public List<ATAutoRecognitionItem> getAutoRecognitionItems() {
        return autoRecognitionItems;
    }

    public void setAutoRecognitionItems(List<ATAutoRecognitionItem> autoRecognitionItems) {
        this.autoRecognitionItems = autoRecognitionItems;
    }

    private ATExerciseModeSetting() {

    }

    public ATExerciseModeSetting(List<ATAutoRecognitionItem> autoRecognitionItems) {
        this.autoRecognitionItems = autoRecognitionItems;
    }


    @Override
    public byte[] encodeCmdBytes() {
        // A null or empty list yields null, so no frame is produced.
        if (autoRecognitionItems == null || autoRecognitionItems.size() <= 0) {
            return null;
        }

        byte[] itemBytes = new byte[autoRecognitionItems.size() * 2];
        for (int index = 0; index < autoRecognitionItems.size(); index++) {
            ATAutoRecognitionItem item = autoRecognitionItems.get(index);
            itemBytes[index * 2] = (byte) item.getType().getValue();
            itemBytes[index * 2 + 1] = (byte) (item.isEnable() ? 1 : 0);
        }



        // The three extra bytes are the command, the count and a closing zero, so two items give 4
        // item bytes and a 7-byte frame.
        byte[] dataBytes = new byte[3 + itemBytes.length];
        int startIndex = 0;

        dataBytes[startIndex] = (byte) getCmd();
        startIndex += 1;

        // The count is cast to a byte, so a list longer than 255 items wraps around.
        dataBytes[startIndex] = (byte) autoRecognitionItems.size();
        startIndex += 1;

        System.arraycopy(itemBytes, 0, dataBytes, startIndex, itemBytes.length);
        startIndex += itemBytes.length;

        dataBytes[startIndex] = (byte) 0;
        startIndex += 1;

        return dataBytes;
    }


    @Override
    public int getCmd() {
        cmd = 0xA2;
        return cmd;
    }
}
