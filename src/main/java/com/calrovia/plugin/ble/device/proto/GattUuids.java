/*
 * Holds the fixed GATT service and characteristic UUIDs, grouped by device family, with each
 * block's characteristics listed after its service. Every constant is built once by
 * UUID.fromString when the class loads, and UUID objects are immutable, so callers can share them.
 * The literals mix upper-case hex with a lower-case base. fromString ignores case, but
 * UUID.toString prints lower case, so compare these values with equals rather than by their text.
 */
package com.calrovia.plugin.ble.device.proto;

import java.util.UUID;

/**
 * Service and characteristic UUIDs of the supported devices. A 16-bit id sits on the Bluetooth base
 * UUID 0000xxxx-0000-1000-8000-00805f9b34fb; standard SIG services keep their SIG ids.
 */
public final class GattUuids {

    // Device Information service (SIG)
    public static final UUID DEVICEINFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    /**
     * The seven characteristics of this service use the SIG ids 2A23 through 2A29 on the shared
     * base, so only hex digits five to eight differ between them.
     */
    public static final UUID DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICEINFO_SERVICE_HARDWARE_REVISION_CHARACTERISTIC_UUID = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICEINFO_SERVICE_FIRMWARE_REVISION_CHARACTERISTIC_UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICEINFO_SERVICE_SOFTWARE_REVISION_CHARACTERISTIC_UUID = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICEINFO_SERVICE_SYSTEM_ID_CHARACTERISTIC_UUID = UUID.fromString("00002A23-0000-1000-8000-00805f9b34fb");

    // A5 tracker data service; the notify characteristics A501 (data) and A503 (config mode) are enabled by short id
    public static final UUID PEDOMETER_SERVICE_UUID_A5 = UUID.fromString("0000A500-0000-1000-8000-00805f9b34fb");
    /**
     * Writes and file writes use the even ids A502 and A504, which fall between the notify ids
     * A501 and A503 named above.
     */
    public static final UUID PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000A502-0000-1000-8000-00805f9b34fb");
    public static final UUID PEDOMETER_A5_WRITE_FILE_CHARACTERISTIC_UUID = UUID.fromString("0000A504-0000-1000-8000-00805f9b34fb");
    /**
     * The read characteristic's id, FCC8, does not follow the A5xx numbering of the rest of this
     * block.
     */
    public static final UUID PEDOMETER_A5_READ_CHARACTERISTIC_UUID = UUID.fromString("0000FCC8-0000-1000-8000-00805f9b34fb");

    // WeChat-style tracker service; its indicate characteristic FEC8 is handled by short id
    public static final UUID PEDOMETER_SERVICE_UUID_WECHAT = UUID.fromString("0000FEE7-0000-1000-8000-00805f9b34fb");

    // Message (call and notification) service of the A5 trackers
    public static final UUID SERVICE_UUID_ANCS = UUID.fromString("0000A560-0000-1000-8000-00805f9b34fb");
    /**
     * Text and image each have a write, an indicate and a read characteristic, numbered A561 to
     * A563 and A564 to A566. The ringing frames built by A5ProtoDecoder.formatIncomingCallMessage
     * are meant for the text characteristic.
     */
    public static final UUID CHARACTERISTIC_UUID_ANCS_TEXT_WRITE = UUID.fromString("0000A561-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_ANCS_TEXT_INDICATE = UUID.fromString("0000A562-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_ANCS_TEXT_READ = UUID.fromString("0000A563-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_ANCS_IMAGE_WRITE = UUID.fromString("0000A564-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_ANCS_IMAGE_INDICATE = UUID.fromString("0000A565-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_ANCS_IMAGE_READ = UUID.fromString("0000A566-0000-1000-8000-00805f9b34fb");

    // Apollo DFU service: A701 takes the commands and notifies the replies, A702 takes the file data
    public static final UUID APOLLO_DEVICE_DFU_SERVICE_UUID = UUID.fromString("0000A700-0000-1000-8000-00805f9b34fb");
    /**
     * A701 and A702 are the only characteristics listed for service A700.
     */
    public static final UUID APOLLO_DFU_CONTROL_CHARACTERISTIC_UUID = UUID.fromString("0000A701-0000-1000-8000-00805f9b34fb");
    public static final UUID APOLLO_DFU_DATA_CHARACTERISTIC_UUID = UUID.fromString("0000A702-0000-1000-8000-00805f9b34fb");

    // A6 scale
    public static final UUID SERVICE_UUID_SCALE_A6 = UUID.fromString("0000A600-0000-1000-8000-00805f9b34fb");
    /**
     * A second scale service id, A6F0, sits next to A600. The characteristics below stay in the
     * A6xx range: the writes are A620 and A621, and battery and feature are A640 and A641.
     */
    public static final UUID SERVICE_UUID_SCALE_GG = UUID.fromString("0000A6F0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_A6_WRITE = UUID.fromString("0000A620-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_A6_WRITE_ACK = UUID.fromString("0000A621-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_A6_BATTERY = UUID.fromString("0000A640-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_A6_FEATURE = UUID.fromString("0000A641-0000-1000-8000-00805f9b34fb");

    // A2 pedometer and A3 scale/BPM (legacy)
    public static final UUID SERVICE_UUID_A2_PEDOMETER = UUID.fromString("00007800-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_UUID_A3_SCALE = UUID.fromString("00007802-0000-1000-8000-00805f9b34fb");
    /**
     * Each measurement id repeats the low byte of its service: 7800 gives 8A80 and 7802 gives
     * 8A82. The extra A3 measurements take 8A83 and 8A84, and the write takes 8A8F.
     */
    public static final UUID CHARACTERISTIC_UUID_A2_PEDOMETER_MEASUREMENT = UUID.fromString("00008A80-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_A3_SCALE_MEASUREMENT = UUID.fromString("00008A82-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_A3_SCALE_APPEND_MEASUREMENT = UUID.fromString("00008A83-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_A3_BPM_MEASUREMENT = UUID.fromString("00008A84-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_COMMON_WRITE = UUID.fromString("00008A8F-0000-1000-8000-00805f9b34fb");

    // M6 (Cavo) tracker; the OTA characteristics sit under service 6287
    public static final UUID SERVICE_UUID_M6_ALERT = UUID.fromString("00006290-0000-1000-8000-00805f9b34fb");
    /**
     * The OTA control, file and mode characteristics, 6288 to 628A, are numbered right after
     * service 6287.
     */
    public static final UUID SERVICE_UUID_M6_OTA = UUID.fromString("00006287-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_UUID_M6_DFU = UUID.fromString("00006297-0000-1000-8000-00805f9b34fb");
    /**
     * The general write and notify pair, 6281 and 6282, is numbered below all three service ids of
     * this block.
     */
    public static final UUID CHARACTERISTIC_UUID_WRITE_M6 = UUID.fromString("00006281-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_NOTIFY_M6 = UUID.fromString("00006282-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_M6_ALERT_CONTROL_WRITE = UUID.fromString("00006291-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_M6_OTA_CONTROL_WRITE = UUID.fromString("00006288-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_M6_OTA_FILE_WRITE = UUID.fromString("00006289-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_M6_OTA_MODE_CONTROL = UUID.fromString("0000628A-0000-1000-8000-00805f9b34fb");

    // ECG
    public static final UUID SERVICE_UUID_ECG = UUID.fromString("0000FFA0-0000-1000-8000-00805f9b34fb");
    /**
     * The ECG characteristics FFA1 to FFA3 follow service FFA0: one write, then a live notify and
     * a history notify.
     */
    public static final UUID CHARACTERISTIC_UUID_WRITE_ECG = UUID.fromString("0000FFA1-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_NOTIFY_ECG_DATA = UUID.fromString("0000FFA2-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_NOTIFY_ECG_HISTORY_DATA = UUID.fromString("0000FFA3-0000-1000-8000-00805f9b34fb");

    // Glucose meter (SIG Glucose service) and its command characteristic
    public static final UUID SERVICE_UUID_BLOOD_GLUCOSE_METER = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
    /**
     * The command id FF91 is not in the 2Axx series that the SIG uses for characteristics, unlike
     * the id 1808 of its service.
     */
    public static final UUID CHARACTERISTIC_UUID_BGM_WRITE = UUID.fromString("0000FF91-0000-1000-8000-00805f9b34fb");

    // BluFi Wi-Fi set-up
    public static final UUID SERVICE_UUID_BLUFI = UUID.fromString("0000FFFF-0000-1000-8000-00805f9b34fb");
    /**
     * BluFi writes on FF01 and listens on FF02, both under service FFFF.
     */
    public static final UUID CHARACTERISTIC_UUID_WRITE_BLUFI = UUID.fromString("0000FF01-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_NOTIFY_BLUFI = UUID.fromString("0000FF02-0000-1000-8000-00805f9b34fb");

    // HW scale; HWScaleCmd's characteristics are FAA1..FAA6 under it
    public static final UUID SERVICE_UUID_HW_SCALE = UUID.fromString("0000FAA0-0000-1000-8000-00805f9b34fb");

    // Test device
    public static final UUID SERVICE_UUID_TEST = UUID.fromString("0000FF10-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_TEST_CONTROL_WRITE = UUID.fromString("0000FF11-0000-1000-8000-00805f9b34fb");

    // Nordic legacy DFU
    public static final UUID DEVICE_DFU_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    /**
     * Unlike the rest of this class, the Nordic DFU ids use their own 128-bit base. The service,
     * control point and packet differ only in the first group, 1530 to 1532, so the 16-bit
     * shortcut of the class comment does not apply to them.
     */
    public static final UUID DEVICE_DFU_CONTROL_POINT_UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    public static final UUID DEVICE_DFU_PACKET_UUID = UUID.fromString("00001532-1212-efde-1523-785feabcd123");

}
