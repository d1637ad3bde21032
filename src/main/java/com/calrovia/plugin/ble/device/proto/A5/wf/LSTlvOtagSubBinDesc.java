/*
 * Wraps two already-encoded byte arrays, the version TLV and the OTA config TLV, into one outer
 * TLV whose tag comes from LSOtaTlvTag.SubBinDesc. The arrays are set from outside. toBytes
 * returns null unless both are non-empty.
 */
package com.calrovia.plugin.ble.device.proto.A5.wf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

// 子程序描述，由版本TLV和OTA配置TLV组成
public class LSTlvOtagSubBinDesc extends LSTlvItem
{
    private byte[] tlvBinVersion; //  version的数据
    private byte[] tlvOtaConfig; // otaConfig的数据

    public byte[] getTlvBinVersion() {
        return tlvBinVersion;
    }

    public void setTlvBinVersion(byte[] tlvBinVersion) {
        this.tlvBinVersion = tlvBinVersion;
    }

    public byte[] getTlvOtaConfig() {
        return tlvOtaConfig;
    }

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

    public LSTlvOtagSubBinDesc()
    {
        this.tag = LSOtaTlvTag.SubBinDesc.getTag();
    }

    @Override
    public byte[] toBytes()
    {
        if (tlvBinVersion == null || tlvBinVersion.length == 0) return null;
        if (tlvOtaConfig == null || tlvOtaConfig.length == 0) return null;

        // 1. tlv类型
        // 2. tlv长度
        // N. 数据长度
        int len = tlvOtaConfig.length + tlvBinVersion.length;
        // Sized exactly to 3 plus both arrays, so array() is returned whole. With a 10-byte
        // version and a 36-byte config, the length field is 46 and the output is 49 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(1+2+len).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) tag);
        // Only the low 16 bits of the combined length are written.
        buffer.putShort((short) len);
        // The version bytes go first and the config bytes follow; the length field counts both.
        buffer.put(tlvBinVersion);
        buffer.put(tlvOtaConfig);

        return buffer.array();
    }
}
