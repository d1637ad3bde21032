/*
 * Wraps one IProtoAction naming the protocol step to carry out; the action is set in the
 * constructor and can later be replaced through setAction.
 */
package com.calrovia.plugin.ble.device.proto;

public class IProtoMessage {

	/**
	 * Protocol processing behavior
	 */
	private IProtoAction action;

	public IProtoMessage(IProtoAction action) {
		super();
		this.setAction(action);
	}

	public IProtoAction getAction() {
		return action;
	}

	public void setAction(IProtoAction action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return "IProtoMessage [action=" + action + "]";
	}

}
