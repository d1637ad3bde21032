package com.calrovia.plugin.ble.device.proto;

import com.calrovia.plugin.ble.data.IDeviceProtocol;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDeviceType;
import com.calrovia.plugin.ble.data.LSProtocolType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Protocol registry of the device services, the choice of devices that take call and message
 * pushes, and the check of a firmware file before an upgrade.
 */
public class OtaFileManager {

    /**
     * Created lazily by getInstance and then kept for the life of the process; the registry is
     * filled only once, in the constructor.
     */
    private static OtaFileManager instance;

    /**
     * Lookups walk this list in registration order and return the first match. Several services
     * may share one protocol, such as A6 for both scale services and CavoDfu for both the OTA and
     * DFU services.
     */
    private final List<IDeviceProtocol> protocols = new ArrayList<IDeviceProtocol>();

    private OtaFileManager() {
        register(GattUuids.PEDOMETER_SERVICE_UUID_A5, LSProtocolType.A5, LSDeviceType.ActivityTracker);
        register(GattUuids.PEDOMETER_SERVICE_UUID_WECHAT, LSProtocolType.WechatActivityTracker, LSDeviceType.ActivityTracker);
        register(GattUuids.SERVICE_UUID_A2_PEDOMETER, LSProtocolType.A2, LSDeviceType.ActivityTracker);
        register(GattUuids.SERVICE_UUID_A3_SCALE, LSProtocolType.A3, LSDeviceType.WeightScale);
        register(GattUuids.SERVICE_UUID_SCALE_A6, LSProtocolType.A6, LSDeviceType.FatScale);
        register(GattUuids.SERVICE_UUID_SCALE_GG, LSProtocolType.A6, LSDeviceType.FatScale);
        register(GattUuids.SERVICE_UUID_M6_ALERT, LSProtocolType.Cavo, LSDeviceType.ActivityTracker);
        register(GattUuids.SERVICE_UUID_M6_OTA, LSProtocolType.CavoDfu, LSDeviceType.ActivityTracker);
        register(GattUuids.SERVICE_UUID_M6_DFU, LSProtocolType.CavoDfu, LSDeviceType.ActivityTracker);
        register(BloodPressureUuids.SERVICE, LSProtocolType.Standard, LSDeviceType.BloodPressureMeter);
        register(GattUuids.SERVICE_UUID_BLOOD_GLUCOSE_METER, LSProtocolType.BloodGlucoseMeter, LSDeviceType.BloodGlucoseMeter);
        register(GattUuids.SERVICE_UUID_BLUFI, LSProtocolType.Blufi, LSDeviceType.FatScale);
        register(GattUuids.SERVICE_UUID_ECG, LSProtocolType.Ecg, LSDeviceType.Electrocardiograph);
        register(GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID, LSProtocolType.UpgradeOfApollo, LSDeviceType.Unknown);
        register(GattUuids.DEVICE_DFU_SERVICE_UUID, LSProtocolType.Upgrade, LSDeviceType.Unknown);
        register(GattUuids.SERVICE_UUID_HW_SCALE, LSProtocolType.Hw, LSDeviceType.FatScale);
        register(GattUuids.SERVICE_UUID_TEST, LSProtocolType.Test, LSDeviceType.Unknown);
    }

    /**
     * Synchronized so that two threads making the first call cannot both build a registry.
     */
    public static synchronized OtaFileManager getInstance() {
        if (instance == null) {
            instance = new OtaFileManager();
        }
        return instance;
    }

    private void register(UUID service, LSProtocolType protocol, LSDeviceType deviceType) {
        IDeviceProtocol item = new IDeviceProtocol();
        item.setService(service);
        item.setProtocol(protocol);
        item.setDeviceType(deviceType);
        protocols.add(item);
    }

    /**
     * The protocol of a service UUID; Unknown for a null or unregistered service.
     */
    public LSProtocolType getProtocolType(UUID service) {
        // getDeviceType has no such check but reaches the same result, since equals(null) is false
        // for every entry.
        if (service == null) {
            return LSProtocolType.Unknown;
        }
        for (IDeviceProtocol item : protocols) {
            if (service.equals(item.getService())) {
                return item.getProtocol();
            }
        }
        return LSProtocolType.Unknown;
    }

    /**
     * The device family of a service UUID; Unknown for a null or unregistered service.
     */
    public LSDeviceType getDeviceType(UUID service) {
        for (IDeviceProtocol item : protocols) {
            if (item.getService().equals(service)) {
                return item.getDeviceType();
            }
        }
        return LSDeviceType.Unknown;
    }

    /**
     * The devices of the map that take call and message pushes: the trackers.
     */
    public List<LSDeviceInfo> getPushableDevices(Map<String, LSDeviceInfo> deviceMap) {
        List<LSDeviceInfo> list = new ArrayList<LSDeviceInfo>();
        if (deviceMap == null) {
            return list;
        }
        // Null devices, and devices with no protocol string, are skipped rather than failing the
        // whole list.
        for (LSDeviceInfo device : deviceMap.values()) {
            if (device == null || device.getProtocolType() == null) {
                continue;
            }
            String protocol = device.getProtocolType();
            // The enum's string form is compared with case ignored. Only these four protocols take
            // pushes, and WechatCallAT counts even though no service is registered for it.
            if (LSProtocolType.A5.toString().equalsIgnoreCase(protocol)
                    || LSProtocolType.Cavo.toString().equalsIgnoreCase(protocol)
                    || LSProtocolType.WechatActivityTracker.toString().equalsIgnoreCase(protocol)
                    || LSProtocolType.WechatCallAT.toString().equalsIgnoreCase(protocol)) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * Checks a firmware file before an upgrade of the device: the file (or, without one, the
     * path) must exist, be a readable file and hold data. A missing or empty file is refused.
     */
    public boolean checkFile(String macAddress, File file, String filePath) {
        // The path is used only when no File is given. A null or empty path with no File is
        // refused below.
        if (file == null && filePath != null && filePath.length() > 0) {
            file = new File(filePath);
        }
        // The MAC is only checked for presence; its value is not used.
        if (macAddress == null || file == null) {
            return false;
        }
        // isFile refuses directories, and length() > 0 refuses an empty image.
        return file.exists() && file.isFile() && file.canRead() && file.length() > 0;
    }
}
