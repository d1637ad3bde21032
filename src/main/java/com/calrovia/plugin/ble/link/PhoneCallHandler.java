/*
 * Watches phone call state through two channels: a TelephonyManager listener (CallStateListener)
 * and a receiver for ACTION_PHONE_STATE_CHANGED broadcasts. setListener controls the lifecycle: a
 * non-null listener creates and starts the single instance, and null stops and discards it. When a
 * ringing broadcast carries a number, onReceive stores it in the static pending fields and
 * schedules delayedTask on the main looper one second later. Any later broadcast cancels that task
 * first. isSuppressed filters repeated states and buildMessage formats a log line with the number
 * masked.
 */
package com.calrovia.plugin.ble.link;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * The phone-call hook. Call states come from the TelephonyManager (CallStateListener); a ringing
 * broadcast that carries the caller's number is also reported once more, after a short delay
 * (DelayedCallbackTask), since the number often comes only with a second broadcast.
 */
public class PhoneCallHandler extends BroadcastReceiver {

    /** Delay of the second ringing report, in milliseconds. */
    private static final long RINGING_DELAY = 1000L;

    /**
     * Static state shared with the helper tasks. listener is replaced on every setListener call.
     * pendingDelay is RINGING_DELAY while a delayed report is scheduled and 0 otherwise.
     * pendingNumber keeps the last ringing number and is cleared only by stop.
     */
    static PhoneStateListener listener;
    static long pendingDelay;
    static String pendingNumber;

    private static PhoneCallHandler instance;

    private final Context context;
    private final TelephonyManager telephonyManager;
    private final CallStateListener callStateListener;
    /**
     * A main-looper handler, so delayedTask runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DelayedCallbackTask delayedTask = new DelayedCallbackTask();
    /**
     * -1 is not a TelephonyManager call state, so the first state seen is never treated as a
     * repeat.
     */
    private int lastState = -1;

    private PhoneCallHandler(Context context) {
        // Falls back to the given context when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        this.callStateListener = new CallStateListener(this, telephonyManager);
    }

    /**
     * Sets the listener that gets the call states and starts listening; null stops listening.
     */
    public static synchronized void setListener(Context context, PhoneStateListener phoneStateListener) {
        // Stored before the null check, so passing null also clears the listener.
        listener = phoneStateListener;
        if (phoneStateListener == null) {
            if (instance != null) {
                instance.stop();
                instance = null;
            }
            return;
        }
        // With an instance already running, a non-null call only swaps the listener. With a null
        // context and no instance, the listener is stored but nothing starts.
        if (instance == null && context != null) {
            instance = new PhoneCallHandler(context);
            instance.start();
        }
    }

    private void start() {
        if (telephonyManager != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        context.registerReceiver(this, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    private void stop() {
        if (telephonyManager != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        context.unregisterReceiver(this);
        // Drops a scheduled ringing report so it cannot fire after stop.
        handler.removeCallbacks(delayedTask);
        pendingDelay = 0;
        pendingNumber = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // A new broadcast cancels the pending report. For example, ringing with a number and then
        // an off-hook broadcast within 1000 ms cancels the report and sets pendingDelay to 0.
        handler.removeCallbacks(delayedTask);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) && !TextUtils.isEmpty(number)) {
            pendingNumber = number;
            pendingDelay = RINGING_DELAY;
            handler.postDelayed(delayedTask, RINGING_DELAY);
        } else {
            pendingDelay = 0;
        }
    }

    /**
     * A state that repeats the last one is not logged again.
     */
    static boolean isSuppressed(PhoneCallHandler owner, int state) {
        // Example: lastState -1, state 1 gives false and stores 1; state 1 again gives true; state
        // 0 then gives false.
        boolean repeated = owner.lastState == state;
        owner.lastState = state;
        return repeated;
    }

    String buildMessage(int state, int changeState, String number) {
        // Any non-empty number is printed as "***", so the real number never reaches the log line.
        return "#CallState=" + state + "; current=" + changeState + "; number=" + (TextUtils.isEmpty(number) ? "null" : "***");
    }
}
