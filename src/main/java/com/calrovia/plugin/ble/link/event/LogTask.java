/*
 * Runs one posted event on the report thread. Types that isKnownEvent accepts go to
 * dispatchToWorkers, which may broadcast, and all other types go to dispatch, which reaches a
 * single device's worker.
 */
package com.calrovia.plugin.ble.link.event;

class LogTask implements Runnable {
    final LogManager owner;
    final EventMessage message;
    final LogType event;
    final String mac;

    LogTask(LogManager holder, LogType event, String mac, EventMessage message) {
        this.owner = holder;
        this.event = event;
        this.mac = mac;
        this.message = message;
    }

    @Override
    public void run() {

        if (owner.isKnownEvent(event)) {
            owner.dispatchToWorkers(mac, message);
        } else {
            owner.dispatch(mac, message);
        }

    }

}
