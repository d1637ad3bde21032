/*
 * A Handler bound to the given Looper that hands each message it handles to the target's
 * dispatchMessage, so that processing runs on the looper's thread.
 */
package com.calrovia.plugin.ble.device.logic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ForwardingHandler extends Handler {
	final PairingManager target;

	public ForwardingHandler(PairingManager target, Looper l) {
		super(l);
		this.target = target;
	}

	public void handleMessage(Message message) {
		target.dispatchMessage(message);
	}
}
