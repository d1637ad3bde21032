/*
 * Decodes step packets into a list of ATStepItem shared by two parsing paths. parse reads the
 * command byte and sets stepType to Hourly for 0x57 and to Summary otherwise. A 0x1B command goes
 * to parseRestingHeartRate, which reads a three-byte header and then dataSize records, each with a
 * flag that may add a heart-rate byte. Other commands are read as fixed 19-byte records after the
 * command byte. parseRestingHeartRate appends to steps, so it needs the list that parse creates
 * first.
 */
package com.calrovia.plugin.ble.data.tracker;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ATStepSummary extends ATDeviceData {

    public ATStepType getStepType() {
        return stepType;
    }

    public void setStepType(ATStepType stepType) {
        this.stepType = stepType;
    }
    /**数据类型：用于静息心率*/
    private int dataType;
    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }
    /**
     * Holds only the flag of the last resting-heart-rate record parsed.
     */
    private int flag;
    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public List<ATStepItem> getSteps() {
        return steps;
    }

    public void setSteps(List<ATStepItem> steps) {
        this.steps = steps;
    }

    private List<ATStepItem> steps;
    private ATStepType stepType;
    /**数据大小*/
    private int dataSize;

    public ATStepSummary(byte[] srcData){
        super(srcData);
    }

    @Override
    public String toString() {
        return "ATStepSummary{" +
                ", stepType=" + stepType +
                ", dataSize=" + dataSize +
                ", flag=" + flag +
                ", steps=" + steps +
                ", cmd=" + cmd +
                '}';
    }

    @Override
    public void parse(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }
        int len = 0;
        try {
            // Created before the 0x1B branch because parseRestingHeartRate appends to this list.
            steps = new ArrayList<>();
            cmd = toUnsignedInt(data[0]);
            stepType = cmd == 0x57?ATStepType.Hourly:ATStepType.Summary;
            if(cmd == 0x1B){ //静息心率
                parseRestingHeartRate(data);
                return;
            }

            // Dropping the command byte lets len count from the start of the first record.
            byte[] realData = new byte[data.length - 1];
            System.arraycopy(data, 1, realData, 0, realData.length);

            ByteBuffer buffer = ByteBuffer.wrap(realData).order(ByteOrder.BIG_ENDIAN);
            do {
                byte[] daa = new byte[4];
                // The three step bytes fill the low end of a four-byte array whose first byte
                // stays zero, so the big-endian value fits in 24 bits, up to 16777215.
                buffer.get(daa, 1, 3);
                int step = byte2Uint32(daa, ByteOrder.BIG_ENDIAN);
                // Each record adds 3+4+2+4+2+2+1+1 = 19 to len, so a 38-byte realData yields two
                // items. A remainder that is not a multiple of 19 underflows, and that exception
                // is caught below.
                len += 3;
                int utc = buffer.getInt();
                len += 4;
                int exerciseAmount = toUnsignedInt(buffer.getShort());
                len += 2;
                int colories = buffer.getInt();
                len += 4;
                int exerciseTime = toUnsignedInt(buffer.getShort());
                len += 2;
                int distance = toUnsignedInt(buffer.getShort());
                len += 2;
                int status = toUnsignedInt(buffer.get());
                len += 1;
                int battery = toUnsignedInt(buffer.get());
                len += 1;

                ATStepItem sitem = new ATStepItem();
                sitem.setCmd(cmd);
                sitem.setUtc(utc);
                sitem.setMeasureTime(formatUtcTime(utc));
                sitem.setStep(step);
                sitem.setCalories(ByteUtils.decodeIntToFloat(colories));
                sitem.setExerciseTime(exerciseTime);
                sitem.setExerciseAmount(ByteUtils.decodeShortToFloat((short) exerciseAmount));
                sitem.setDistance(distance);
                sitem.setStatus(status);
                // Battery is stored in 0.01 V steps above 1.6 V: 150 gives 3.1 V and 255 gives
                // 4.15 V.
                float voltage = (float) (battery * 0.01 + 1.6);
                sitem.setBatteryVoltage(voltage);
                steps.add(sitem);
            } while ((realData.length - len) > 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseRestingHeartRate(byte[] data) {
        if (data == null) {
            return;
        }
        int readOffset = 0;
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        // A packet shorter than three bytes throws in these header reads, and the exception is
        // handled by the catch in parse.
        cmd = toUnsignedInt(buffer.get());
        dataType = toUnsignedInt(buffer.get());
        dataSize = toUnsignedInt(buffer.get());

        byte[] realData = new byte[data.length - 3];
        System.arraycopy(data, 3, realData, 0, realData.length);

        buffer = ByteBuffer.wrap(realData).order(ByteOrder.BIG_ENDIAN);
        // the last heart rate read is kept for items whose flag has no heart rate
        int heartRate = 0;
        // dataSize is a record count. The do-while reads at least one record even when dataSize is
        // 0, because --index then gives -1 and ends the loop.
        int index = dataSize;
        do {
            // A record is 21 bytes when flag bit 0 is clear and 22 when it is set, because of the
            // extra heart-rate byte.
            flag = toUnsignedInt(buffer.getShort());

            byte[] daa = new byte[4];
            buffer.get(daa, 1, 3);
            int step = byte2Uint32(daa, ByteOrder.BIG_ENDIAN);
            int utc = buffer.getInt();
            int exerciseAmount = toUnsignedInt(buffer.getShort());
            int colories = buffer.getInt();
            int exerciseTime = toUnsignedInt(buffer.getShort());
            int distance = toUnsignedInt(buffer.getShort());
            int status = toUnsignedInt(buffer.get());
            int battery = toUnsignedInt(buffer.get());

            if ((flag & 0x0001) == 0x0001) {
                heartRate = toUnsignedInt(buffer.get());
            }

            ATStepItem sitem = new ATStepItem();
            sitem.setCmd(cmd);
            sitem.setUtc(utc);
            sitem.setMeasureTime(formatUtcTime(utc));
            sitem.setStep(step);
            sitem.setCalories(ByteUtils.decodeIntToFloat(colories));
            sitem.setExerciseTime(exerciseTime);
            sitem.setExerciseAmount(ByteUtils.decodeShortToFloat((short) exerciseAmount));
            sitem.setDistance(distance);
            sitem.setStatus(status);
            // Uses the same voltage mapping as parse: 1.6 V plus 0.01 V per unit.
            float voltage = (float) (battery * 0.01 + 1.6);
            sitem.setBatteryVoltage(voltage);
            sitem.setRestingHeartRate(heartRate);
            steps.add(sitem);
        } while (--index > 0);
    }


}
