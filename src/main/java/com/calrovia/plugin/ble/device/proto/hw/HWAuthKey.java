/*
 * Holds the one active set of authentication parameters (c1, c2, CAK, app factor, scale factor) in
 * a lazily created, process-wide singleton. resetMode swaps the whole set between the user group
 * and the test group. DeviceAuth.init copies these references when it runs, so a DeviceAuth
 * initialised before a mode change keeps the old set until init runs again.
 */
package com.calrovia.plugin.ble.device.proto.hw;

import com.calrovia.plugin.ble.data.scale.HWScaleCmd;

/**
 * Authentication parameters (c1, c2, CAK, app factor, scale factor)
 * for the test and the user mode.
 */
public class HWAuthKey {

    // 常量区用户参数[服务参数]
    private static final byte[] TEST_SERVICE_C1 = new byte[16];
    private static final byte[] TEST_SERVICE_C2 = new byte[16];
    private static final byte[] TEST_SERVICE_APP_FACTOR = new byte[4];
    private static final byte[] TEST_SERVICE_SCALE_FACTOR = new byte[4];

    // 常量区用户参数[普通用户参数]
    private static final byte[] USER_SERVICE_C1 = new byte[16];
    private static final byte[] USER_SERVICE_C2 = new byte[16];
    private static final byte[] USER_SERVICE_SCALE_FACTOR = new byte[4];
    private static final byte[] USER_SERVICE_APP_FACTOR = new byte[4];

    private static final byte[] USER_SERVICE_CAK = new byte[16];
    private final byte[] TEST_SERVICE_CAK = new byte[16];

    /**
     * The getters hand out these array references directly, so writing into a returned array
     * changes the shared constant behind it.
     */
    private byte[] c1;
    private byte[] c2;
    private byte[] cak;
    private byte[] appfactor;
    private byte[] scalefactor;

    public byte[] getC1() {
        return c1;
    }

    public void setC1(byte[] c1) {
        this.c1 = c1;
    }

    public byte[] getC2() {
        return c2;
    }

    public void setC2(byte[] c2) {
        this.c2 = c2;
    }

    public byte[] getCak() {
        return cak;
    }

    public void setCak(byte[] cak) {
        this.cak = cak;
    }

    public byte[] getAppfactor() {
        return appfactor;
    }

    public void setAppfactor(byte[] appfactor) {
        this.appfactor = appfactor;
    }

    public byte[] getScalefactor() {
        return scalefactor;
    }

    public void setScalefactor(byte[] scalefactor) {
        this.scalefactor = scalefactor;
    }

    public HWAuthKey() {
        // Starts on the test group, which matches the TestMode default of currentMode.
        c1 = TEST_SERVICE_C1;
        c2 = TEST_SERVICE_C2;
        cak = TEST_SERVICE_CAK;
        appfactor = TEST_SERVICE_APP_FACTOR;
        scalefactor = TEST_SERVICE_SCALE_FACTOR;
    }

    private static HWAuthKey authKey = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized HWAuthKey getInstance() {
        if (authKey == null) {
            authKey = new HWAuthKey();
        }
        return authKey;
    }

    private HWScaleCmd currentMode = HWScaleCmd.TestMode;

    public void resetMode(HWScaleCmd currentMode) {
        this.currentMode = currentMode;
        // Any mode other than UserMode selects the test group.
        if (currentMode == HWScaleCmd.UserMode) {
            c1 = USER_SERVICE_C1;
            c2 = USER_SERVICE_C2;
            cak = USER_SERVICE_CAK;
            appfactor = USER_SERVICE_APP_FACTOR;
            scalefactor = USER_SERVICE_SCALE_FACTOR;
        } else {
            c1 = TEST_SERVICE_C1;
            c2 = TEST_SERVICE_C2;
            cak = TEST_SERVICE_CAK;
            appfactor = TEST_SERVICE_APP_FACTOR;
            scalefactor = TEST_SERVICE_SCALE_FACTOR;
        }
    }

    public HWScaleCmd getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(HWScaleCmd currentMode) {
        // Only records the mode; unlike resetMode, it leaves the parameter arrays unchanged.
        this.currentMode = currentMode;
    }
}
