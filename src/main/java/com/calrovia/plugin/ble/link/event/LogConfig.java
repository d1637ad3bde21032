/*
 * Holds debug settings. A single flag, passed to the constructor or to setDebugMode, sets both the
 * master switch read by isReady and the report-saving switch read by isReportEnabled. The class
 * also stores a log file path, a user name and an app version.
 */
package com.calrovia.plugin.ble.link.event;

/** 
 * 调试设置储存数据
**/

public class LogConfig{

	//SDK调试总开关
	private boolean sdkPermission;
	//保存蓝牙报告
	private boolean saveActionReport;
	
	//文件保存路径
	private String filePath;
	
	//操作用户
	private String userName;
	
	//应用版本
	private String appVersion;
	
	
	public String getLogPath() {
		return filePath;
	}

	public void setLogPath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * setDeviceMac stores its argument in the userName field, which only toString reads.
	 */
	public void setDeviceMac(String userName) {
		this.userName = userName;
	}

	public String getAppVersion() {
		return appVersion;
	}
	
	public void setVersion(String appversion) {
		this.appVersion = appversion;
	}

	public LogConfig(boolean isPermission) {
		super();
		this.sdkPermission = isPermission;
		this.saveActionReport = isPermission;
	}

	public boolean isReportEnabled() {
		return saveActionReport;
	}


	public boolean isReady() {
		return sdkPermission;
	}


	public void setDebugMode(boolean sdkPermission) {
		this.sdkPermission = sdkPermission;
		this.saveActionReport = sdkPermission;
	}

	@Override
	public String toString() {
		return "DebugProfiles [sdkPermission=" + sdkPermission 
				+ ", saveActionReport=" + saveActionReport 
				+ ", filePath=" + filePath + ", userName=" + userName
				+ ", appVersion=" + appVersion + "]";
	}
	
	
	
}
