/*
 * Reads a .bin firmware file and turns it into A5OtaFile upgrade entries, each holding a payload
 * with a 4-byte trailer and a count of 20-byte frames. For models whose name contains "GBF", the
 * file starts with a table of 32-byte headers, read at offsets 32, 64 and 96, which become
 * application, SoC and Wi-Fi entries. Any other model gets a single entry of the whole file with a
 * CRC-16 trailer. getProcessValue turns a sent-frame index into a progress percent.
 */
package com.calrovia.plugin.ble.device.proto.A6;

import com.calrovia.plugin.ble.data.LSUpdateType;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5OtaFile;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class A6FileUtils {

    public static List<A5OtaFile> formatScaleFirmware(File fileUrl,String deviceModel) {
        try {
            if (fileUrl == null || !fileUrl.isFile() || !fileUrl.exists())
                return null;
            byte[] mfileData = readFileData(fileUrl);
            // The whole file is read before the name is checked, so a non-.bin file is still
            // loaded and then dropped. Null means unusable input, not an empty list.
            if (!fileUrl.getName().endsWith(".bin") || mfileData == null) {
                return null;
            }
            List<A5OtaFile> list = new ArrayList<A5OtaFile>();
            String fileName = fileUrl.getName();

            // Headers whose length or body offset is not positive come back null and are skipped,
            // so this branch can return zero to three entries.
            if (deviceModel != null && deviceModel.contains("GBF")){
                A5OtaFile btfileUp = parseScaleUpgradeFile(fileName, mfileData, 32);
                A5OtaFile socfileUp = parseScaleUpgradeFile(fileName, mfileData, 64);
                A5OtaFile wififileUp = parseScaleUpgradeFile(fileName, mfileData, 96);

                if (btfileUp != null) {
                    btfileUp.setDeviceModel(deviceModel);
                    btfileUp.setUpgradeType(LSUpdateType.Application);
                    list.add(btfileUp);
                }

                if (socfileUp != null) {
                    socfileUp.setDeviceModel(deviceModel);
                    socfileUp.setUpgradeType(LSUpdateType.Soc);
                    list.add(socfileUp);
                }

                if (wififileUp != null) {
                    wififileUp.setDeviceModel(deviceModel);
                    wififileUp.setUpgradeType(LSUpdateType.Wifi);
                    list.add(wififileUp);
                }
            }

            else {
                A5OtaFile lsFileScale;
                lsFileScale = parseScaleFirmware(fileName, mfileData);
                lsFileScale.setUpgradeType(LSUpdateType.Application);
                lsFileScale.setDeviceModel(deviceModel);
                // The single-image format carries no version bytes, unlike the header entries.
                lsFileScale.setBtVersion(null);
                list.add(lsFileScale);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] readFileData(File mImageFile) {
        InputStream inputStream = null;
        byte[] buffer = new byte[1024];
        int intSize = 0;
        byte[] mfileData = null;

        try {
            inputStream = new FileInputStream(mImageFile);
            // The array size is taken from available(). If the stream yields more bytes than that,
            // arraycopy throws and the method returns null.
            intSize = inputStream.available();
            mfileData = new byte[intSize];

            int offset = 0;
            int length = 0;
            while ((length = inputStream.read(buffer)) > 0) {
                System.arraycopy(buffer, 0, mfileData, offset, length);
                offset += length;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mfileData = null;
        }
        return mfileData;
    }

    private static A5OtaFile parseScaleFirmware(String fileName,
                                                byte[] mfileData) {

        int intSize = mfileData.length;

        A5OtaFile lsFileAll = new A5OtaFile();
        lsFileAll.setFileName(fileName);
        lsFileAll.setFileSize(intSize);

        byte[] crc16byte = ByteUtils.get_crc16(mfileData);
        // Four extra bytes hold the trailer. For example, a 100-byte file gives 104 bytes, which
        // is ceil(5.2) = 6 frames.
        byte[] dataFile = new byte[intSize + 4];

        System.arraycopy(mfileData, 0, dataFile, 0, mfileData.length);
        System.arraycopy(crc16byte, 0, dataFile, dataFile.length - 4, 4);

        lsFileAll.setFileData(dataFile);
        lsFileAll.setFramesNumber((int) Math.ceil(dataFile.length / 20.0));

        return lsFileAll;
    }

    private static A5OtaFile parseScaleUpgradeFile(String fileName,
                                                   byte[] mfileData, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(mfileData).order(
                ByteOrder.BIG_ENDIAN);

        // The offset is used as a count of leading bytes to skip. Each header is 4 + 4 + 4 + 4 +
        // 16 = 32 bytes, so offsets 32, 64 and 96 read three consecutive headers.
        int scaleModelNumber = offset;

        // entry header: version, body length, body offset, crc, md5
        byte[] modelBytes = new byte[scaleModelNumber];
        buffer.get(modelBytes, 0, modelBytes.length);
        byte[] soft_App = new byte[4];
        buffer.get(soft_App, 0, soft_App.length);

        int fileLength = buffer.getInt();
        int bodyOffset = buffer.getInt();


        // The version, length and offset are read before this check, so a short buffer throws here
        // instead of returning null.
        if (fileLength <= 0 || bodyOffset <= 0)
            return null;

        A5OtaFile lsFileAll2 = new A5OtaFile();
        lsFileAll2.setFileName(fileName);
        lsFileAll2.setBtVersion(soft_App);
        lsFileAll2.setFileSize(fileLength);

        lsFileAll2.setCrc16(buffer.getInt());
        byte[] md5Bytes = new byte[16];
        buffer.get(md5Bytes, 0, md5Bytes.length);

        byte[] dataFile = new byte[fileLength + 4];

        // The body is copied from the absolute bodyOffset in the file, not relative to the header.
        System.arraycopy(mfileData, bodyOffset, dataFile, 0, fileLength);
        // A new ByteBuffer defaults to big-endian, so the header's CRC is written back in the byte
        // order it was read.
        ByteBuffer crcBuffer = ByteBuffer.allocate(4);
        crcBuffer.putInt(lsFileAll2.getCrc16());
        byte[] result = crcBuffer.array();

        System.arraycopy(result, 0, dataFile, dataFile.length - 4, 4);

        lsFileAll2.setFileData(dataFile);
        // Counts 20-byte frames, rounding up. For example, 100 bytes gives 5 frames.
        lsFileAll2.setFramesNumber((int) Math.ceil(dataFile.length / 20.0));

        return lsFileAll2;

    }

    /**
     * Returns 100 when mPid equals or exceeds the frame count, and otherwise caps at 99. For
     * example, with 250 frames the interval is 2: mPid 125 gives 62, and mPid 249 gives 124, which
     * is capped to 99.
     */
    public static int getProcessValue(int mframsNumber, int mPid) {

        int interval = mframsNumber / 100;
        int value = 0;
        if (mframsNumber != mPid && mPid <= mframsNumber) {
            // With fewer than 100 frames the interval is 0, so the percent is worked out from
            // mframsNumber directly.
            if (interval == 0) {
                // For example, with 50 frames and mPid 10 the result is 10 * 100 / 50 = 20.
                value = Math.min(mPid * 100 / mframsNumber, 99);
            } else if (mPid % interval < interval) {
                if (mPid / interval == 100 || mPid / interval > 100) {
                    value = 99;
                } else
                    value = mPid / interval;
            }
        } else {
            value = 100;
        }
        return value;
    }
}
