/*
 * Mutable bean carrying one log entry: a device address, its LogType, a success flag, the message
 * text, a type string, an integer log level and whether the entry should be written to a file.
 * Each field has a plain getter and setter, and toString lists them all.
 */
package com.calrovia.plugin.ble.link.event;

/**
 * 打印信息封装类
 **/

public class LogInfo {

	private String macAddress;
	private LogType eventType; // 执行类型
	private boolean isSuccess; // 日志成功
	private String message;
	private String type; // 类型
	private int logLevel; // 日志级别
	private boolean isSaveFile = false; //是否需要保存文件

	public LogInfo() {
		super();
		// A new entry counts as failed and is not saved to file until the setters change these
		// flags.
		this.isSuccess = false;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public LogType getEventType() {
		return eventType;
	}

	public void setEventType(LogType eventType) {
		this.eventType = eventType;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public boolean isSaveFile() {
		return isSaveFile;
	}

	public void setSaveFile(boolean isSaveFile) {
		this.isSaveFile = isSaveFile;
	}

	@Override
	public String toString() {
		return "LogInfo [macAddress=" + macAddress + ", eventType=" + eventType + ", isSuccess=" + isSuccess
				+ ", message=" + message + ", type=" + type + ", logLevel=" + logLevel + ", isSaveFile=" + isSaveFile
				+ "]";
	}

}
