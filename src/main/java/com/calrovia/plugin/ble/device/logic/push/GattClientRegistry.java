/*
 * Process-wide registry of DeviceSyncState objects keyed by mac, created lazily through
 * getInstance. Both register and find build the key with UuidUtils.formatMacAddress and then strip
 * the colons, so the same input always maps to the same entry.
 */
package com.calrovia.plugin.ble.device.logic.push;

import android.os.Handler;
import android.text.TextUtils;

import com.calrovia.plugin.ble.link.event.BaseLinkManager;
import com.calrovia.plugin.ble.utils.UuidUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class GattClientRegistry extends BaseLinkManager {

    private static GattClientRegistry instance;
    /**
     * ConcurrentSkipListMap allows concurrent access without outside locking and keeps its keys
     * sorted.
     */
    private Map<String, DeviceSyncState> clients;

    private GattClientRegistry() {
        this.clients = new ConcurrentSkipListMap<>();
    }

    public synchronized static GattClientRegistry getInstance() {
        if (GattClientRegistry.instance == null) {
            GattClientRegistry.instance = new GattClientRegistry();
        }
        return GattClientRegistry.instance;
    }

    public void register(String mac, Handler clientHandler) {
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        String key = UuidUtils.formatMacAddress(mac);
        key = key.replace(":", "");
        // Registering a mac that is already present replaces its state with a fresh
        // DeviceSyncState built from the new handler.
        if (clients.containsKey(key)) {
            clients.remove(key);
        }
        DeviceSyncState client = new DeviceSyncState(mac, clientHandler);
        clients.put(key, client);
    }

    public DeviceSyncState find(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        mac = UuidUtils.formatMacAddress(mac);
        mac = mac.replace(":", "");
        return clients.get(mac);
    }
}
