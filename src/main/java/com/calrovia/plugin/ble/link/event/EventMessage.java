/*
 * Builds one timestamped log line for a Bluetooth event. The constructor decides, per LogType,
 * which of three text fields (data type, remark, source data) receive its two input strings.
 * format then renders those fields as tab-separated columns, writing "/" for empty ones and adding
 * CRLF breaks around some event types.
 */
package com.calrovia.plugin.ble.link.event;

import com.calrovia.plugin.ble.utils.DateUtils;
import java.util.Date;

public class EventMessage {

	private LogType eventType;
	private String startTime;
	private int count;
	private String status;
	private String remark;
	private String sourceData;
	private String dataType;
	private boolean isSuccess;
	private int eventCount;
	private String extraInfo; //扩展信息

	/**
	 * status starts as "  S" or "  F" from isSuccess. Connect_State_Change and Data_Parse replace
	 * it with "  /" and return early, keeping dataType and sourceData as given. Receive_Data and
	 * the final default branch keep sourceData only when it has at least two characters, so an
	 * input of "A" leaves it null.
	 */
	public EventMessage(LogType eventType, boolean isSuccess, String sourceData, String dataType) {
		super();

		this.eventType = eventType;
		long currentTime = System.currentTimeMillis();
		// startTime is the creation instant formatted with DateUtils.hourDateFormat, and count
		// always starts at 1.
		this.startTime = DateUtils.hourDateFormat.format(new Date(currentTime));
		this.count = 1;
		this.status = isSuccess ? "  S" : "  F";
		if (LogType.Connect_State_Change == eventType || LogType.Data_Parse == eventType) {
			this.status = "  /";
			this.dataType = dataType;
			this.sourceData = sourceData;
			return;
		}
		if (LogType.Enable_Character == eventType) {
			this.remark = sourceData;
		} else if (LogType.Gatt_Message == eventType) {
			this.remark = dataType;
			this.sourceData = sourceData;
		} else if (LogType.Call_State_Changed == eventType || LogType.Message_Remind == eventType
				|| LogType.Data_Parse == eventType || LogType.Write_Push_Msg == eventType) {
			this.sourceData = sourceData;
			this.remark = dataType;
		} else if (LogType.Receive_Data == eventType) {
			this.remark = dataType;
			if (sourceData != null && sourceData.length() >= 2) {
				this.sourceData = sourceData;
			}
		} else {
			this.dataType = dataType;
			if (sourceData != null && sourceData.length() >= 2) {
				this.sourceData = sourceData;
			}
		}
	}

	public LogType getEventType() {
		return eventType;
	}

	public String getStartTime() {
		return startTime;
	}

	public int getCount() {
		return count;
	}

	public String getRemark() {
		return remark;
	}

	public String getSourceData() {
		return sourceData;
	}

	public String getDataType() {
		return dataType;
	}

	@Override
	public String toString() {
		return "ActionEventInfo [eventType=" + eventType + ", startTime=" + startTime + ", count=" + count + ", status="
				+ status + ", remark=" + remark + ", sourceData=" + sourceData + ", dataType=" + dataType
				+ ", isSuccess=" + isSuccess + ", eventCount=" + eventCount + "]";
	}

	/**
	 * Columns are the bracketed time, the event name with underscores turned to spaces, the data
	 * type, the remark, and the source data. The remark column falls back to the count for scan,
	 * connect, cancel and close-gatt events, and the source data gets a ">>" prefix for the three
	 * write events. Abnormal_Disconnect gets CRLFs before and after only when disableDateFormat is
	 * false. App_Message is wrapped in CRLFs on both sides, Close_Gatt gets a trailing one, and
	 * Start_Service gets a leading one when eventCount exceeds 1.
	 */
	public String format(boolean disableDateFormat) {

		StringBuffer buffer = new StringBuffer();
		if (getEventType() == LogType.Abnormal_Disconnect && !disableDateFormat) {
			buffer.append("\r\n");
		}
		if (getEventType() == LogType.App_Message) {
			buffer.append("\r\n");
		}

		if (LogType.Start_Service == getEventType() && eventCount > 1) {
			buffer.append("\r\n");
		}

		buffer.append("[" + getStartTime() + "]");
		buffer.append("\t");
		buffer.append(getEventType().toString().replace("_", " "));
		// Codes from 0xf000 (61440) upward get one tab after the name and lower codes get two. For
		// example, Enable_Character (61440) gets one tab and Start_Scan (2) gets two.
		if (getEventType().getValue() >= 0xf000) {
			buffer.append("\t");
		} else {
			buffer.append("\t\t");
		}

		if (getDataType() != null && getDataType().length() > 0) {
			buffer.append("  " + getDataType());
		} else {
			buffer.append("  /");
		}
		buffer.append("\t\t");

		if (getRemark() != null && getRemark().length() > 0) {
			buffer.append(" " + getRemark());
		} else if (getEventType() == LogType.Start_Scan || getEventType() == LogType.Connect_Device
				|| getEventType() == LogType.Cancel_Connection || getEventType() == LogType.Close_Gatt) {
			buffer.append("  " + getCount());
		} else {
			buffer.append("  /");
		}
		buffer.append("\t\t");
		if (getSourceData() != null && getSourceData().length() > 0) {
			if (getEventType() == LogType.Write_Response || getEventType() == LogType.Write_Call_Msg
					|| getEventType() == LogType.Write_Push_Msg) {
				buffer.append(">>" + getSourceData());
			} else {
				buffer.append(getSourceData());
			}
		} else {
			buffer.append("  /");
		}

		if (getEventType() == LogType.Abnormal_Disconnect || getEventType() == LogType.App_Message
				|| getEventType() == LogType.Close_Gatt) {
			if (getEventType() == LogType.Abnormal_Disconnect) {
				if (!disableDateFormat) {
					buffer.append("\r\n");
				}
			} else {
				buffer.append("\r\n");
			}
		}
		return buffer.toString();
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
}
