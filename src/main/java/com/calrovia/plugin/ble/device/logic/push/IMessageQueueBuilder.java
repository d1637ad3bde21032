/*
 * Keeps one push-message queue per device in a process-wide singleton, keyed by the device MAC
 * after CommonlyUtils.formatMapKey with colons removed. createMessageQueue builds a new
 * IPushMessageQueue from the MAC and a Handler, and getMessageQueue later finds it through the
 * same key, so both must normalise the MAC the same way. The map is a ConcurrentSkipListMap, so
 * each single put, get or remove is thread-safe.
 */
package com.calrovia.plugin.ble.device.logic.push;

import android.os.Handler;
import android.text.TextUtils;

import com.calrovia.plugin.ble.link.log.BaseDebugLogger;
import com.calrovia.plugin.ble.utils.CommonlyUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Message List Builder.<br/>
 * Provides operation methods of related message data queues, such as creating or loading message data queues.
 *
 */
public class IMessageQueueBuilder extends BaseDebugLogger {
    
    private static IMessageQueueBuilder mControler;
    /**
     * Device control command queue
     */
    private Map<String, IPushMessageQueue> messageQueueMap = new ConcurrentSkipListMap<String, IPushMessageQueue>();

    private IMessageQueueBuilder() {
        super();
    }

    /**
     * Synchronized so that two threads making the first call at once cannot create two instances;
     * later calls return the stored one.
     */
    public static synchronized IMessageQueueBuilder getInstance() {
        if (mControler == null) {
            mControler = new IMessageQueueBuilder();
            return mControler;
        }
        return mControler;
    }

    public void createMessageQueue(String deviceMac, Handler handler) {
        if (TextUtils.isEmpty(deviceMac)) {
            return;
        }
        // Colons are stripped after formatMapKey, so MAC strings that differ only by colons after
        // formatting share one key.
        final String key = CommonlyUtils.formatMapKey(deviceMac).replace(":", "");
        // An existing queue for this device is dropped and replaced, not reused, so anything still
        // queued in it can no longer be reached through this map.
        if (messageQueueMap.containsKey(key)) {
            messageQueueMap.remove(key);
        }
        IPushMessageQueue msgQueue = new IPushMessageQueue(deviceMac, handler);
        messageQueueMap.put(key, msgQueue);
    }

    /**
     * Returns null for a null or empty MAC and for a device whose queue was never created.
     */
    public IPushMessageQueue getMessageQueue(String deviceMac) {
        if (TextUtils.isEmpty(deviceMac)) {
            return null;
        }
        final String key = CommonlyUtils.formatMapKey(deviceMac).replace(":", "");
        return messageQueueMap.get(key);
    }

}
