/*
 * Three states a manager can report: free, scanning or syncing.
 */
package com.calrovia.plugin.ble.data;

public enum LSManagerStatus {
    Free,

    Scanning,

    Syncing
}
