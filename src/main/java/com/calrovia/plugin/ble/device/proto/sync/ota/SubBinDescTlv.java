/*
 * Wraps an already-encoded version block and an OTA config block into one SubBinDesc TLV. toBytes
 * writes the tag, a 2-byte length equal to both blocks' combined size, then the version bytes
 * followed by the config bytes.
 */
package com.calrovia.plugin.ble.device.proto.sync.ota;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 二进制部分描述
 *
 */
public class SubBinDescTlv extends TlvBlock {

    /**
     * 版本信息
     */
    private byte[] tlvBinVersion;

    /**
     * OTA配置信息
     */
    private byte[] tlvOtaConfig;


    /**
     * 设置版本信息
     *
     * @param tlvBinVersion 版本信息
     */
    public void setTlvBinVersion(byte[] tlvBinVersion) {
        this.tlvBinVersion = tlvBinVersion;
    }

    /**
     * 设置OTA配置信息
     *
     * @param tlvOtaConfig OTA配置信息
     */
    public void setTlvOtaConfig(byte[] tlvOtaConfig) {
        this.tlvOtaConfig = tlvOtaConfig;
    }

    @Override
    public String toString() {
        return "LSTlvOtagSubBinDesc{" +
                "tlvBinVersion=" + Arrays.toString(tlvBinVersion) +
                ", tlvOtaConfig=" + Arrays.toString(tlvOtaConfig) +
                '}';
    }

    public SubBinDescTlv() {
        this.tag = TlvTagType.SubBinDesc.getValue();
    }

    public byte[] toBytes() {
        // Both blocks must be set and non-empty, otherwise toBytes returns null.
        if (tlvBinVersion == null || tlvBinVersion.length == 0
                || tlvOtaConfig == null || tlvOtaConfig.length == 0) {
            return null;
        }

        int total = tlvBinVersion.length + tlvOtaConfig.length;
        // The buffer is sized exactly: with a 10-byte version and a 36-byte config the length
        // field is 46 and the result 49 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(total + 1 + 2).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put((byte) tag);
        byteBuffer.putShort((short) total);
        byteBuffer.put(tlvBinVersion);
        byteBuffer.put(tlvOtaConfig);
        return byteBuffer.array();
    }


}
