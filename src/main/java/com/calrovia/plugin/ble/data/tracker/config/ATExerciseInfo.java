/*
 * Decodes a list of exercise types from a payload, either as a count-prefixed list (one-argument
 * constructor) or as a bare list whose length is the count (two-argument constructor, which also
 * takes the type). Each byte is read as unsigned and mapped through ATExerciseType.getDataType.
 * encodeCmdBytes returns null and countOfItem returns 0, so the class only decodes.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.data.tracker.ATExerciseType;
import com.calrovia.plugin.ble.data.tracker.setting.ATSettingTag;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ATExerciseInfo extends ATConfigItem {

    private int count;
    private List<ATExerciseType> exerciseItems;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<ATExerciseType> getExerciseItems() {
        return exerciseItems;
    }

    public void setExerciseItems(List<ATExerciseType> exerciseItems) {
        this.exerciseItems = exerciseItems;
    }

    public ATExerciseInfo(byte[] payload) {

        this.type = ATSettingTag.ExerciseMode.getValue();

        if (payload == null || payload.length <= 0) {
            return;
        }

        try {
            ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
            // The first byte is the count, so the payload {3, a, b, c} yields count 3 and three
            // items.
            count = ByteUtils.toUnsignedInt(buffer.get());
            exerciseItems = new ArrayList<ATExerciseType>();
            int cont = count;
            // If the payload holds fewer bytes than count, get throws; the exception is caught and
            // printed, and exerciseItems keeps the items read so far.
            do {
                int dataInt = ByteUtils.toUnsignedInt(buffer.get());
                exerciseItems.add(ATExerciseType.getDataType(dataInt));
            } while (--cont > 0);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public ATExerciseInfo(int type, byte[] payload) {
        this.type = type;

        if (payload == null || payload.length <= 0) {
            return;
        }

        try {
            ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
            // Here every payload byte is an item, so count equals payload.length, and since the
            // payload is non-empty the loop reads exactly that many bytes.
            count = payload.length;
            exerciseItems = new ArrayList<ATExerciseType>();
            int cont = count;
            do {
                int dataInt = ByteUtils.toUnsignedInt(buffer.get());
                exerciseItems.add(ATExerciseType.getDataType(dataInt));
            } while (--cont > 0);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }


    @Override
    public String toString() {
        return "ATExerciseInfo{" +
                ", count=" + count +
                ", exerciseItems=" + exerciseItems +
                '}';
    }

    @Override
    public int countOfItem() {
        return 0;
    }

    @Override
    public byte[] encodeCmdBytes() {
        return null;
    }

    @Override
    public int getCmd() {
        return 0;
    }
}
