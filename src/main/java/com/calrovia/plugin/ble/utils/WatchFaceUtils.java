package com.calrovia.plugin.ble.utils;

import android.graphics.Bitmap;

import com.calrovia.plugin.ble.data.tracker.WFImageStyle;
import com.calrovia.plugin.ble.device.proto.A5.wf.LSTlvOtaConfig;
import com.calrovia.plugin.ble.device.proto.A5.wf.LSTlvOtaFileDesc;
import com.calrovia.plugin.ble.device.proto.A5.wf.LSTlvOtagHdr;
import com.calrovia.plugin.ble.device.proto.A5.wf.LSTlvOtagSubBinDesc;
import com.calrovia.plugin.ble.device.proto.A5.wf.LSTlvResBin;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WatchFaceUtils {

    /**
     * @param model   device model
     * @param bgBmp   Background
     * @param saveToPath The complete path to save the watch face file
     * @return Returns the packaged watch face file
     */
    public static File packingWatchFace(String model, Bitmap bgBmp, String saveToPath) {
        try {
            WFImageStyle imageStyle = WFImageStyle.getStyle(model);
            if (imageStyle == null || bgBmp == null) return null;

            //Scale the background picture according to the value on the WFImageStyle
            //Get the preview image according to the setting of WFImageStyle
            bgBmp = Bitmap.createScaledBitmap(bgBmp, imageStyle.getBgWidth(), imageStyle.getBgHeight(), true);
            // The preview is scaled from the already resized background without filtering, so its
            // quality depends on the background size.
            Bitmap preBmp = Bitmap.createScaledBitmap(bgBmp, imageStyle.getPreWidth(), imageStyle.getPreHeight(), false);

            //bitmap converted to byte format
            byte[] bgByte = ImageUtils.imageToRGB565(bgBmp);
            byte[] preByte = ImageUtils.imageToRGB565(preBmp);

            //Convert model to byte string
            byte[] deviceModel = model.getBytes();
            // The hex string is discarded, so this call has no effect on the output.
            ByteUtils.byte2hexString(deviceModel);
            byte[] wfByte = mergeResourceWithCompress(bgByte, preByte, model);
            //Save the watch face file as file
            File saveFile = new File(saveToPath);
            try {
                // Any existing file is replaced; if create fails, the error is only printed and
                // saving is still attempted.
                if (saveFile.exists()) saveFile.delete();
                saveFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return FileUtils.writeBytes(wfByte, saveFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param bgByte Background image of byte data
     * @param preByte Appearance preview chart of byte data
     * @param model device model, as a hex string
     * @return Returns the packaged watch face data
     */
    @SuppressWarnings("unused")
    private static byte[] mergeResource(byte[] bgByte, byte[] preByte, String model) {
        int zipFlag = 0;
        int bsLen = bgByte.length;
        int psLen_4h = preByte.length;
        int cpSize_5 = bsLen + psLen_4h;//Content (bgImg + preImg) size
        ByteBuffer byteBuffer = ByteBuffer.allocate(cpSize_5).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(bgByte);
        byteBuffer.put(preByte);
        byte[] head_content_1 = byteBuffer.array();//Body composition (bgImg + preImg)

        // Sizes become 8-digit hex and then little-endian strings; for example 300 gives
        // "0000012c", which becomes "2c010000".
        String szConStr_5_6 = Integer.toHexString(cpSize_5 + 102);//Content size plus 102
        String szConEx_9 = Integer.toHexString(cpSize_5);//Data block size
        szConStr_5_6 = ByteUtils.toLittleString(ByteUtils.padLeftWithZeros(szConStr_5_6, 8));
        szConEx_9 = ByteUtils.toLittleString(ByteUtils.padLeftWithZeros(szConEx_9, 8));

        //header parts
        byte[] head_1_sub1_byte = ByteUtils.hexStringToBytes("20600001150001" + model + "48313067000000" + szConStr_5_6);
        byte[] head_1_sub2_byte = ByteUtils.hexStringToBytes("224500051E00563030313130FFFFFF7F45000000" + szConEx_9);
        byte[] head_1_sub3_byte = ByteUtils.hexStringToBytes("0100000020000000032100010031FFFFFF7F000067000000" + szConStr_5_6);
        byte[] head_1_sub4_byte = ByteUtils.hexStringToBytes(szConStr_5_6);
        byte[] head_1_sub5_byte = ByteUtils.hexStringToBytes("07000000");
        byte[] headerBin = ByteUtils.hexStringToBytes("051E00563030313130FFFFFF7F45000000" + szConEx_9);
        byte[] head_2_crcInfo_byte = ByteUtils.hexStringToBytes("0100000020000000");
        byte[] head_2_headInfo_1_byte = ByteUtils.hexStringToBytes("45000000" + szConEx_9);
        byte[] head_2_sizeInfo_byte = ByteUtils.hexStringToBytes("6267322e6d69782e62696e00000000000000000000000000");

        //CRC of the content
        byte[] crcSrc = zipFlag == 0 ? head_content_1
                : ByteUtils.byteMerger(head_2_headInfo_1_byte, head_2_sizeInfo_byte, head_content_1);
        // The byte order of each CRC is reversed before it is embedded; with zipFlag fixed at 0,
        // only the image content is checksummed.
        byte[] contentCrc = ByteUtils.reverse(ByteUtils.crc32HexBytes(crcSrc));

        //footer and its CRC
        byte[] footByte = ByteUtils.byteMerger(headerBin, contentCrc, head_2_crcInfo_byte);
        byte[] footCrc = ByteUtils.reverse(ByteUtils.crc32HexBytes(footByte));

        //CRC over the whole body
        byte[] bodySrc = ByteUtils.byteMerger(footCrc, headerBin, contentCrc, head_2_crcInfo_byte,
                head_2_headInfo_1_byte, head_2_sizeInfo_byte, head_content_1, footByte);
        byte[] bodyCrc = ByteUtils.reverse(ByteUtils.crc32HexBytes(bodySrc));

        //CRC over the header parts
        byte[] headSrc = ByteUtils.byteMerger(head_1_sub1_byte, bodyCrc, head_1_sub2_byte, contentCrc,
                head_1_sub3_byte, bodyCrc, head_1_sub4_byte, bodyCrc, head_1_sub5_byte);
        byte[] headCrc = ByteUtils.reverse(ByteUtils.crc32HexBytes(headSrc));

        // The header repeats footCrc, headerBin, contentCrc and the size info that also appear
        // inside bodySrc, so any change to one part changes several CRCs.
        byte[] headByte =
                ByteUtils.byteMerger(
                        headCrc, head_1_sub1_byte, bodyCrc, head_1_sub2_byte, contentCrc, head_1_sub3_byte,
                        bodyCrc, head_1_sub4_byte, bodyCrc, head_1_sub5_byte,
                        footCrc, headerBin, contentCrc, head_2_crcInfo_byte,
                        head_2_headInfo_1_byte, head_2_sizeInfo_byte);

        //head + body + foot
        return ByteUtils.byteMerger(headByte, head_content_1, footByte);
    }

    /**
     * @param bgByte Background image of byte data
     * @param preByte Appearance preview chart of byte data
     * @param model device model
     * @return Returns the packaged watch face data
     */
    private static byte[] mergeResourceWithCompress(byte[] bgByte, byte[] preByte, String model) {
        // Either image missing yields null, which makes packingWatchFace write a null payload
        // rather than throw here.
        if (bgByte == null || preByte == null) return null;
        ByteBuffer byteBuffer = ByteBuffer.allocate(bgByte.length + preByte.length);
        byteBuffer.put(bgByte);
        byteBuffer.put(preByte);
        byte[] resBinByte = byteBuffer.array();
        LSTlvResBin tlvVersion = new LSTlvResBin(resBinByte, "WatchFace-Custom.bin");
        // Compression runs on the source bytes before setResBin replaces them, so the source size
        // and CRC below describe the uncompressed data.
        byte[] compressByte = QuickLZ.compressSegment(tlvVersion.getResBin(), 3, 0x800);
        // An empty or failed compression result aborts packing with null.
        if (compressByte == null || compressByte.length == 0) return null;
        LSTlvOtaConfig otaConfig = new LSTlvOtaConfig();
        otaConfig.setU8BinOtaType(1);
        otaConfig.setU8ComprsType(0x20);//Compression type: quicklz
        otaConfig.setU8ChipIdx(tlvVersion.getU8ChipIdx());
        otaConfig.setU32AddrLoad(tlvVersion.getU32AddrLoad());//load address
        otaConfig.setU16SizeComprsBlock(0x8);
        // The body starts at offset 103, the same value passed to setU32OffsetBinData, so both
        // must change together if the header size changes.
        otaConfig.setU32OffsetOtaFile(103);
        otaConfig.setU32SizeComprsed(compressByte.length);
        otaConfig.setU32CrcComprsed((int) ByteUtils.crc32(compressByte));
        otaConfig.setU32SizeSource(tlvVersion.getResBin().length);
        otaConfig.setU32CrcSource((int) ByteUtils.crc32(tlvVersion.getResBin()));
        // From here tlvVersion holds the compressed bytes, and getResBin below returns them as the
        // body.
        tlvVersion.setResBin(compressByte);
        otaConfig.setU32OffsetVersion(7);
        LSTlvOtagSubBinDesc binDesc = new LSTlvOtagSubBinDesc();
        binDesc.setTlvBinVersion(tlvVersion.getResHeader());
        binDesc.setTlvOtaConfig(otaConfig.toBytes());
        LSTlvOtaFileDesc otaDesc = new LSTlvOtaFileDesc();
        otaDesc.setModel(model);
        otaDesc.setHardVer("H10");
        otaDesc.setU32OffsetBinData(103);
        // Length and CRC of the bin data are those of the compressed bytes, copied from otaConfig
        // so the two descriptors always agree.
        otaDesc.setU32LenBinData(otaConfig.getU32SizeComprsed());
        otaDesc.setU32CrcBinData(otaConfig.getU32CrcComprsed());

        LSTlvOtagHdr hdr = new LSTlvOtagHdr();
        hdr.setOtaDesc(otaDesc);
        hdr.setBinDesc(binDesc);

        // Output layout is header then compressed body, with no padding between them.
        byte[] headByte = hdr.toBytes();
        byte[] bodyByte = tlvVersion.getResBin();
        byteBuffer = ByteBuffer.allocate(headByte.length + bodyByte.length);
        byteBuffer.put(headByte);
        byteBuffer.put(bodyByte);

        return byteBuffer.array();
    }
}
