/*
 * Splits a buffer of stored ECG data into consecutive 74-byte packets and decodes each one as a
 * BTEcgData with no EcgPacket attached. A null or empty buffer yields an empty list.
 */
package com.calrovia.plugin.ble.data.ecg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 心电数据汇总
 */

public class BTEcgDataSummary {

    /** 原始数据 */
    private byte[] srcData;

    /** 数据包 */
    private List<BTEcgData> datas;

    /** 一组数据长度 */
    private static final int LEN = 74;


    public byte[] getSrcData() {
        return srcData;
    }

    public void setSrcData(byte[] srcData) {
        this.srcData = srcData;
    }

    public List<BTEcgData> getDatas() {
        return datas;
    }

    public void setDatas(List<BTEcgData> datas) {
        this.datas = datas;
    }

    public BTEcgDataSummary(byte[] srcData) {
        this.srcData = srcData;
        this.datas = new ArrayList<>();

        if (srcData != null && srcData.length > 0) {
            ByteBuffer buffer = ByteBuffer.wrap(srcData).order(ByteOrder.LITTLE_ENDIAN);

            // index tracks the buffer's position and advances by one packet per loop.
            int index = 0;
            // Reads whole 74-byte packets only, so a remainder shorter than 74 bytes
            // is skipped.
            while (index + LEN <= srcData.length) {
                byte[] dataArray = new byte[LEN];
                buffer.get(dataArray, 0, dataArray.length);

                // 74 bytes hold 24 triplets, which decode to 48 samples, or six frames of 8;
                // BTEcgData's parser leaves the last 2 bytes unused.
                BTEcgData data = new BTEcgData(null, dataArray);
                datas.add(data);

                index += LEN;
            }
        }
    }
}
