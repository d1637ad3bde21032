/*
 * Maps the frame type byte to a lead count and sample rate: each code's high nibble selects 125,
 * 250, 500 or 1000 Hz and its low nibble one, three or eight channels.
 */
package com.calrovia.plugin.ble.device.proto.ecg;

/**
 * 单/三/八 导联
 */
public enum EcgSampleRate {

    Unknown(0),
    /**
     * 单路数据 125Hz
     */
    SingleChannel125Hz(1),
    ThreeChannel125Hz(2),
    EightChannel125Hz(3),

    /**
     * 单路数据 250Hz
     */
    SingleChannel250Hz(0x11),
    ThreeChannel250Hz(0x12),
    EightChannel250Hz(0x13),

    /**
     * 单路数据 500Hz
     */
    SingleChannel500Hz(0x21),
    ThreeChannel500Hz(0x22),
    EightChannel500Hz(0x23),

    /**
     * 单路数据 1000Hz
     */
    SingleChannel1000Hz(0x31),
    ThreeChannel1000Hz(0x32),
    EightChannel1000Hz(0x33);

    private int value;

    public int getValue() {
        return value;
    }

    EcgSampleRate(int value) {
        this.value = value;
    }

    /**
     * Linear search; 0 and any unlisted byte both yield Unknown, which decoding treats as no
     * header.
     */
    public static EcgSampleRate getDataType(int type) {
        for (EcgSampleRate it : EcgSampleRate.values()) {
            if (it.getValue() == type) {
                return it;
            }
        }
        return Unknown;
    }
}
