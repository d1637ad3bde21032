/*
 * Collects Bluetooth adapter state changes and screen on/off broadcasts through one
 * application-wide receiver and passes the adapter state to registered listeners. registerReceiver
 * creates the single receiver lazily and registers it on the application context. onReceive does
 * no work itself: it posts a ReceiverTask to a background HandlerThread.
 * handleBluetoothStateChanged reads EXTRA_STATE, logs it and calls every listener added with
 * register(). Screen and other actions are only logged.
 */
package com.calrovia.plugin.ble.link;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.calrovia.plugin.ble.link.event.LogManager;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.link.event.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the system's Bluetooth on/off (and screen on/off) broadcasts and tells the registered
 * StateListeners the new adapter state (BluetoothAdapter.STATE_*).
 */
public class BluetoothStateRegistry extends BroadcastReceiver {

    /**
     * Static, so listeners added before or after the receiver exists are seen by it; the
     * copy-on-write list lets register() add while handleBluetoothStateChanged iterates over a
     * snapshot.
     */
    private static final List<StateListener> listeners = new CopyOnWriteArrayList<StateListener>();

    /**
     * The one receiver ever registered; set only inside the synchronized registerReceiver, so
     * concurrent calls cannot create two.
     */
    private static BluetoothStateRegistry receiver;

    private final Handler handler;

    /**
     * Private: instances come only from registerReceiver. The dedicated HandlerThread's looper
     * runs the posted broadcast work off the thread that calls onReceive.
     */
    private BluetoothStateRegistry() {
        HandlerThread thread = new HandlerThread("BluetoothStateRegistry");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    public static void register(StateListener listener) {
        // Null and already-present listeners (by equals) are ignored, so a listener is called once
        // per state change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }


    /**
     * Registers the broadcast receiver with the system, once.
     */
    public static synchronized void registerReceiver(Context context) {
        // Later calls, or a call without a context, do nothing, so the receiver is never
        // registered twice.
        if (receiver != null || context == null) {
            return;
        }
        receiver = new BluetoothStateRegistry();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The application context keeps the registration independent of the caller's own
        // lifecycle.
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        // The action is read here and passed along with the intent, so onReceive returns at once.
        handler.post(new ReceiverTask(this, intent.getAction(), context, intent));
    }

    static void handleScreenEvent(BluetoothStateRegistry registry, Context context, String action) {
        log("#ScreenEvent=" + action, LogType.Broadcast_Message);
    }

    void handleBluetoothStateChanged(Context context, Intent intent) {
        // A broadcast without EXTRA_STATE yields BluetoothAdapter.ERROR, and listeners receive
        // that value too.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        log("#BluetoothState=" + state, LogType.Bluetooth_Status);
        for (StateListener listener : listeners) {
            listener.onStatusChanged(state);
        }
    }

    void handleIntent(Context context, Intent intent) {
        log("#Broadcast=" + intent.getAction(), LogType.Broadcast_Message);
    }

    private static void log(String msg, LogType type) {
        // Level 3 maps to Logger's debug priority; the same text also goes to LogManager with no
        // MAC and success true.
        Logger.log(BluetoothStateRegistry.class, msg, 3);
        LogManager.getInstance().sendMessage(null, type, true, msg, null);
    }
}
