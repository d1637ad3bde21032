/*
 * Callback with a single method that delivers a result as a string.
 */
package com.calrovia.plugin.ble;

public interface OnResultListener {
    void onResult(String result);
}
