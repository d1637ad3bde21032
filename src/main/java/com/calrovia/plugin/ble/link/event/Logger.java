package com.calrovia.plugin.ble.link.event;

import android.util.Log;

/**
 * Static console printer of the library. log() takes an importance level (1 important,
 * 2 normal, 3 debug); printLog() takes an android.util.Log priority. Printing can be paused
 * (setPrintable(false)); trace() and flush() turn it back on.
 */
public class Logger {

    private static final String TAG = "LS-BLE";

    private static volatile boolean printable = true;

    public static void setPrintable(boolean enable) {
        printable = enable;
    }

    public static void log(Object tag, String msg, int level) {
        int priority;
        // Level 0 and negative levels print as ERROR like level 1, and any level above 2 prints as
        // DEBUG.
        if (level <= 1) {
            priority = Log.ERROR;
        } else if (level == 2) {
            priority = Log.INFO;
        } else {
            priority = Log.DEBUG;
        }
        printLog(tag, msg, priority);
    }

    public static void printLog(Object tag, String msg, int priority) {
        // While printing is paused, and for a null message, nothing is written at any priority.
        if (!printable || msg == null) {
            return;
        }
        // The prefix is the simple class name of the tag object; a null tag prints the bare
        // message.
        String source = tag == null ? "" : "[" + tag.getClass().getSimpleName() + "] ";
        Log.println(priority, TAG, source + msg);
    }

    /**
     * Turns printing back on.
     */
    public static void trace() {
        printable = true;
    }

    public static void flush() {
        trace();
    }
}
