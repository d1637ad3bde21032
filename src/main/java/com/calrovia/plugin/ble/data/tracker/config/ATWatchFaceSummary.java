/*
 * Decodes a received byte payload that lists the watchfaces in three groups, static, dynamic and
 * fixed, and keeps the result as counts plus index lists. The groups are read in that fixed order,
 * each as a count byte followed by that many index bytes. The current index is not part of the
 * payload and is only set through its setter.
 */
package com.calrovia.plugin.ble.data.tracker.config;

import com.calrovia.plugin.ble.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/***
 * Summary of the watchfaces on the handset
 */
public class ATWatchFaceSummary extends ATConfigItem {
    /***
     * Current watchface index
     */
    private int currentIndex;
    /***
     * Count of static watchfaces
     */
    private int countOfStatic;
    /***
     * Indexes of the static watchfaces
     */
    private List<Integer> staticIndex;
    /***
     * Count of dynamic watchfaces
     */
    private int countOfDynamic;
    /***
     * Indexes of the dynamic watchfaces
     */
    private List<Integer> dynamicIndex;
    /***
     * Count of fixed watchfaces.
     */
    private int countOfFixed;
    /***
     * Indexes of the fixed watchfaces
     */
    private List<Integer> fixedIndex;

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getCountOfStatic() {
        return countOfStatic;
    }

    public void setCountOfStatic(int countOfStatic) {
        this.countOfStatic = countOfStatic;
    }

    public List<Integer> getStaticIndex() {
        return staticIndex;
    }

    public void setStaticIndex(List<Integer> staticIndex) {
        this.staticIndex = staticIndex;
    }

    public int getCountOfDynamic() {
        return countOfDynamic;
    }

    public void setCountOfDynamic(int countOfDynamic) {
        this.countOfDynamic = countOfDynamic;
    }

    public List<Integer> getDynamicIndex() {
        return dynamicIndex;
    }

    public void setDynamicIndex(List<Integer> dynamicIndex) {
        this.dynamicIndex = dynamicIndex;
    }

    public int getCountOfFixed() {
        return countOfFixed;
    }

    public void setCountOfFixed(int countOfFixed) {
        this.countOfFixed = countOfFixed;
    }

    public List<Integer> getFixedIndex() {
        return fixedIndex;
    }

    public void setFixedIndex(List<Integer> fixedIndex) {
        this.fixedIndex = fixedIndex;
    }

    @Override
    public String toString() {
        return "ATWatchFaceSummary{" +
                ", countOfStatic=" + countOfStatic +
                ", staticIndex=" + staticIndex +
                ", countOfDynamic=" + countOfDynamic +
                ", dynamicIndex=" + dynamicIndex +
                ", countOfFixed=" + countOfFixed +
                ", fixedIndex=" + fixedIndex +
                ", currentIndex=" + currentIndex +
                '}';
    }

    public ATWatchFaceSummary(byte[] data) {
        // The type code is assigned before the input check, so even a null or empty payload yields
        // an object typed 0x33 with all counts 0 and all lists null.
        this.type = 0x33;
        if (data == null || data.length <= 0) {
            return;
        }
        try {
            // Byte order has no effect here because every read is a single byte.
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);

            //no.1 parse countOfStatic
            this.countOfStatic = ByteUtils.toUnsigned(buffer.get());
            // A count of 0 leaves the matching list null rather than empty, so callers must
            // null-check the index lists.
            if (countOfStatic > 0) {
                staticIndex = new ArrayList<Integer>();
                for (int i = 0; i < countOfStatic; i++) {
                    staticIndex.add(ByteUtils.toUnsigned(buffer.get()));
                }
            }
            //no.2 parse countOfDynamic
            this.countOfDynamic = ByteUtils.toUnsigned(buffer.get());
            if (countOfDynamic > 0) {
                dynamicIndex = new ArrayList<Integer>();
                for (int i = 0; i < countOfDynamic; i++) {
                    dynamicIndex.add(ByteUtils.toUnsigned(buffer.get()));
                }
            }
            //no.3 parse countOfFixed
            this.countOfFixed = ByteUtils.toUnsigned(buffer.get());
            if (countOfFixed > 0) {
                fixedIndex = new ArrayList<Integer>();
                for (int i = 0; i < countOfFixed; i++) {
                    fixedIndex.add(ByteUtils.toUnsigned(buffer.get()));
                }
            }

        } catch (Exception e) {
            // Truncated input makes buffer.get throw a BufferUnderflowException, which is caught
            // here. Groups parsed before the shortfall keep their values, and a partly filled list
            // keeps the indexes read so far.
            e.printStackTrace();
        }

    }

    @Override
    public byte[] encodeCmdBytes() {
        // Returns null, and the command and item count below are both 0, so this type yields no
        // outgoing payload.
        return null;
    }

    @Override
    public int getCmd() {
        return 0;
    }

    @Override
    public int countOfItem() {
        return 0;
    }
}
