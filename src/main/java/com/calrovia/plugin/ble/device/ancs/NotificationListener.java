package com.calrovia.plugin.ble.device.ancs;

/**
 * Receives the phone notifications that AncsManager picks up, each as an AncsMessage.
 */
public abstract class NotificationListener {

    public abstract void onNotification(AncsMessage message);
}
