/*
 * Accepts only files whose names pass LogFileInfo.isLogFileName, the log-file name check.
 */
package com.calrovia.plugin.ble.link.event;

import java.io.File;
import java.io.FileFilter;

final class LogFileFilter implements FileFilter {

    @Override
    public boolean accept(File pathname) {
        return LogFileInfo.isLogFileName(pathname.getName());
    }

}
