/*
 * Turns a .bin firmware file into one or more images whose signature bytes are what gets sent to
 * the device. For model numbers containing GBF it reads up to three sections from fixed header
 * offsets. For any other model it sends the whole file with 4 checksum bytes appended. Every
 * failure, including an exception while parsing, yields null rather than a thrown error.
 * calcProgressPercent maps sent and total frame counts to a percent.
 */
package com.calrovia.plugin.ble.device.proto.a6;

import com.calrovia.plugin.ble.data.LSUpdateType;
import com.calrovia.plugin.ble.device.proto.A5.parser.OtaFileReader;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class FirmwareFileParser {
    public FirmwareFileParser() {
    }

    public static List<OtaFileReader> parseFirmwareFiles(File firmwareFile, String modelNo) {
        List packageList;
        try {
            if(firmwareFile != null && firmwareFile.isFile() && firmwareFile.exists()) {
                byte[] fileData = readFileBytes(firmwareFile);
                // The extension check is case-sensitive; any other name, or a failed read, returns
                // null.
                if(firmwareFile.getName().endsWith(".bin") && fileData != null) {
                    packageList = new ArrayList();
                    String fileName = firmwareFile.getName();
                    // contains matches any model number holding GBF anywhere in it.
                    if(modelNo != null && modelNo.contains("GBF")) {
                        // combined file holding application, soc and wifi images
                        OtaFileReader applicationImage = parseImageSection(fileName, fileData, 32);
                        OtaFileReader socImage = parseImageSection(fileName, fileData, 64);
                        OtaFileReader wifiImage = parseImageSection(fileName, fileData, 96);
                        // A section whose size or offset is not positive is left out, so the list
                        // can end up empty, which the task rejects.
                        if(applicationImage != null) {
                            applicationImage.setTag(modelNo);
                            applicationImage.setUpdateType(LSUpdateType.Application);
                            packageList.add(applicationImage);
                        }

                        if(socImage != null) {
                            socImage.setTag(modelNo);
                            socImage.setUpdateType(LSUpdateType.Soc);
                            packageList.add(socImage);
                        }

                        if(wifiImage != null) {
                            wifiImage.setTag(modelNo);
                            wifiImage.setUpdateType(LSUpdateType.Wifi);
                            packageList.add(wifiImage);
                        }
                    } else {
                        OtaFileReader fullImage = createFullImage(fileName, fileData);
                        fullImage.setUpdateType(LSUpdateType.Application);
                        fullImage.setTag(modelNo);
                        // A null payload makes buildImageInfo send the size-plus-tag form.
                        fullImage.setPayload(null);
                        packageList.add(fullImage);
                    }

                    return packageList;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] readFileBytes(File file) {
        byte[] fileBytes = null;
        int index = 0;
        byte[] byteData = new byte[1024];

        try (InputStream stream = new FileInputStream(file)) {
            // The array is sized from available() before any bytes are read.
            fileBytes = new byte[stream.available()];

            int length;
            while((length = stream.read(byteData)) > 0) {
                System.arraycopy(byteData, 0, fileBytes, index, length);
                index += length;
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileBytes = null;
        }

        // After a failure this is null, which the caller rejects.
        return fileBytes;
    }

    private static OtaFileReader createFullImage(String filename, byte[] fileBytes) {
        int fileBytesLen = fileBytes.length;
        OtaFileReader updateFirmware = new OtaFileReader();
        updateFirmware.setName(filename);
        updateFirmware.setLength(fileBytesLen);
        // Four bytes of the checksum result are appended, while the length stays the unpadded
        // size; e.g. a 100-byte file gives a 104-byte signature, length 100 and 6 blocks.
        byte[] crc32Code = ByteUtils.computeChecksum16(fileBytes);
        byte[] newFileBytes = new byte[fileBytesLen + 4];
        System.arraycopy(fileBytes, 0, newFileBytes, 0, fileBytesLen);
        System.arraycopy(crc32Code, 0, newFileBytes, fileBytesLen, 4);
        updateFirmware.setSignature(newFileBytes);
        updateFirmware.setBlockCount((int)Math.ceil(newFileBytes.length / 20.0));
        return updateFirmware;
    }

    private static OtaFileReader parseImageSection(String filename, byte[] fileBytes, int offset) {
        // From offset N the header holds 4 CRC bytes, then size, ROM offset and flags as
        // big-endian ints, then 16 skipped bytes. For offset 32 that is bytes 32–35, 36–39, 40–43
        // and 44–47, with 48–63 skipped, so the sections at 32, 64 and 96 each take 32 bytes.
        ByteBuffer headerBuffer = ByteBuffer.wrap(fileBytes).order(ByteOrder.BIG_ENDIAN);
        byte[] identifier = new byte[offset];
        headerBuffer.get(identifier, 0, identifier.length);
        byte[] crc = new byte[4];
        headerBuffer.get(crc, 0, crc.length);
        int romSize = headerBuffer.getInt();
        int romOffset = headerBuffer.getInt();
        if(romSize > 0 && romOffset > 0) {
            OtaFileReader updateFirmware = new OtaFileReader();
            updateFirmware.setName(filename);
            updateFirmware.setPayload(crc);
            updateFirmware.setLength(romSize);
            int status = headerBuffer.getInt();
            updateFirmware.setFlags(status);
            byte[] skipBytes = new byte[16];
            headerBuffer.get(skipBytes, 0, skipBytes.length);
            // The ROM bytes are followed by the flags as 4 big-endian bytes, and the length
            // excludes those 4 bytes.
            byte[] rom = new byte[romSize + 4];
            System.arraycopy(fileBytes, romOffset, rom, 0, romSize);
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.putInt(updateFirmware.getFlags());
            System.arraycopy(byteBuffer.array(), 0, rom, romSize, 4);
            updateFirmware.setSignature(rom);
            updateFirmware.setBlockCount((int)Math.ceil(rom.length / 20.0));
            return updateFirmware;
        } else {
            return null;
        }
    }

    // percent of frames sent; stays below 100 until the last frame
    public static int calcProgressPercent(int totalCount, int currentNumber) {
        int progress = 0;
        // With fewer than 100 frames this is 0, so the percent is then worked out from totalCount
        // directly.
        int everyPackageCount = totalCount / 100;
        // A count at or beyond the total gives 100; this also covers a total of 0, so the division
        // below never sees zero.
        if(totalCount == currentNumber || currentNumber > totalCount) {
            progress = 100;
        } else if(everyPackageCount == 0) {
            // Example: 50 frames with 25 sent gives 25 * 100 / 50 = 50.
            progress = Math.min(currentNumber * 100 / totalCount, 99);
        } else if(currentNumber % everyPackageCount < everyPackageCount) {
            // Example: 1000 frames with 250 sent gives 250 / 10 = 25; with 1050 frames and 1049
            // sent, 1049 / 10 = 104 is capped at 99.
            progress = currentNumber / everyPackageCount == 100?99:(currentNumber / everyPackageCount <= 100?currentNumber / everyPackageCount:99);
        }

        return progress;
    }
}
