package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrovia.plugin.ble.data.bpm.LSBloodPressure;
import com.calrovia.plugin.ble.data.scale.LSScaleWeight;
import com.calrovia.plugin.ble.device.proto.BaseDeviceProtocol;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A6 scale data sync through the facade (a6/WeightScaleProtocol). The stand-in plays the scale;
 * the test hands it the scale's frames. A frame, as ScalePacket reads it: control (frame count in
 * the high nibble, frame index in the low one) | length 0x12 | 18 content bytes, of which the first
 * two go in clear (the command, in the first frame) and the last 16 are AES/ECB encrypted with
 * MD5(BaseDeviceProtocol.AES_KEY + broadcast id). The frames below give the clear content.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleSyncTest {

    static final UUID A6 = GattUuids.SERVICE_UUID_SCALE_A6;
    static final UUID A6_WRITE = GattUuids.CHARACTERISTIC_UUID_A6_WRITE;
    static final UUID A6_ACK = GattUuids.CHARACTERISTIC_UUID_A6_WRITE_ACK;
    /** The scale's notify characteristic: the worker takes notifications of any A6 characteristic. */
    static final UUID A6_NOTIFY = uuid16("A622");

    /** RequestAuth 0007: verify code A1B2C3D4E5F6, user 1, battery 80. */
    static final String AUTH = "0007" + "A1B2C3D4E5F6" + "01" + "50";
    /** RequestInit 0009: features 08 (utc). */
    static final String INIT = "0009" + "08";
    /** MeasureData 4802: remain 0000, flags 00000020 (date-time), weight 1D4C (75.00), 2024-03-05 08:30:15. */
    static final String WEIGHT = "4802" + "0000" + "00000020" + "1D4C" + "0018" + "03" + "05" + "08" + "1E" + "0F";
    /**
     * MeasureDataBpm 4902 in two frames: remain 0000, flags 00000006 (pulse, user), systolic 0078,
     * diastolic 0050, mean 005D, status 0000, pulse 0048 | user 01 (first clear byte of frame 2).
     */
    static final String BPM_1 = "4902" + "0000" + "00000006" + "0078" + "0050" + "005D" + "0000" + "0048";
    /**
     * Two clear bytes because frame() copies exactly two. The remaining encrypted bytes are
     * zero-filled.
     */
    static final String BPM_2 = "0100";

    static DeviceStandIn scale(String mac, UUID... extraServices) {
        // The scale always offers A6 and device info first. The extra services fill the two-plus
        // slots copyOf adds.
        UUID[] services = Arrays.copyOf(new UUID[] {A6, GattUuids.DEVICEINFO_SERVICE_UUID}, 2 + extraServices.length);
        System.arraycopy(extraServices, 0, services, 2, extraServices.length);
        return new DeviceStandIn(mac, "Scale", services)
                .characteristic(A6, A6_WRITE).characteristic(A6, A6_ACK).characteristic(A6, A6_NOTIFY)
                .characteristic(GattUuids.DEVICEINFO_SERVICE_UUID, GattUuids.DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID)
                .readValue(GattUuids.DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID, "LS202".getBytes(StandardCharsets.US_ASCII));
    }

    /** Waits until the app has switched the scale's notifications on and taken the scale's answer to that. */
    static void awaitNotifying(DeviceStandIn device) {
        await("the notifications", () -> device.isNotifying(A6_NOTIFY));
        // advance(0) runs the tasks already due without moving the clock.
        advance(0);
    }

    /** Plays the scale through login and init until the app asks for its records. */
    static void login(DeviceStandIn device) {
        awaitNotifying(device);
        device.notify(A6_NOTIFY, frame(device, 0x10, AUTH));
        // Each answer is awaited before the next frame, so the scale's messages arrive in login
        // order.
        await("the auth response", () -> written(device, "0008"));
        device.notify(A6_NOTIFY, frame(device, 0x10, INIT));
        await("the init response", () -> written(device, "000A"));
        // the worker asks for the records 500 ms after the init response's write callback
        advance(500);
        await("the sync request", () -> written(device, "4801"));
    }

    /** Whether the app wrote a frame with this command to the scale. */
    static boolean written(DeviceStandIn device, String cmd) {
        // "1012" is control 0x10 (one frame, index 0) and length 0x12. Only single-frame writes
        // match, with the command as their first two clear bytes.
        return device.getWrites(A6_WRITE).stream().anyMatch(w -> hex(w).startsWith("1012" + cmd));
    }

    /** One frame as the scale sends it, from its clear content (two clear bytes, then up to 16). */
    static byte[] frame(DeviceStandIn device, int control, String clearHex) {
        byte[] clear = hex(clearHex);
        // Always 20 bytes: control, length, 2 clear bytes and 16 encrypted bytes.
        byte[] out = new byte[20];
        out[0] = (byte) control;
        out[1] = 0x12;
        // Clear content shorter than two bytes makes this copy throw.
        System.arraycopy(clear, 0, out, 2, 2);
        try {
            // The key is the 16-byte MD5 of AES_KEY plus the MAC without colons, e.g.
            // "A60000000001", so this is AES-128.
            byte[] key = MessageDigest.getInstance("MD5")
                    .digest((BaseDeviceProtocol.AES_KEY + device.getMac().replace(":", "")).getBytes(StandardCharsets.UTF_8));
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // copyOfRange zero-fills past the end of the clear content and cuts it at 18.
            // NoPadding then gets exactly 16 bytes.
            byte[] sealed = aes.doFinal(Arrays.copyOfRange(clear, 2, 18));
            System.arraycopy(sealed, 0, out, 4, 16);
        } catch (Exception e) {
            // Checked crypto exceptions become a test failure.
            throw new AssertionError(e);
        }
        return out;
    }

    @Test
    public void weightAndBloodPressureReachTheListenerAfterLogin() {
        start();
        DeviceStandIn device = scale("A6:00:00:00:00:01");
        SyncRecorder sync = connect(device, measured(device.getMac(), "A6"));
        login(device);

        device.notify(A6_NOTIFY, frame(device, 0x10, WEIGHT));
        await("the weight", () -> sync.data.size() == 1);
        LSScaleWeight weight = (LSScaleWeight) sync.data.get(0);
        // 1D4C is 7500 hundredths: 75.00.
        assertEquals(75.0, weight.getWeight(), 0.001);
        // The year 0018 reads as 2024; 1E is 30 minutes and 0F is 15 seconds.
        assertEquals("2024-03-05 08:30:15", weight.getMeasureTime());

        // 0x20 is frame 1 of 2 (index 0) and 0x21 is frame 2 of 2. The record is delivered only
        // after both.
        device.notify(A6_NOTIFY, frame(device, 0x20, BPM_1));
        device.notify(A6_NOTIFY, frame(device, 0x21, BPM_2));
        await("the blood pressure", () -> sync.data.size() == 2);
        LSBloodPressure bp = (LSBloodPressure) sync.data.get(1);
        // 0078, 0050 and 0048 are 120, 80 and 72.
        assertEquals(120, bp.getSystolic());
        assertEquals(80, bp.getDiastolic());
        assertEquals(72, bp.getPulseRate());
        assertEquals(1, bp.getUserNumber());
        // each message the scale sent (auth, init, weight, two-frame bpm) was acknowledged: 00 01 01
        await("the acks", () -> device.getWrites(A6_ACK).size() == 4);
        assertEquals("000101", hex(device.getWrites(A6_ACK).get(3)));
    }

    @Test
    public void oneFrameRecordsOfAGgScaleArriveWithTheirValues() {
        start();
        // A GG scale with the same characteristics, but no model value set.
        UUID gg = GattUuids.SERVICE_UUID_SCALE_GG;
        // with this MAC's key, both encrypted frames below would overrun a decoder reading them
        DeviceStandIn device = new DeviceStandIn("A6:00:00:00:00:05", "Scale", gg, GattUuids.DEVICEINFO_SERVICE_UUID)
                .characteristic(gg, A6_WRITE).characteristic(gg, A6_ACK).characteristic(gg, A6_NOTIFY)
                .characteristic(GattUuids.DEVICEINFO_SERVICE_UUID, GattUuids.DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID);
        SyncRecorder sync = connect(device, measured(device.getMac(), "A6"));
        login(device);

        // weight 1F5D (80.29) with date-time; blood pressure (flags 00000002: pulse) 0087/0055, mean 0066, pulse 0042
        device.notify(A6_NOTIFY, frame(device, 0x10, "4802" + "0000" + "00000020" + "1F5D" + "0018" + "03" + "05" + "08" + "1E" + "0F"));
        device.notify(A6_NOTIFY, frame(device, 0x10, "4902" + "0000" + "00000002" + "0087" + "0055" + "0066" + "0000" + "0042"));
        await("the records", () -> sync.data.size() == 2);
        // 1F5D is 8029 hundredths: 80.29.
        assertEquals(80.29, ((LSScaleWeight) sync.data.get(0)).getWeight(), 0.001);
        LSBloodPressure bp = (LSBloodPressure) sync.data.get(1);
        // 0087, 0055 and 0042 are 135, 85 and 66.
        assertEquals(135, bp.getSystolic());
        assertEquals(85, bp.getDiastolic());
        assertEquals(66, bp.getPulseRate());
    }

    @Test
    public void framesTheDecoderCannotCompleteOrReadGiveNoData() {
        start();
        DeviceStandIn device = scale("A6:00:00:00:00:02");
        SyncRecorder sync = connect(device, measured(device.getMac(), "A6"));
        // No login: the frames go in as soon as notifications are on.
        awaitNotifying(device);

        // frame 2 of 2 without its first frame: kept, never completed
        device.notify(A6_NOTIFY, frame(device, 0x21, BPM_2));
        // frame 1 of 2, then a new message (frame index 0): the unfinished one is dropped
        device.notify(A6_NOTIFY, frame(device, 0x20, BPM_1));
        // a message with an unknown command (4F01): acknowledged, not decoded
        device.notify(A6_NOTIFY, frame(device, 0x10, "4F01" + "00"));
        // A second frame whose first was dropped: again kept and never completed.
        device.notify(A6_NOTIFY, frame(device, 0x21, BPM_2));
        device.notify(A6_NOTIFY, frame(device, 0x10, WEIGHT));
        await("the weight", () -> !sync.data.isEmpty());
        // Only the weight is decoded. The unknown command and the broken blood pressure frames
        // give no data.
        assertEquals(1, sync.data.size());
        assertTrue(sync.data.get(0) instanceof LSScaleWeight);
        await("the acks", () -> device.getWrites(A6_ACK).size() >= 2);
        // Exactly two acks, for the unknown command and the weight. The lone or cut-off blood
        // pressure frames draw none.
        assertEquals(2, device.getWrites(A6_ACK).size());
    }
}
