package com.calrovia.plugin.ble.link.gatt;

import android.os.Handler;

import com.calrovia.plugin.ble.link.event.BaseLinkManager;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The serial queue of one handler's gatt operations. One operation runs at a time; it stays at
 * the head of the queue, timed by a GattTimeoutTask, until its gatt callback, a failure or the
 * timeout removes it.
 */
class GattEventProcessor extends BaseLinkManager {

    /** Time an operation may wait for its gatt callback, in milliseconds. */
    static final int OPERATION_TIMEOUT = 10 * 1000;

    /**
     * Callers also read this queue outside the lock (IBGattHandler.getBluetoothGattEventQueue),
     * which a concurrent queue allows; every change still goes through the synchronized methods.
     */
    final Queue<GattOperation> eventQueue = new ConcurrentLinkedQueue<GattOperation>();
    GattOperation currentEvent;
    final GattEventListener eventListener;
    final String macAddress;
    private final Handler handler;
    private final Runnable timeoutTask = new GattTimeoutTask(this);

    GattEventProcessor(String macAddress, Handler handler, GattEventListener listener) {
        this.macAddress = macAddress;
        this.handler = handler;
        this.eventListener = listener;
    }

    synchronized void addEvent(GattOperation operation) {
        eventQueue.add(operation);
    }

    /**
     * Makes the head of the queue the current operation and starts its timer; null while another
     * operation is still running or when the queue is empty.
     */
    synchronized GattOperation nextEvent() {
        if (currentEvent != null) {
            return null;
        }
        // The head is peeked, not polled, so the running operation stays in the queue and in its
        // size until removeEvent.
        currentEvent = eventQueue.peek();
        if (currentEvent != null) {
            // The old timer is cancelled first so it cannot fire against the new operation; with
            // no handler, an operation never times out.
            cancelTimeout();
            if (handler != null) {
                handler.postDelayed(timeoutTask, OPERATION_TIMEOUT);
            }
        }
        return currentEvent;
    }

    /**
     * Ends the current operation when it is of the given type and characteristic (any
     * characteristic when null); returns it, or null when it does not match.
     */
    synchronized GattOperation completeEvent(GattOperationType type, UUID characteristic) {
        GattOperation operation = currentEvent;
        if (operation == null || operation.getOperationType() != type) {
            return null;
        }
        // A null characteristic matches any; RSSI and MTU callbacks pass none.
        if (characteristic != null && !characteristic.equals(operation.getCharacteristicUuid())) {
            return null;
        }
        removeEvent(operation);
        return operation;
    }

    synchronized void removeEvent(GattOperation operation) {
        if (operation != null) {
            // GattOperation does not override equals, so this removes that exact instance only.
            eventQueue.remove(operation);
        }
        // Removing an operation that is not the current one leaves the running timer alone.
        if (operation == currentEvent) {
            cancelTimeout();
            currentEvent = null;
        }
    }

    synchronized void clear() {
        cancelTimeout();
        eventQueue.clear();
        currentEvent = null;
    }

    void cancelTimeout() {
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }
}
