package com.calrovia.plugin.ble;

import static com.calrovia.plugin.ble.BleTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calrovia.plugin.ble.data.scale.BFConfigCmd;
import com.calrovia.plugin.ble.data.scale.BFConfigSetting;
import com.calrovia.plugin.ble.data.scale.BFWifiScanSummary;
import com.calrovia.plugin.ble.data.scale.BFWifiSummary;
import com.calrovia.plugin.ble.device.proto.GattUuids;
import com.calrovia.plugin.ble.stubs.DeviceStandIn;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scale Wi-Fi set-up (BluFi): the test plays the scale's side of the DH, AES and checksum. */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigTest {

    private static final java.util.UUID WRITE = GattUuids.CHARACTERISTIC_UUID_WRITE_BLUFI;
    private static final java.util.UUID NOTIFY = GattUuids.CHARACTERISTIC_UUID_NOTIFY_BLUFI;

    private SyncRecorder sync;
    private final SettingRecorder settings = new SettingRecorder();

    @Test
    public void keyExchangeThenEncryptedSsidAndScanResult() throws Exception {
        LSBluetoothManager manager = start();
        DeviceStandIn scale = connectScale("24:0A:C4:00:00:01");

        manager.pushSyncSetting(scale.getMac(), new BFConfigSetting(BFConfigCmd.NegSecurity), settings);
        await("the app's DH parameters", () -> scale.getWrites(WRITE).size() >= 2);
        // negotiation frame: data type 0x01, no flags, seq 0, len 3: 00 + length of what follows (u16 BE)
        byte[] neg = scale.getWrites(WRITE).get(0);
        assertEquals("0100000300", hex(neg).substring(0, 10));
        // key frame: 01 pLen p gLen g kLen k, in one frame with seq 1
        byte[] keyFrame = scale.getWrites(WRITE).get(1);
        assertEquals("010001", hex(keyFrame).substring(0, 6));
        // This is a cursor that field() moves along. Offset 5 skips the 4-byte header and the 01
        // byte.
        int[] at = {5};
        BigInteger p = field(keyFrame, at);
        BigInteger g = field(keyFrame, at);
        BigInteger appPublic = field(keyFrame, at);
        // The negotiation frame announces the length of the key frame's data, counted after its
        // 4-byte header. For a 96-byte p and key and a 1-byte g, that is 1 + 98 + 3 + 98 = 200.
        assertEquals(((neg[5] & 0xFF) << 8) | (neg[6] & 0xFF), at[0] - 4);
        // the scale's DH: its own private value, its public value sent back, the shared key as it computes it
        BigInteger x = new BigInteger("1D2C3B4A59687766554433221100FFEEDDCCBBAA99887766554433221100ABCD", 16);
        // This fixed size must agree with the length 0x60 = 96 in the header sent below.
        byte[] scalePublic = unsigned(g.modPow(x, p), 96);
        // The padding keeps leading zero bytes in the secret; dropping one would change the MD5
        // and so the AES key. For example, a 768-bit p gives (768 + 7) / 8 = 96 bytes.
        byte[] secret = unsigned(appPublic.modPow(x, p), (p.bitLength() + 7) / 8);
        // MD5 yields 16 bytes, which is the size of an AES-128 key.
        byte[] aesKey = MessageDigest.getInstance("MD5").digest(secret);
        // device public key: data type 0x01 (sub-type 0), no flags, seq 0, len 0x60, the value
        scale.notify(NOTIFY, concat(hex("01000060"), scalePublic));
        await("the security-mode frame", () -> scale.getWrites(WRITE).size() >= 3);
        // control sub-type 1 (0x04), no flags, seq 2, len 1, flags 03: encrypt and checksum from now on
        assertEquals("0400020103", hex(scale.getWrites(WRITE).get(2)).substring(0, 10));
        // The negotiation reply reaches both the setting listener and the sync data.
        await("the negotiation reply", () -> settings.events.equals(List.of("ok " + scale.getMac())) && !sync.data.isEmpty());

        BFConfigSetting ssid = new BFConfigSetting(BFConfigCmd.SetStaSsid);
        ssid.setCustomData("HomeNet".getBytes(StandardCharsets.UTF_8));
        manager.pushSyncSetting(scale.getMac(), ssid, settings);
        await("the SSID frame", () -> scale.getWrites(WRITE).size() >= 4);
        byte[] ssidFrame = scale.getWrites(WRITE).get(3);
        // data sub-type 2 (0x09), encrypted + checksum (0x03), seq 3, len 7, AES data, CRC
        assertEquals("09030307", hex(ssidFrame).substring(0, 8));
        // The IV is built from seq 3, the sequence number of this frame.
        byte[] plain = aes(Cipher.DECRYPT_MODE, aesKey, 3, Arrays.copyOfRange(ssidFrame, 4, 11));
        assertEquals("HomeNet", new String(plain, StandardCharsets.UTF_8));
        // The checksum covers the plain data, not the ciphertext.
        int crc = crc(3, plain);
        // The CRC is sent low byte first.
        assertArrayEquals(new byte[]{(byte) crc, (byte) (crc >> 8)}, Arrays.copyOfRange(ssidFrame, 11, 13));

        manager.pushSyncSetting(scale.getMac(), new BFConfigSetting(BFConfigCmd.ScanWifi), settings);
        await("the scan frame", () -> scale.getWrites(WRITE).size() >= 5);
        // control sub-type 9 (0x24), encrypted + checksum, seq 4, no data, CRC only
        assertEquals("24030400", hex(scale.getWrites(WRITE).get(4)).substring(0, 8));
        // scan result, plain: [len 08, rssi C5 (-59), "HomeNet"] [len 05, rssi A6 (-90), "Cafe"]
        byte[] scan = hex("08C5486F6D654E6574" + "05A643616665");
        // data sub-type 17 (0x45), encrypted + checksum + to-phone (0x07), seq 1, len 15, AES data, CRC
        int scanCrc = crc(1, scan);
        // The IV and the CRC both use seq 1, the scale's own count.
        scale.notify(NOTIFY, concat(hex("4507010F"), aes(Cipher.ENCRYPT_MODE, aesKey, 1, scan),
                new byte[]{(byte) scanCrc, (byte) (scanCrc >> 8)}));
        await("the scan result", () -> !sync.of(BFWifiScanSummary.class).isEmpty());
        BFWifiScanSummary summary = sync.of(BFWifiScanSummary.class).get(0);
        assertEquals(2, summary.getItems().size());
        assertEquals("HomeNet", summary.getItems().get(0).getSsid());
        assertEquals(-59, summary.getItems().get(0).getRssi());
        assertEquals("Cafe", summary.getItems().get(1).getSsid());
        // Exactly two entries: the negotiation's and the scan's.
        await("the scan command's success", () -> settings.events.equals(List.of("ok " + scale.getMac(), "ok " + scale.getMac())));
    }

    @Test
    public void wifiStatusArrivesAndAFrameWithABadChecksumDropsTheLink() {
        LSBluetoothManager manager = start();
        DeviceStandIn scale = connectScale("24:0A:C4:00:00:02");
        manager.pushSyncSetting(scale.getMac(), new BFConfigSetting(BFConfigCmd.GetWifiStatus), settings);
        await("the status request", () -> !scale.getWrites(WRITE).isEmpty());
        // control sub-type 5 (0x14), no flags before negotiation, seq 0, no data
        assertEquals("14000000", hex(scale.getWrites(WRITE).get(0)).substring(0, 8));
        // Wi-Fi state: data sub-type 15 (0x3D), checksum (0x02), seq 0, len 12: op mode 01 (STA),
        // station connected 00, SoftAP clients 00, SSID record 02 07 "HomeNet", CRC 63 9F (low byte first)
        scale.notify(NOTIFY, hex("3D02000C010000" + "0207486F6D654E6574" + "639F"));
        await("the Wi-Fi state", () -> !sync.data.isEmpty());
        BFWifiSummary state = (BFWifiSummary) sync.data.get(0);
        assertEquals(1, state.getOpMode());
        assertEquals("HomeNet", state.getStaSSID());
        await("the status command's success", () -> settings.events.equals(List.of("ok " + scale.getMac())));
        // the same frame with its checksum spoilt is not handed on, and the worker drops the link
        scale.notify(NOTIFY, hex("3D02010C010000" + "0207486F6D654E6574" + "639E"));
        await("the link to drop", () -> !scale.isConnected());
        // The frame with the spoilt checksum added nothing to the data.
        assertEquals(1, sync.data.size());
    }

    private DeviceStandIn connectScale(String mac) {
        DeviceStandIn scale = new DeviceStandIn(mac, "WiFi-Scale", GattUuids.SERVICE_UUID_BLUFI)
                .characteristic(GattUuids.SERVICE_UUID_BLUFI, WRITE)
                .characteristic(GattUuids.SERVICE_UUID_BLUFI, NOTIFY);
        sync = startSync(measured(mac, null));
        scale.advertise(-50);
        // A non-zero MTU means the library has handled the MTU exchange, so the link is ready for
        // writes.
        await("the connection and MTU", () -> scale.getMtu() > 0);
        return scale;
    }

    private static BigInteger field(byte[] frame, int[] at) {
        // The field length is an unsigned 16-bit big-endian value.
        int len = ((frame[at[0]] & 0xFF) << 8) | (frame[at[0] + 1] & 0xFF);
        // The signum of 1 keeps the value positive even when its top bit is set.
        BigInteger value = new BigInteger(1, Arrays.copyOfRange(frame, at[0] + 2, at[0] + 2 + len));
        at[0] += 2 + len;
        return value;
    }

    /** Big-endian, left-padded with zeros to the length of p (the DH shared key as RFC 2631 writes it). */
    private static byte[] unsigned(BigInteger value, int length) {
        // toByteArray can add a leading zero sign byte, or give fewer bytes than length. For a
        // 96-byte length, 97 bytes lose that zero, and 95 bytes get one zero in front.
        byte[] raw = value.toByteArray();
        int n = Math.min(raw.length, length);
        byte[] out = new byte[length];
        System.arraycopy(raw, raw.length - n, out, length - n, n);
        return out;
    }

    /** AES-128 CFB as BluFi uses it: the IV is the frame's sequence number followed by zeros. */
    private static byte[] aes(int mode, byte[] key, int seq, byte[] data) throws Exception {
        byte[] iv = new byte[16];
        // Only the low 8 bits of seq go into the IV.
        iv[0] = (byte) seq;
        Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** BluFi checksum: CRC-16 (0x1021, MSB first, complemented in and out) over seq, length and plain data. */
    private static int crc(int seq, byte[] plain) {
        int crc = 0xFFFF;
        // Seq and the data length go in as one byte each.
        byte[] all = concat(new byte[]{(byte) seq, (byte) plain.length}, plain);
        for (byte b : all) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        return ~crc & 0xFFFF;
    }
}
