/*
 * One-byte tags marking OTA TLV blocks, each kept as an int and returned by getTag.
 */
package com.calrovia.plugin.ble.device.proto.A5.wf;

/**
 * TLV数据块
 */
public enum LSOtaTlvTag {

    Unknown(0x00),

    /**
     * ota 头
     */
    Hdr((byte) 0x20),

    /**
     * ota 文件描述
     */
    FileDesc((byte) 0x01),

    /**
     * 子bin描述
     */
    SubBinDesc((byte) 0x22),

    /**
     * Bin 部署配置信息
     */
    BinCfg((byte) 0x03),

    /**
     * 代码bin版本
     */
    CodeBinVer((byte) 0x04),

    /**
     * 资源bin版本
     */
    ResBinVer((byte) 0x05);

    /**
     * Byte-cast arguments widen back to int; all values are below 0x80, so none turns negative.
     */
    LSOtaTlvTag(int value) {
        this.value = value;
    }

    private int value;

    public int getTag() {
        return value;
    }
}
