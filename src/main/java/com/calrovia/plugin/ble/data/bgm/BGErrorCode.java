/*
 * Maps the one-byte alarm codes a glucose meter reports to user-facing instructions; BGStatusInfo
 * looks a code up here when the status byte is Alarm.
 */
package com.calrovia.plugin.ble.data.bgm;

/**
 * 错误状态
 */
public enum BGErrorCode {
    E0(0x00,"Please replace with a new strip and test again"), //	请更换新试纸重新测试
    E1(0x01,"Please add samples after the interface of waiting to add blood appears"), //   请等待加血界面出现后再添加样本
    E2(0x02,"The test strip has been used. Please replace it with a new strip and test it again"),
    E3(0x03,"Blood glucose test strip does not match, please change a new blood glucose test strip"),
    E4(0x04,"The sample is abnormal and only human blood and associated quality control fluid can be used for testing"),
    E5(0x05,"Please move to a suitable temperature, wait for 20 minutes and retest"),
    E6(0x06,"The device is abnormal, please restart the blood glucose meter and replace with a new test strip"),
    E7(0x07,"Please replace the new test strip and test again. The test sample is insufficient"),
    E8(0x08,"Please unplug the charging cord of the glucose meter, and switch it on again for blood glucose test"),
    E9(0x09,"Please replace the new test strip and test it again, and make sure that the sample is sufficient"),
    E10(0x0A,"Please replace the new test strip and test it again, and make sure that the sample is sufficient")
    ;

    /**
     * Codes run from 0x00 to 0x0A in declaration order, but lookups compare this value, not the
     * ordinal.
     */
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    BGErrorCode(int code, String msg){
        this.code = code;
        this.msg = msg;
    }

    /**
     * Scans the constants for a matching code; any value with no match, such as 0x0B, falls back
     * to E0 instead of null, so a caller cannot tell an unknown code from a real E0.
     */
    public static BGErrorCode getErrorCode(int code){
        BGErrorCode[] ary = BGErrorCode.values();
        for (BGErrorCode s:ary) {
            if(s.getCode() == code){
                return s;
            }
        }
        return BGErrorCode.E0;
    }
}
