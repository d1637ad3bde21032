package com.calrovia.plugin.ble.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;

/**
 * Date formats shared by the log writers. SimpleDateFormat is not thread-safe.
 */
@SuppressLint("SimpleDateFormat")
public class DateUtils {

    /** Date and time, e.g. for the start of a log file. */
    public static final SimpleDateFormat defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** Time of day with milliseconds, for each row of a log file. */
    public static final SimpleDateFormat hourDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
}
