/*
 * Maps the second header byte to a sample rate and channel count: the high nibble picks 125, 250,
 * 500 or 1000 Hz, the low nibble one, three or eight channels.
 */
package com.calrovia.plugin.ble.device.proto.ecg;

public enum SampleRate {

    Unknown(0),
    SingleChannel125Hz(0x01),
    ThreeChannel125Hz(0x02),
    EightChannel125Hz(0x03),

    SingleChannel250Hz(0x11),
    ThreeChannel250Hz(0x12),
    EightChannel250Hz(0x13),

    SingleChannel500Hz(0x21),
    ThreeChannel500Hz(0x22),
    EightChannel500Hz(0x23),

    SingleChannel1000Hz(0x31),
    ThreeChannel1000Hz(0x32),
    EightChannel1000Hz(0x33);

    private int code;

    public int getCode() {
        return code;
    }

    private SampleRate(int code) {
        this.code = code;
    }

    /**
     * Linear search; any unmatched code, and 0 itself, returns Unknown, which the parser treats as
     * not a header.
     */
    public static SampleRate fromCode(int code) {
        for (SampleRate value : SampleRate.values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return SampleRate.Unknown;
    }

}
