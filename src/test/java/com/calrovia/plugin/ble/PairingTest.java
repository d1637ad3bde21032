package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSPairCommand;
import com.calrovia.plugin.ble.data.LSUserInfo;
import com.calrovia.plugin.ble.data.tracker.ATPairConfirmInfo;
import com.calrovia.plugin.ble.data.tracker.ATPairConfirmState;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric so the Android Bluetooth classes exist. Time only moves through advance,
 * so each wait past a delay is an explicit advance.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    private static final UUID A6 = GattUuids.SERVICE_UUID_SCALE_A6;
    private static final UUID A6_WRITE = GattUuids.CHARACTERISTIC_UUID_A6_WRITE;
    private static final UUID A6_ACK = GattUuids.CHARACTERISTIC_UUID_A6_WRITE_ACK;
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final UUID A3 = GattUuids.SERVICE_UUID_A3_SCALE;
    private static final UUID A3_WEIGHT = GattUuids.CHARACTERISTIC_UUID_A3_SCALE_MEASUREMENT;
    private static final UUID A3_WRITE = GattUuids.CHARACTERISTIC_UUID_COMMON_WRITE;

    /** Records what the library reports to the app while pairing. */
    static class Recorder extends OnPairingListener {
        /**
         * The listener is called on the library's side while await polls these lists from the test
         * thread. Copy-on-write lists let both read and append without locking.
         */
        final List<LSDevicePairSetting> prompts = new CopyOnWriteArrayList<>();
        final List<Integer> states = new CopyOnWriteArrayList<>();
        /**
         * Volatile so the test thread sees the device from the latest state change. After a
         * failure this is the failed device.
         */
        volatile LSDeviceInfo paired;

        @Override
        public void onStateChanged(LSDeviceInfo device, int state) {
            paired = device;
            states.add(state);
        }

        @Override
        public void onMessageUpdate(String mac, LSDevicePairSetting msg) {
            prompts.add(msg);
        }
    }

    /**
     * Every device here uses type "04". For the A6 scale the broadcast id is part of the AES key.
     * An empty broadcast id makes pairDevice fail at once.
     */
    private static LSDeviceInfo deviceInfo(String mac, String broadcastId) {
        LSDeviceInfo info = new LSDeviceInfo();
        info.setMacAddress(mac);
        info.setBroadcastID(broadcastId);
        info.setDeviceType("04");
        return info;
    }

    /**
     * The command must match the prompt being answered, and the value's type depends on it: a
     * String id or code, a Boolean, an ATPairConfirmInfo, or an LSUserInfo.
     */
    private static LSDevicePairSetting answer(String mac, LSPairCommand cmd, Object value) {
        LSDevicePairSetting setting = new LSDevicePairSetting(mac);
        setting.setPairCmd(cmd);
        setting.setObj(value);
        return setting;
    }

    /** An A6 scale reporting this model number in its device information. */
    private static DeviceStandIn scale(String mac, String model) {
        DeviceStandIn scale = new DeviceStandIn(mac, "A6 Scale", GattUuids.DEVICEINFO_SERVICE_UUID, A6);
        // Every device information field returns the model string, so whichever one the library
        // reads gives the model. The model picks the flow: GS6 registers an id and binds, YM402
        // takes the legacy init exchange.
        for (String id : new String[]{"2A24", "2A25", "2A26", "2A27", "2A28", "2A29"}) {
            scale.characteristic(GattUuids.DEVICEINFO_SERVICE_UUID, uuid16(id)).readValue(uuid16(id), model.getBytes());
        }
        return scale.characteristic(A6, A6_WRITE).characteristic(A6, A6_ACK)
                .characteristic(A6, GattUuids.CHARACTERISTIC_UUID_A6_BATTERY)
                .characteristic(A6, GattUuids.CHARACTERISTIC_UUID_A6_FEATURE)
                .readValue(GattUuids.CHARACTERISTIC_UUID_A6_BATTERY, hex("5A"))          // battery 90 %
                .readValue(GattUuids.CHARACTERISTIC_UUID_A6_FEATURE, hex("00000001"));   // feature bits, 4 bytes BE
    }

    /**
     * After the id registration and the scale's auth request: the auth response, the UTC time, the
     * bind notice and the scale's bind response, until the app is told the device is paired.
     */
    private static void answerTheAuthRequestAndBind(DeviceStandIn scale, Recorder app) {
        // Two writes means the id registration and the auth response.
        await("the auth response", () -> scale.getWrites(A6_WRITE).size() == 2);
        // written: 0008 login ok 01, the verify code, working state 01, 02
        assertArrayEquals(hex("10 12 00 08 70 13 07 77 2A F2 48 CE 87 D0 EA CF 60 74 97 D0"), scale.getWrites(A6_WRITE).get(1));
        advance(600);   // user info (none given) is skipped, the UTC time goes out
        await("the UTC time", () -> scale.getWrites(A6_WRITE).size() == 3);
        assertArrayEquals(hex("10 12 11 02"), Arrays.copyOf(scale.getWrites(A6_WRITE).get(2), 4));   // push BPM time
        advance(600);   // the bind notice follows without waiting for a setting response
        await("the bind notice", () -> scale.getWrites(A6_WRITE).size() == 4);
        // written: 0003 user 01 (from the auth request), state 01; sent: 0004 bind state 01
        assertArrayEquals(hex("10 12 00 03 D6 2E 85 F3 F1 38 1F 50 C5 08 BC 08 BB 57 9D 31"), scale.getWrites(A6_WRITE).get(3));
        scale.notify(A6_ACK, hex("10 12 00 04 79 2A A2 8C 8B 0F 3D 5A 9C 2A DB 5B 59 C6 B1 91"));

        // The bind response is the last device frame; only after it is the app told of a state.
        await("the paired state", () -> !app.states.isEmpty());
        // 0 is the paired state; failures report -1.
        assertEquals(Integer.valueOf(0), app.states.get(0));
    }

    @Test
    public void pairingAnA6ScaleRegistersItsIdAndEndsOnTheBindResponse() {
        LSBluetoothManager manager = start();
        String mac = "C1:D2:E3:F4:05:16";
        DeviceStandIn scale = scale(mac, "GS6");
        Recorder app = new Recorder();
        // True only means pairing has started; the outcome arrives later through onStateChanged.
        assertTrue(manager.pairDevice(deviceInfo(mac, "C1D2E3F40516"), app));

        // the scale has no id yet: the worker asks the app for one
        await("the device id request", () -> !app.prompts.isEmpty());
        assertEquals(LSPairCommand.DeviceIdRequest, app.prompts.get(0).getPairCmd());
        // 0 means the library accepted the answer.
        assertEquals(0, manager.pushPairSetting(mac, answer(mac, LSPairCommand.DeviceIdRequest, "0102030405AB")));
        await("the id registration", () -> scale.getWrites(A6_WRITE).size() == 1);

        // frames: control 0x10 (1 frame, no. 0), length 0x12, cmd (2, clear), 16 bytes AES/ECB with key
        // MD5(BaseDeviceProtocol.AES_KEY + broadcast id), zero padded.
        // Written: 0001 id 0102030405AB status 01
        assertArrayEquals(hex("10 12 00 01 B4 0A 10 02 03 9D 95 DF 06 F9 45 84 B8 41 7D 25"), scale.getWrites(A6_WRITE).get(0));
        // sent: 0002 result 01; 0007 verify code 112233445566, user 01, battery 0x50
        scale.notify(A6_ACK, hex("10 12 00 02 79 2A A2 8C 8B 0F 3D 5A 9C 2A DB 5B 59 C6 B1 91"));
        // Here the id result (0002) comes before the auth request (0007); the next test sends them
        // in the opposite order.
        scale.notify(A6_ACK, hex("10 12 00 07 D0 9D 69 76 C1 FB 6E 3C 7D 3C B5 67 D7 26 D9 BB"));
        answerTheAuthRequestAndBind(scale, app);
        // after the auth request the id is the verify code XOR the MAC
        assertEquals("d0f0d0b05070", app.paired.getDeviceId());
        // every device frame was acked (control 0, length 1, success)
        assertArrayEquals(hex("00 01 01"), scale.getWrites(A6_ACK).get(0));
        // Three device frames (0002, 0007 and 0004) were sent, and each was acked once.
        assertEquals(3, scale.getWrites(A6_ACK).size());
    }

    @Test
    public void anA6ScaleWhoseAuthRequestComesBeforeTheIdIsAnsweredOnceTheIdIsRegistered() {
        LSBluetoothManager manager = start();
        String mac = "C1:D2:E3:F4:05:16";   // as above, so the same key and frames
        DeviceStandIn scale = scale(mac, "GS6");
        Recorder app = new Recorder();
        assertTrue(manager.pairDevice(deviceInfo(mac, "C1D2E3F40516"), app));
        await("the device id request", () -> !app.prompts.isEmpty());

        // the auth request (0007) arrives while the app is still choosing the id
        scale.notify(A6_ACK, hex("10 12 00 07 D0 9D 69 76 C1 FB 6E 3C 7D 3C B5 67 D7 26 D9 BB"));
        // The early auth request is acked at once, but its answer waits until the id registration
        // has gone out.
        await("the ack of the auth request", () -> scale.getWrites(A6_ACK).size() == 1);
        assertEquals(0, manager.pushPairSetting(mac, answer(mac, LSPairCommand.DeviceIdRequest, "0102030405AB")));
        await("the id registration", () -> scale.getWrites(A6_WRITE).size() == 1);
        scale.notify(A6_ACK, hex("10 12 00 02 79 2A A2 8C 8B 0F 3D 5A 9C 2A DB 5B 59 C6 B1 91"));   // result 01
        answerTheAuthRequestAndBind(scale, app);
        // the registered id replaces the one derived from the auth request
        assertEquals("0102030405AB", app.paired.getDeviceId());
    }

    @Test
    public void aRegisteredLegacyA6ScaleSkipsTheIdRequestAndAnswersTheInitRequest() {
        LSBluetoothManager manager = start();
        String mac = "C1:D2:E3:F4:05:17";
        DeviceStandIn scale = scale(mac, "YM402");   // a legacy model: init exchange, no user info, UTC or bind
        LSDeviceInfo info = deviceInfo(mac, "C1D2E3F40516");   // same broadcast id, so the same key
        // Register status 1 marks the scale as already holding an id, so the app gets no
        // DeviceIdRequest prompt (checked at the end).
        info.setRegisterStatus(1);
        Recorder app = new Recorder();
        assertTrue(manager.pairDevice(info, app));
        // The frames are sent only once the library has subscribed to the ack characteristic.
        await("the notifications", () -> scale.isNotifying(A6_ACK));

        // sent: 0007 verify code 112233445566, user 01, battery 0x50; 0009 features 0x18 (UTC, time zone)
        scale.notify(A6_ACK, hex("10 12 00 07 D0 9D 69 76 C1 FB 6E 3C 7D 3C B5 67 D7 26 D9 BB"));
        scale.notify(A6_ACK, hex("10 12 00 09 49 19 8F B4 1E E8 A9 3B 92 BB C7 2D 4C 76 6F 24"));
        await("the init response", () -> scale.getWrites(A6_WRITE).size() == 2);
        assertArrayEquals(hex("10 12 00 08"), Arrays.copyOf(scale.getWrites(A6_WRITE).get(0), 4));   // auth response
        // The body holds the UTC time, so only the header can be compared.
        assertArrayEquals(hex("10 12 00 0A"), Arrays.copyOf(scale.getWrites(A6_WRITE).get(1), 4));   // init: UTC, zone
        advance(600);   // the init response is not answered: pairing ends 500 ms later
        await("the paired state", () -> !app.states.isEmpty());
        assertEquals(Integer.valueOf(0), app.states.get(0));
        assertTrue(app.prompts.isEmpty());
    }

    @Test
    public void pairingAnA5TrackerAsksTheAppForRequestRandomCodeAndConfirm() {
        LSBluetoothManager manager = start();
        String mac = "A5:00:00:00:00:01";
        DeviceStandIn tracker = new DeviceStandIn(mac, "Tracker", GattUuids.DEVICEINFO_SERVICE_UUID, A5)
                .characteristic(A5, A5_NOTIFY).characteristic(A5, A5_WRITE)
                .characteristic(A5, GattUuids.PEDOMETER_A5_READ_CHARACTERISTIC_UUID, READ)
                .readValue(GattUuids.PEDOMETER_A5_READ_CHARACTERISTIC_UUID, hex("00"));
        // device information is read-only, as a tracker serves it
        for (String id : new String[]{"2A23", "2A24", "2A27", "2A28"}) {
            tracker.characteristic(GattUuids.DEVICEINFO_SERVICE_UUID, uuid16(id), READ).readValue(uuid16(id), "LS902".getBytes());
        }
        // The SN and the device id checked at the end come from this system id.
        tracker.readValue(GattUuids.DEVICEINFO_SERVICE_SYSTEM_ID_CHARACTERISTIC_UUID, hex("0102030405060708"));
        Recorder app = new Recorder();
        assertTrue(manager.pairDevice(deviceInfo(mac, mac.replace(":", "")), app));
        await("the notifications", () -> tracker.isNotifying(A5_NOTIFY));

        // packets: serial (2) | length (2) | version AA01 | cmd | payload | CRC-16/CCITT over
        // version..payload, low byte first, then 00 00
        tracker.notify(A5_NOTIFY, hex("00 01 00 0B AA 01 A0 00 00 12 34 8D BB 00 00"));   // login, random 0x1234
        // The length 000B = 11 counts every byte after the length field: AA01, A0, 00 00 12 34,
        // the CRC and 00 00. The reply's 0007 counts the same way.
        await("the pair request", () -> app.prompts.size() == 1);
        assertEquals(LSPairCommand.PairRequest, app.prompts.get(0).getPairCmd());
        manager.pushPairSetting(mac, answer(mac, LSPairCommand.PairRequest, true));
        await("the auth response", () -> tracker.getWrites(A5_WRITE).size() == 1);
        // the reply echoes the login's serial 0001: bind mode 03 (pair mode 0)
        assertArrayEquals(hex("00 01 00 07 AA 01 03 93 B5 00 00"), tracker.getWrites(A5_WRITE).get(0));

        tracker.notify(A5_NOTIFY, hex("00 02 00 0D AA 01 7B 31 32 33 34 35 36 DD 47 00 00"));   // random code "123456"
        await("the random code prompt", () -> app.prompts.size() == 2);
        assertEquals(LSPairCommand.RandomCodeConfirm, app.prompts.get(1).getPairCmd());
        assertEquals("123456", app.prompts.get(1).getObj());
        manager.pushPairSetting(mac, answer(mac, LSPairCommand.RandomCodeConfirm, "123456"));
        await("the random check", () -> tracker.getWrites(A5_WRITE).size() == 2);
        // 7B, 00 = the codes match, then the user's code
        assertArrayEquals(hex("00 02 00 0E AA 01 7B 00 31 32 33 34 35 36 A5 05 00 00"), tracker.getWrites(A5_WRITE).get(1));

        tracker.notify(A5_NOTIFY, hex("00 03 00 08 AA 01 E3 00 CC 74 00 00"));   // pair confirm request, status 0
        await("the confirm prompt", () -> app.prompts.size() == 3);
        assertEquals(LSPairCommand.PairConfirm, app.prompts.get(2).getPairCmd());
        manager.pushPairSetting(mac, answer(mac, LSPairCommand.PairConfirm, new ATPairConfirmInfo(ATPairConfirmState.Success)));

        await("the paired state", () -> !app.states.isEmpty());
        assertEquals(Integer.valueOf(0), app.states.get(0));
        // from the system id 010203 040506: the SN is both halves in decimal, the id both in hex
        assertEquals("0006605100263430", app.paired.getDeviceSn());
        assertEquals("010203040506", app.paired.getDeviceId());
        assertEquals("LS902", app.paired.getModelNumber());
    }

    @Test
    public void pairingADeviceThatDoesNotAnswerEndsInFailureAfterTheTimeout() {
        LSBluetoothManager manager = start();
        String mac = "A5:00:00:00:00:02";
        new DeviceStandIn(mac, "Tracker", GattUuids.PEDOMETER_SERVICE_UUID_A5).setAcceptConnections(false);
        Recorder app = new Recorder();
        assertTrue(manager.pairDevice(deviceInfo(mac, mac.replace(":", "")), app));
        advance(41000);   // past the 40 s pairing timeout
        await("the failure state", () -> !app.states.isEmpty());
        assertEquals(Integer.valueOf(-1), app.states.get(0));
    }

    @Test
    public void pairingADeviceWithoutABroadcastIdFailsAtOnce() {
        LSBluetoothManager manager = start();
        Recorder app = new Recorder();
        // No await is needed: with an empty broadcast id, the failure state is reported before
        // pairDevice returns false.
        assertFalse(manager.pairDevice(deviceInfo("A5:00:00:00:00:04", ""), app));
        assertEquals(Arrays.asList(-1), app.states);
    }

    @Test
    public void anA3ScaleBindsTheUserTheAppConfirmedBeforeTheHandshakeEnded() {
        LSBluetoothManager manager = start();
        String mac = "A3:00:00:00:00:03";
        DeviceStandIn scale = new DeviceStandIn(mac, "A3Scale", A3, GattUuids.DEVICEINFO_SERVICE_UUID)
                .characteristic(A3, A3_WEIGHT).characteristic(A3, A3_WRITE)
                .characteristic(GattUuids.DEVICEINFO_SERVICE_UUID, uuid16("2A24")).readValue(uuid16("2A24"), "A3".getBytes());
        Recorder app = new Recorder();
        assertTrue(manager.pairDevice(deviceInfo(mac, mac.replace(":", "")), app));
        await("the notifications", () -> scale.isNotifying(A3_WEIGHT));

        // the app confirms its user early, before the XOR write
        assertEquals(0, manager.pushPairSetting(mac, answer(mac, LSPairCommand.UserConfirm, new LSUserInfo(1, "tom"))));
        scale.notify(A3_WEIGHT, hex("A011223344"));   // password
        scale.notify(A3_WEIGHT, hex("A101020304"));   // random number
        // Six writes: 21, 20, 22, 51, 02 and 23.
        await("the disconnect command", () -> scale.getWrites(A3_WRITE).size() == 6);
        // 21 broadcast id (the time), 20 password XOR random, 22 user 01 and name "tom" (16 bytes, zero padded),
        // 51 user info, 02 UTC time, 23 disconnect
        List<byte[]> writes = scale.getWrites(A3_WRITE);
        // 11^01=10, 22^02=20, 33^03=30, 44^04=40.
        assertEquals("2010203040", hex(writes.get(1)));
        // "tom" is 74 6F 6D; 13 zero bytes pad the name to 16.
        assertEquals("2201746F6D" + "00".repeat(13), hex(writes.get(2)));
        assertEquals(0x02, writes.get(4)[0]);
        assertEquals("23", hex(writes.get(5)));
        // The paired state is reported only after the link drops.
        scale.disconnect();   // as the scale does on 23
        await("the paired state", () -> !app.states.isEmpty());
        assertEquals(Arrays.asList(0), app.states);
    }
}
