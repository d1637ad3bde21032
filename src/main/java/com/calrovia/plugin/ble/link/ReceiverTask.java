/*
 * Runnable that carries one received broadcast (its action, context and intent) and, when run,
 * routes it to the matching handler on BluetoothStateRegistry. Screen on/off goes to the static
 * screen handler, adapter state changes go to the Bluetooth-state handler, and every other action
 * goes to the generic intent handler.
 */
package com.calrovia.plugin.ble.link;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

/** 
 * 根据广播动作分发处理
**/

class ReceiverTask implements Runnable {

	final BluetoothStateRegistry receiver;
	
	final String action;

	final Context context;
	
	final Intent intent;
	
	ReceiverTask(BluetoothStateRegistry receiver, String action, Context context, Intent intent) {
		super();
		this.receiver = receiver;
		this.action = action;
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void run() {
		
		        BluetoothStateRegistry receiver = this.receiver;
        		
                // Actions are compared ignoring case, and the screen check runs first, so a screen
                // action never reaches the adapter-state test.
                if (Intent.ACTION_SCREEN_ON.equalsIgnoreCase(action) || Intent.ACTION_SCREEN_OFF.equalsIgnoreCase(action)) {
                	
                	BluetoothStateRegistry.handleScreenEvent(receiver, context, action);
                	
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {
                	
                	receiver.handleBluetoothStateChanged(context, intent);
                	
                } else {
                	
                	receiver.handleIntent(context, intent);
                	
                }
	}

}
