package com.calrovia.plugin.ble.link.event;

/**
 * Base of the classes that log: builds LogInfo records and prints them to the console with
 * Logger, and hands those marked for saving to LogManager for the device's log file.
 * The helpers are public, as other classes call them on objects they do not own.
 */
public class BaseLinkManager {

    /** Importance levels given to Logger.log. */
    private static final int LEVEL_IMPORTANT = 1;
    private static final int LEVEL_GENERAL = 2;
    private static final int LEVEL_DEBUG = 3;

    /**
     * Records not marked for saving reach only the console.
     */
    public void printLogMessage(LogInfo info) {
        if (info == null) {
            return;
        }
        Logger.log(this, info.getMessage(), info.getLogLevel());
        if (info.isSaveFile()) {
            LogManager.getInstance().sendMessage(info.getMacAddress(), info.getEventType(), info.isSuccess(),
                    info.getMessage(), info.getType());
        }
    }

    /**
     * Level 1, the most important of the three.
     */
    public LogInfo getSupperLogInfo(String mac, String msg, LogType eventType, Object dataType, boolean isSaveFile) {
        return createLogInfo(mac, msg, eventType, dataType, isSaveFile, LEVEL_IMPORTANT);
    }

    public LogInfo getGeneralLogInfo(String mac, String msg, LogType eventType, Object dataType, boolean isSaveFile) {
        return createLogInfo(mac, msg, eventType, dataType, isSaveFile, LEVEL_GENERAL);
    }

    public LogInfo getAdvancedLogInfo(String mac, String msg, LogType eventType, Object dataType, boolean isSaveFile) {
        return createLogInfo(mac, msg, eventType, dataType, isSaveFile, LEVEL_DEBUG);
    }

    /**
     * A console-only record.
     */
    public LogInfo getPrintLogInfo(String msg, int level) {
        // No MAC, event type or success flag is set. printLogMessage only prints such a record,
        // since it is not marked for saving.
        LogInfo info = new LogInfo();
        info.setMessage(msg);
        info.setLogLevel(level);
        info.setSaveFile(false);
        return info;
    }

    private LogInfo createLogInfo(String mac, String msg, LogType eventType, Object dataType, boolean isSaveFile, int level) {
        LogInfo info = new LogInfo();
        info.setMacAddress(mac);
        info.setMessage(msg);
        info.setEventType(eventType);
        // dataType is kept as its string form, and null stays null.
        info.setType(dataType == null ? null : String.valueOf(dataType));
        // Every record built here is marked as a success.
        info.setSuccess(true);
        info.setLogLevel(level);
        info.setSaveFile(isSaveFile);
        return info;
    }
}
