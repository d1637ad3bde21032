/*
 * Base class for setting-command callbacks in which every method is empty, so subclasses override
 * just the events they need.
 */
package com.calrovia.plugin.ble;

public abstract class OnSettingListener {

    public void onSuccess(String cmd) {

    }

    public void onFailure(int errorCode) {

    }
    public void onDataUpdate(Object result) {
    }

    public void onProgressUpdate(String cmd, int progress) {

    }

    public void onStateChanged(String cmd, int state, int errorCode) {

    }
}
