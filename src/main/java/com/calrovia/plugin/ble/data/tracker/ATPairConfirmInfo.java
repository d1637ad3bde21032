/*
 * Carries a single ATPairConfirmState chosen by the app. The constructor and the setter store the
 * value as given, null included.
 */
package com.calrovia.plugin.ble.data.tracker;

/**
 * The app's answer to a pair-confirm request.
 */
public class ATPairConfirmInfo {

    private ATPairConfirmState confirmState;

    public ATPairConfirmInfo(ATPairConfirmState confirmState) {
        this.confirmState = confirmState;
    }

    public ATPairConfirmState getConfirmState() {
        return confirmState;
    }

    public void setConfirmState(ATPairConfirmState confirmState) {
        this.confirmState = confirmState;
    }
}
