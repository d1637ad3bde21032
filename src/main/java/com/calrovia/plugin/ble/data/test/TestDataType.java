/*
 * Maps one-byte packet type codes to named constants.
 */
package com.calrovia.plugin.ble.data.test;

public enum TestDataType {

    Undefined(0x00),
    Upload(0x10),
    Notify(0x20),
    Process(0x21),
    Report(0x22);
    private int type;

    public int getType() {
        return type;
    }

    TestDataType(int type) {
        this.type = type;
    }

    /**
     * Linear scan over all constants. Any code without a match, such as 0x30, yields Undefined
     * rather than null, so callers can switch on the result.
     */
    public static TestDataType getDataType(int type) {
        TestDataType[] testDataTypes = TestDataType.values();
        for (TestDataType testDataType : testDataTypes) {
            if (testDataType.getType() == type) {
                return testDataType;
            }
        }
        return Undefined;
    }
}
