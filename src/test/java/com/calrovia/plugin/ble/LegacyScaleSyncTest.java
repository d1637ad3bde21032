package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.scale.HWScaleCmd;
import com.calrovia.plugin.ble.data.scale.HWScaleImpedance;
import com.calrovia.plugin.ble.data.scale.HWScaleSetting;
import com.calrovia.plugin.ble.data.scale.HWScaleVersion;
import com.calrovia.plugin.ble.data.scale.HWScaleWeight;
import com.calrovia.plugin.ble.data.scale.LSScaleWeight;
import com.calrovia.plugin.ble.data.tracker.setting.ATMusicControlSetting;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Data sync from the facade for the A3 legacy scale (handshake/WeightScaleProtocol, frames as in
 * handshake/PacketCodec; FLOAT/SFLOAT: top nibble = exponent + 16, the rest the base, little-endian)
 * and the HW scale (crypto/HWScaleProtocol). HW frame: header (CD = encrypted), length (payload + 3),
 * frame count - 1 | frame index (nibbles), up to 15 payload bytes, CRC (2). The stand-in plays the scale.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyScaleSyncTest {

    static final UUID A3 = GattUuids.SERVICE_UUID_A3_SCALE, INFO = GattUuids.DEVICEINFO_SERVICE_UUID;
    static final UUID A3_WEIGHT = GattUuids.CHARACTERISTIC_UUID_A3_SCALE_MEASUREMENT;
    static final UUID A3_APPEND = GattUuids.CHARACTERISTIC_UUID_A3_SCALE_APPEND_MEASUREMENT;
    static final UUID A3_WRITE = GattUuids.CHARACTERISTIC_UUID_COMMON_WRITE;
    static final UUID HW = GattUuids.SERVICE_UUID_HW_SCALE, DFU = GattUuids.APOLLO_DEVICE_DFU_SERVICE_UUID;
    static final UUID DFU_CONTROL = GattUuids.APOLLO_DFU_CONTROL_CHARACTERISTIC_UUID, DFU_DATA = GattUuids.APOLLO_DFU_DATA_CHARACTERISTIC_UUID;
    /** A3 weight: flags 0E (utc, user, impedance), 75.50 kg (FE001D7E), 2024-03-05 08:30:15 UTC, user 1, 500.0 ohm (FF001388). */
    static final String A3_WEIGHT_IMP = "0E" + "7E1D00FE" + "17D8E665" + "01" + "881300FF";

    SyncRecorder sync;

    @After
    public void stop() {
        stopSync();
    }

    /** Measures this device only (with its password) and syncs as an app does, until the stand-in is connected. */
    void connect(DeviceStandIn device, String protocol, String password) {
        start();
        LSDeviceInfo measured = measured(device.getMac(), protocol);
        measured.setPassword(password);
        sync = startSync(measured);
        device.advertise(-60);
        await("the connection", device::isConnected);
    }

    static DeviceStandIn a3Scale(String mac) {
        return new DeviceStandIn(mac, "A3Scale", A3, INFO).characteristic(A3, A3_WEIGHT).characteristic(A3, A3_APPEND)
                .characteristic(A3, A3_WRITE).characteristic(INFO, GattUuids.DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID)
                .readValue(GattUuids.DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID, "A3".getBytes(StandardCharsets.US_ASCII));
    }

    static boolean a3Wrote(DeviceStandIn scale, String hexPrefix, int length) {
        return scale.getWrites(A3_WRITE).stream().anyMatch(w -> w.length == length && hex(w).startsWith(hexPrefix));
    }

    @Test
    public void a3ScaleHandshakeThenWeight() {
        DeviceStandIn scale = a3Scale("A3:00:00:00:00:01");
        connect(scale, "A3", "11223344");
        awaitConnected(sync, scale);
        await("notifications on", () -> scale.isNotifying(A3_WEIGHT));
        // random number A1 | 01020304: the app answers 20 | password 11223344 XOR 01020304
        scale.notify(A3_WEIGHT, hex("A101020304"));
        await("the XOR result", () -> a3Wrote(scale, "2010203040", 5));
        await("the time (02 | utc) and the disconnect command (23)", () -> a3Wrote(scale, "02", 5) && a3Wrote(scale, "23", 1));

        scale.notify(A3_WEIGHT, hex(A3_WEIGHT_IMP));
        await("the weight", () -> sync.of(LSScaleWeight.class).size() == 1);
        LSScaleWeight weight = sync.of(LSScaleWeight.class).get(0);
        assertEquals(75.5, weight.getWeight(), 0.001);
        assertEquals(1709627415L, weight.getUtc());
        assertEquals(1, weight.getUserNumber());
        assertEquals(500.0, weight.getImpedance(), 0.01);
    }

    /**
     * The scale sends this weight frame (flags and weight; utc, user and impedance as in A3_WEIGHT_IMP), a
     * repeat and a body composition append frame, then an 80 kg weight; returns the first weight reported.
     */
    LSScaleWeight a3WeightWithAppend(String mac, String flagsAndWeight) {
        DeviceStandIn scale = a3Scale(mac);
        connect(scale, "A3", "11223344");
        await("notifications on", () -> scale.isNotifying(A3_APPEND));
        // flags 1x: an append frame follows: held back
        scale.notify(A3_WEIGHT, hex(flagsAndWeight + A3_WEIGHT_IMP.substring(10)));
        // append flags 00: no body composition, a repeat, not reported
        scale.notify(A3_APPEND, hex("00"));
        // append flags 01: fat 22.5 % (F0E1), water 55.0 (F226), muscle 40.0 (F190), bone 3.1 (F01F),
        // basal metabolism 1500.0 (FF003A98), visceral fat 8.0 (F050)
        scale.notify(A3_APPEND, hex("01" + "E1F0" + "26F2" + "90F1" + "1FF0" + "983A00FF" + "50F0"));
        // then a weight without body composition, 80.00 kg (FE001F40): reported at once
        scale.notify(A3_WEIGHT, hex("0E" + "401F00FE" + A3_WEIGHT_IMP.substring(10)));
        await("the weights", () -> sync.of(LSScaleWeight.class).stream().anyMatch(w -> w.getWeight() == 80.0));
        assertEquals(2, sync.of(LSScaleWeight.class).size());
        return sync.of(LSScaleWeight.class).get(0);
    }

    @Test
    public void a3WeightWithBodyCompositionWaitsForItsAppendFrame() {
        // flags 1E: as A3_WEIGHT_IMP (75.50 kg), with an append frame
        LSScaleWeight weight = a3WeightWithAppend("A3:00:00:00:00:02", "1E" + "7E1D00FE");
        assertEquals(75.5, weight.getWeight(), 0.001);
        assertEquals(22.5, weight.getFatData().getBodyFatRatio(), 0.001);
        assertEquals(1500.0, weight.getFatData().getBasalMetabolism(), 0.01);
        assertEquals(8.0, weight.getFatData().getVisceralFatLevel(), 0.001);
        assertEquals(26.1, weight.getFatData().getBmi(), 0.001); // 75.5 / 1.7² (default user height)
    }

    @Test
    public void a3BmiOfAWeightInPoundsIsComputedInKilograms() {
        // flags 1F: unit lb, 166.45 lb (FE004105) = 75.50 kg
        LSScaleWeight weight = a3WeightWithAppend("A3:00:00:00:00:03", "1F" + "054100FE");
        assertEquals(166.45, weight.getWeight(), 0.001);
        assertEquals(26.1, weight.getFatData().getBmi(), 0.001); // not 166.45 / 1.7² = 57.6
    }

    // ---- HW scale: FAA1 auth, FAA2 access auth, FAA3 key download, FAA4 battery, FAA5 data, FAA6 sn; DFU A700 ----

    static UUID faa(int n) {
        return uuid16("FAA" + n);
    }

    /** The payload of all the app's frames to this characteristic (written 20 bytes at a time). */
    static byte[] written(DeviceStandIn scale, UUID ch) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] all = concat(scale.getWrites(ch));
        for (int i = 0; i < all.length; i += (all[i + 1] & 0xFF) + 2) {
            out.write(all, i + 3, (all[i + 1] & 0xFF) - 3);
        }
        return out.toByteArray();
    }

    /** The scale sends the payload in frames of up to 15 bytes (CRC 0000: the app does not check it). */
    static void send(DeviceStandIn scale, UUID ch, int header, byte[] payload) {
        int count = Math.max(1, (payload.length + 14) / 15);
        for (int i = 0; i < count; i++) {
            byte[] part = Arrays.copyOfRange(payload, i * 15, Math.min(payload.length, i * 15 + 15));
            byte[] frame = new byte[part.length + 5];
            frame[0] = (byte) header;
            frame[1] = (byte) (part.length + 3);
            frame[2] = (byte) (((count - 1) << 4) | i);
            System.arraycopy(part, 0, frame, 3, part.length);
            scale.notify(ch, frame);
        }
    }

    static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * Plays the scale's key exchange with the key material of hw/HWAuthKey (C1, C2, CAK and the
     * factors are blanked to zeros in this tree); returns the worker key the app chose.
     */
    byte[] hwHandshake(DeviceStandIn scale) throws Exception {
        await("the auth request", () -> Arrays.equals(hex("01"), written(scale, faa(1))));
        byte[] randA = hex("000102030405060708090A0B0C0D0E0F");
        send(scale, faa(1), 0xCB, randA); // CB: any header but CD is clear
        await("the access auth", () -> written(scale, faa(2)).length == 48);
        // randB (16) | tokenA = HMAC(HMAC(randA | randB, CAK | app factor), randA | randB)
        byte[] access = written(scale, faa(2));
        byte[] rand = Arrays.copyOf(randA, 32);
        System.arraycopy(access, 0, rand, 16, 16);
        assertArrayEquals(hmac(hmac(new byte[20], rand), rand), Arrays.copyOfRange(access, 16, 48));
        // the scale's proof, tokenB: the same with CAK | scale factor (zeros too)
        send(scale, faa(2), 0xCB, hmac(hmac(new byte[20], rand), rand));
        await("the key download", () -> written(scale, faa(3)).length == 32);
        assertEquals((byte) 0xDC, scale.getWrites(faa(3)).get(0)[0]); // encrypted
        // input (16) | AES-CTR(input, root key, IV = worker key): input ^ cipher = AES(root key, worker key).
        // Root key: SHA-256(C3[i] ^ (SHA-256((C1 << 4) ^ C2)[i] >> 6)), 16 bytes; C3 = MAC without colons + "0000".
        byte[] download = written(scale, faa(3));
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] first = sha.digest(new byte[16]);
        byte[] c3 = (scale.getMac().replace(":", "") + "0000").getBytes(StandardCharsets.US_ASCII);
        byte[] block = new byte[16];
        for (int i = 0; i < 16; i++) {
            c3[i] ^= (byte) ((first[i] & 0xFF) >> 6);
            block[i] = (byte) (download[i] ^ download[i + 16]);
        }
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha.digest(c3), 16), "AES"));
        byte[] workerKey = ecb.doFinal(block);
        send(scale, faa(3), 0xCB, hex("0300"));
        await("the battery request", () -> Arrays.equals(hex("04"), written(scale, faa(4))));
        assertFalse("connected before the key exchange ends", sync.states.contains(LSConnectState.ConnectSuccess));
        send(scale, faa(4), 0xCB, hex("0450")); // battery 80 %
        await("the connect state", () -> sync.states.contains(LSConnectState.ConnectSuccess));
        return workerKey;
    }

    /** Data payload: IV (16) | AES-CTR(clear, worker key, IV); sent with header CD. */
    static byte[] sealed(byte[] workerKey, String clear) throws Exception {
        byte[] iv = hex("F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF");
        Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
        ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(workerKey, "AES"), new IvParameterSpec(iv));
        byte[] data = ctr.doFinal(hex(clear));
        byte[] out = Arrays.copyOf(iv, 16 + data.length);
        System.arraycopy(data, 0, out, 16, data.length);
        return out;
    }

    DeviceStandIn hwScale(String mac) throws Exception {
        DeviceStandIn scale = new DeviceStandIn(mac, "HWScale", HW, DFU).characteristic(DFU, DFU_CONTROL).characteristic(DFU, DFU_DATA);
        for (int n = 1; n <= 6; n++) {
            scale.characteristic(HW, faa(n));
        }
        connect(scale, "Hw", null);
        return scale;
    }

    @Test
    public void hwScaleKeyExchangeThenWeightAndImpedance() throws Exception {
        DeviceStandIn scale = hwScale("4A:00:00:00:00:01");
        byte[] workerKey = hwHandshake(scale);
        // weight: cmd 09, 75.50 kg (1D7E, 0.01 kg)
        send(scale, faa(5), 0xCD, sealed(workerKey, "09" + "7E1D"));
        await("the weight", () -> !sync.of(HWScaleWeight.class).isEmpty());
        assertEquals(75.5, sync.of(HWScaleWeight.class).get(0).getWeight(), 0.001);
        // impedance: cmd 0A, 500.0, 510.0, 520.0, 530.0, 540.0 ohm (0.1 ohm each)
        send(scale, faa(5), 0xCD, sealed(workerKey, "0A" + "8813" + "EC13" + "5014" + "B414" + "1815"));
        await("the impedance", () -> !sync.of(HWScaleImpedance.class).isEmpty());
        assertEquals(500.0, sync.of(HWScaleImpedance.class).get(0).getImpedance(), 0.01);
        assertEquals(540.0, sync.of(HWScaleImpedance.class).get(0).getImpedance4(), 0.01);
        // a heartbeat (cmd 08) every 4 s while connected
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        await("the heartbeat", () -> scale.getWrites(faa(5)).stream().anyMatch(w -> Arrays.equals(hex("DB040008"), Arrays.copyOf(w, 4))));
    }

    @Test
    public void hwScaleThatAnswersTheAccessAuthWithoutTokenBGetsNoKeyAndIsDropped() throws Exception {
        DeviceStandIn scale = hwScale("4A:00:00:00:00:06");
        await("the auth request", () -> Arrays.equals(hex("01"), written(scale, faa(1))));
        send(scale, faa(1), 0xCB, hex("000102030405060708090A0B0C0D0E0F"));
        await("the access auth", () -> written(scale, faa(2)).length == 48);
        send(scale, faa(2), 0xCB, hex("0200"));
        await("the link to drop", () -> !scale.isConnected());
        assertEquals(0, written(scale, faa(3)).length);
        assertFalse(sync.states.contains(LSConnectState.ConnectSuccess));
    }

    @Test
    public void hwFrameShorterThanItsLengthGivesNoDataAndLaterFramesStillDo() throws Exception {
        DeviceStandIn scale = hwScale("4A:00:00:00:00:02");
        byte[] workerKey = hwHandshake(scale);
        // a clear weight of 80.00 kg (cmd 09, 1F40) whose length 16 announces 13 payload bytes: rejected
        scale.notify(faa(5), hex("CB" + "16" + "00" + "09401F" + "0000"));
        send(scale, faa(5), 0xCD, sealed(workerKey, "09" + "7E1D"));
        await("the weight", () -> !sync.of(HWScaleWeight.class).isEmpty());
        assertEquals(1, sync.of(HWScaleWeight.class).size());
        assertEquals(75.5, sync.of(HWScaleWeight.class).get(0).getWeight(), 0.001);
    }

    @Test
    public void hwVersionFrameOfThirtyTwoBytesDoesNotStopLaterData() throws Exception {
        DeviceStandIn scale = hwScale("4A:00:00:00:00:05");
        byte[] workerKey = hwHandshake(scale);
        // all versions: cmd 06 and 31 bytes, one short of the 33 the fields take: no fields
        send(scale, faa(5), 0xCD, sealed(workerKey, "06" + "0102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F"));
        send(scale, faa(5), 0xCD, sealed(workerKey, "09" + "7E1D"));
        await("the weight", () -> !sync.of(HWScaleWeight.class).isEmpty());
        assertEquals(75.5, sync.of(HWScaleWeight.class).get(0).getWeight(), 0.001);
        assertEquals(1, sync.of(HWScaleVersion.class).size());
        assertNull(sync.of(HWScaleVersion.class).get(0).getAllVer());
    }

    @Test
    public void hwSettingSucceedsOnceWrittenAndOtherSettingsAreRefused() throws Exception {
        DeviceStandIn scale = hwScale("4A:00:00:00:00:03");
        hwHandshake(scale);
        LSBluetoothManager manager = LSBluetoothManager.getInstance();
        SettingRecorder result = new SettingRecorder();
        manager.pushSyncSetting(scale.getMac(), new HWScaleSetting(HWScaleCmd.UserMode), result);
        await("the setting result", () -> !result.events.isEmpty());
        assertEquals(List.of("ok " + scale.getMac()), result.events);
        assertArrayEquals(hex("0C01"), written(scale, faa(5)));
        SettingRecorder tracker = new SettingRecorder();
        manager.pushSyncSetting(scale.getMac(), new ATMusicControlSetting(true), tracker);
        await("the refusal", () -> !tracker.events.isEmpty());
        assertEquals(List.of("fail " + LSErrorCode.DeviceUnsupported.getCode()), tracker.events);
    }

    @Test
    public void hwUpgradeRunsOverTheDfuServiceAndACancelEndsTheNextOne() throws Exception {
        DeviceStandIn scale = hwScale("4A:00:00:00:00:04");
        hwHandshake(scale);
        LSBluetoothManager manager = LSBluetoothManager.getInstance();
        assertTrue(scale.isNotifying(DFU_CONTROL));
        File file = ScaleUpgradeTest.firmware(30); // 00..1D, crc32 C56261ED (as in ApolloUpgradeTest)
        UpgradeRecorder upgrade = new UpgradeRecorder();
        manager.upgradeDeviceFirmware(scale.getMac(), file, upgrade);
        // ecg/OtaWorker's commands and the scale's answers (tag 00, command, state 01): notice, header, block
        // confirm (next offset 30: the end), verify, download complete; start upgrading (06) is not answered
        String[] commands = {"01", "021E000000ED6162C5", "03000000001E00ED6162C5", "04", "05", "06"};
        String[] answers = {"000101", "000201", "0003011E000000", "000401", "000501"};
        for (int i = 0; i < commands.length; i++) {
            int count = i + 1;
            await("command " + commands[i], () -> scale.getWrites(DFU_CONTROL).size() >= count);
            assertEquals(commands[i], hex(scale.getWrites(DFU_CONTROL).get(i)));
            if (i < answers.length) {
                scale.notify(DFU_CONTROL, hex(answers[i]));
            }
        }
        await("the end of the upgrade", () -> upgrade.events.size() >= 3);
        assertEquals(List.of("Upgrading 0", "100%", "UpgradeSuccess 0"), upgrade.events);
        assertArrayEquals(Files.readAllBytes(file.toPath()), concat(scale.getWrites(DFU_DATA)));

        UpgradeRecorder cancelled = new UpgradeRecorder();
        manager.upgradeDeviceFirmware(scale.getMac(), file, cancelled);
        await("the second notice", () -> scale.getWrites(DFU_CONTROL).size() == 7);
        manager.cancelDeviceUpgrading(scale.getMac());
        await("the cancel", () -> cancelled.events.size() >= 2);
        scale.notify(DFU_CONTROL, hex("000101")); // the answer to the notice comes too late: no header follows
        advance(0);
        assertEquals(List.of("Upgrading 0", LSUpgradeState.UpgradeFailure + " " + LSErrorCode.UserCancel.getCode()), cancelled.events);
        assertEquals(7, scale.getWrites(DFU_CONTROL).size());
    }
}
