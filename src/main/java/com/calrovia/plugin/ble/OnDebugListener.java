/*
 * Callback contract for receiving debug message text as it changes.
 */
package com.calrovia.plugin.ble;

public interface OnDebugListener {
    void onMessageChanged(String msg);
}
