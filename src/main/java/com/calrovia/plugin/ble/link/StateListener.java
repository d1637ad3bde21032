/*
 * Callback that is handed an integer status when a state change is reported.
 */
package com.calrovia.plugin.ble.link;

/**
 * 状态变化监听
 **/

public interface StateListener {

	void onStatusChanged(int status);
	
}
