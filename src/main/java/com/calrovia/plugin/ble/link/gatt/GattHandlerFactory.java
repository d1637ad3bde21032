/*
 * Keeps four static registries, one per connection mode, that map a service UUID to an
 * IBGattHandler class, and builds a handler for a device from them. Registering also records the
 * UUID with GattService. createGattHandler picks the map for the mode, tries the main service UUID
 * first, and otherwise matches the device's service UUIDs against the registered keys. The chosen
 * class is built by reflection from the MAC string; any failure is logged and yields null, which
 * GattConnectionWorker treats as having no handler.
 */
package com.calrovia.plugin.ble.link.gatt;

import com.calrovia.plugin.ble.link.event.BaseLinkManager;
import com.calrovia.plugin.ble.link.event.LogType;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

public class GattHandlerFactory extends BaseLinkManager
{
    /**
     * Static, so every worker shares these maps. ConcurrentSkipListMap takes no null keys, which
     * is why the register methods check for null first.
     */
    protected static Map<UUID, Class<? extends IBGattHandler>> defaultHandlers = new ConcurrentSkipListMap();
    protected static Map<UUID, Class<? extends IBGattHandler>> pairHandlers = new ConcurrentSkipListMap();
    protected static Map<UUID, Class<? extends IBGattHandler>> upgradeHandlers = new ConcurrentSkipListMap();
    protected static Map<UUID, Class<? extends IBGattHandler>> burnCodeHandlers = new ConcurrentSkipListMap();
    public static boolean registerDefaultHandler(UUID serviceUUID,
                                                 Class<? extends IBGattHandler> handlerCls) {
        // A null UUID or class leaves the map unchanged and returns false; otherwise a later
        // registration for the same UUID replaces the earlier class.
        if (serviceUUID != null && handlerCls != null) {
            if (defaultHandlers.containsKey(serviceUUID)) {
                defaultHandlers.remove(serviceUUID);
            }
            defaultHandlers.put(serviceUUID, handlerCls);
            GattService.registerServiceUuid(serviceUUID);
            return true;
        }
        return false;
    }
    /**
     * Same rules as registerDefaultHandler, applied to the Pair map.
     */
    public static boolean registerPairHandler(UUID serviceUUID,
                                              Class<? extends IBGattHandler> handlerCls) {
        if (serviceUUID != null && handlerCls != null) {
            if (pairHandlers.containsKey(serviceUUID)) {
                pairHandlers.remove(serviceUUID);
            }
            pairHandlers.put(serviceUUID, handlerCls);
            GattService.registerServiceUuid(serviceUUID);
            return true;
        }
        return false;
    }

    /**
     * Same rules, applied to the Upgrade map.
     */
    public static boolean registerUpgradeHandler(UUID serviceUUID,
                                                 Class<? extends IBGattHandler> handlerCls) {
        if (serviceUUID != null && handlerCls != null) {
            if (upgradeHandlers.containsKey(serviceUUID)) {
                upgradeHandlers.remove(serviceUUID);
            }
            upgradeHandlers.put(serviceUUID, handlerCls);
            GattService.registerServiceUuid(serviceUUID);
            return true;
        }
        return false;
    }

    /**
     * Same rules, applied to the BurnCode map.
     */
    public static boolean registerBurnCodeHandler(UUID serviceUUID,
                                                  Class<? extends IBGattHandler> handlerCls) {
        if (serviceUUID != null && handlerCls != null) {
            if (burnCodeHandlers.containsKey(serviceUUID)) {
                burnCodeHandlers.remove(serviceUUID);
            }
            burnCodeHandlers.put(serviceUUID, handlerCls);
            GattService.registerServiceUuid(serviceUUID);
            return true;
        }
        return false;
    }

    protected IBGattHandler createGattHandler(ConnectionMode connectMode,String macAddress,  GattService mainService) {
        Class<? extends IBGattHandler> handlerCls = null;
        // With no services there is nothing to match, so this returns null before any map is read.
        if(mainService==null||mainService.getServiceUuids()==null){

            String desc = "failed to create gatt handler,no services."+macAddress;
            printLogMessage(getGeneralLogInfo(macAddress, desc, LogType.Warning_Message, null, true));
            return null;
        }
        Map<UUID, Class<? extends IBGattHandler>> handlerMap = this.getHandlerMap(connectMode);
        // A null or empty map for the mode gives null after a log.
        if (handlerMap!=null&&!handlerMap.isEmpty()) {
            try {
                UUID mainUUID = mainService.getMainServiceUuid();
                // An exact main UUID match wins; otherwise every service UUID is compared with
                // every key as a string, ignoring case.
                if (mainUUID!=null&&handlerMap.get(mainUUID)!=null) {
                    handlerCls = handlerMap.get(mainUUID);
                } else {
                    Collection<UUID> services = mainService.getServiceUuids();
                    // break ends only the key scan for the current service. The outer loop goes
                    // on, so a match for a later service replaces an earlier one.
                    for (UUID clsUUID : services) {

                        String message = "foreach service uuid=" + clsUUID + ", type=" + connectMode;
                        printLogMessage(getGeneralLogInfo(macAddress, message, LogType.Warning_Message, null, true));

                        Iterator keyIterator = handlerMap.keySet().iterator();

                        while(keyIterator.hasNext()) {
                            UUID uuid = (UUID)keyIterator.next();
                              if(uuid.toString().equalsIgnoreCase(clsUUID.toString())){
                                  handlerCls = handlerMap.get(uuid);
                                  if (handlerCls!=null){
                                      break;
                                  }
                              }
                        }
                    }

                }

                if (handlerCls != null) {
                    // The class needs a public constructor that takes one String, the MAC; if
                    // there is none, getConstructor throws, and the catch below handles it.
                    Constructor con = handlerCls.getConstructor(new Class[]{String.class});
                    return (IBGattHandler)con.newInstance(macAddress);
                } else {
                    String desc = "failed to create gatt handler with service unregistered!";
                    printLogMessage(getGeneralLogInfo(macAddress, desc, LogType.Warning_Message, null, true));
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                String desc = "failed to create gatt handler,connectMode=" + connectMode + ", cls="
                        + handlerCls + ", exception >>" + e.toString();
                printLogMessage(getGeneralLogInfo(macAddress, desc, LogType.Warning_Message, null, true));
            }
        } else {
            String desc = "failed to create gatt handler,unregistered! connectMode=" + connectMode + ", map=" + handlerMap;
            printLogMessage(getGeneralLogInfo(macAddress, desc, LogType.Warning_Message, null, true));
        }

        return null;
    }


    /**
     * Pair, Upgrade and BurnCode each have their own map; any other mode, including null, uses the
     * default map.
     */
    private Map<UUID, Class<? extends IBGattHandler>> getHandlerMap(ConnectionMode connectMode) {
        if (ConnectionMode.Pair == connectMode) {
            return pairHandlers;
        } else if (ConnectionMode.Upgrade == connectMode) {
            return upgradeHandlers;
        } else {
            return ConnectionMode.BurnCode == connectMode ? burnCodeHandlers : defaultHandlers;
        }
    }
}
