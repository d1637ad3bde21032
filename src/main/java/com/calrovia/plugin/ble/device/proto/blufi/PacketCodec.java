/*
 * Turns raw BluFi frames into payloads, and payloads into device-data objects, using static
 * helpers only. decodePacket splits a frame's header and decrypts the payload with AesCipher when
 * the control byte calls for it. It then checks the trailing checksum with ChecksumUtils and
 * appends the payload to a BlufiPacket, returning whether more fragments follow. Once the packet
 * is complete, parseResponse reads back the type bits that decodePacket stored in it. It hands the
 * payload to a subtype parser, which builds a key, version, Wi-Fi summary, scan list, raw response
 * or error object.
 */
package com.calrovia.plugin.ble.device.proto.blufi;

import com.calrovia.plugin.ble.data.IDeviceData;
import com.calrovia.plugin.ble.data.scale.BFDeviceKey;
import com.calrovia.plugin.ble.data.scale.BFErrorInfo;
import com.calrovia.plugin.ble.data.scale.BFResponse;
import com.calrovia.plugin.ble.data.scale.BFVersion;
import com.calrovia.plugin.ble.data.scale.BFWifiScanItem;
import com.calrovia.plugin.ble.data.scale.BFWifiScanSummary;
import com.calrovia.plugin.ble.data.scale.BFWifiSummary;
import com.calrovia.plugin.ble.device.proto.crypto.AesCipher;
import com.calrovia.plugin.ble.device.proto.blufi.security.ChecksumUtils;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PacketCodec {

    /**
     * Widens a signed byte to 0..255, so 0xC4 (-60 as a byte) becomes 196; every header field and
     * length below is read through it.
     */
    public static int toUnsigned(byte value) {
        return value & 0xFF;
    }

    /**
     * Keeps the low two bits of the first header byte; for 0x45 that gives 1.
     */
    public static int getPacketType(int type) {
        return type & 0x3;
    }

    /**
     * Keeps the upper six bits of the first header byte, shifted down; for 0x45, (0x45 & 0xFC) >>
     * 2 gives 17.
     */
    public static int getSequence(int type) {
        return (type & 0xFC) >> 2;
    }

    /**
     * Builds the 16-byte array handed to AesCipher for each frame: the frame's sequence byte in
     * slot 0 and zeros elsewhere, so each sequence number yields a different array.
     */
    public static byte[] buildHeader(int sequence) {
        byte[] header = new byte[16];
        header[0] = (byte) sequence;
        return header;
    }

    /**
     * Decodes one received frame laid out as four header bytes, then a payload of the length in
     * byte 3, then, when flagged, two checksum bytes at the end; the payload is appended to
     * packet. Returns -1 for null, -2 for fewer than four bytes, -100 when the stated length runs
     * past the array and -4 on a checksum mismatch. Returns 1 when the frame is marked fragmented,
     * so more frames belong to the same packet, and 0 when the packet is complete.
     */
    public static int decodePacket(byte[] data, byte[] keyBytes, String transformation, BlufiPacket packet) {
        if (data == null) {
            return -1;
        }
        if (data.length < 4) {
            return -2;
        }

        // Byte 2 is the frame sequence; it feeds both the cipher array and the checksum.
        int seq = toUnsigned(data[2]);
        int type = toUnsigned(data[0]);
        int pt = getPacketType(type);
        int fc = getSequence(type);

        // The low two type bits go to setSequence and the upper six to setFrameFlags;
        // parseResponse reads them back through the matching getters to pick a parser.
        packet.setType(type);
        packet.setSequence(pt);
        packet.setFrameFlags(fc);

        // Byte 1 holds the control bits for encryption, checksum and fragmentation; it is stored
        // through setLength and decoded by BlufiFrameFlags.
        int frameCtrl = toUnsigned(data[1]);
        packet.setLength(frameCtrl);

        BlufiFrameFlags frameFlags = new BlufiFrameFlags(frameCtrl);

        int dataLen = toUnsigned(data[3]);
        byte[] dataBytes = new byte[dataLen];
        // If byte 3 claims more bytes than follow the header, arraycopy throws and the frame is
        // rejected with -100 before any decryption.
        try{
            System.arraycopy(data, 4, dataBytes, 0, dataLen);
        }catch (Exception ex){
            ex.printStackTrace();
            return -100;
        }

        // Decryption happens before the checksum test, so the checksum is compared over the
        // decrypted payload.
        if (frameFlags.isEncrypted()) {
            AesCipher aesCipher = new AesCipher(keyBytes, transformation, buildHeader(seq));
            dataBytes = aesCipher.decrypt(dataBytes);
        }

        // The checksum runs over the sequence byte and the length byte, then the payload. The
        // frame's last byte must equal its high byte and the byte before that its low byte, so a
        // checksum of 0x1234 requires the frame to end 0x34, 0x12.
        if (frameFlags.hasChecksum()) {
            int respChecksum1 = toUnsigned(data[data.length - 1]);
            int respChecksum2 = toUnsigned(data[data.length - 2]);

            int checksum = ChecksumUtils.calculate(0, new byte[]{(byte) seq, (byte) dataLen});
            checksum = ChecksumUtils.calculate(checksum, dataBytes);

            int checkLow = checksum & 0xFF;
            int checkHigh = (checksum >> 8) & 0xFF;

            if (respChecksum1 != checkHigh || respChecksum2 != checkLow) {
                return -4;
            }
        }

        // Flag 0b10 tells appendPayload that this payload is one fragment of a larger packet.
        int flags = 0;
        if (frameFlags.isFragmented()) {
            flags = 0b10;
        }

        packet.appendPayload(dataBytes, flags);
        return frameFlags.isFragmented() ? 1 : 0;
    }

    /**
     * Dispatches on the two-bit value stored by decodePacket: 0 goes to parseSimpleResponse, and 1
     * goes to buildDeviceData with the six-bit value as the subtype. Any other value returns null.
     */
    public static IDeviceData parseResponse(BlufiPacket responsePacket) {

        int sequence = responsePacket.getSequence();
        int frameFlags = responsePacket.getFrameFlags();

        byte[] data = responsePacket.getPayload();

        if (sequence == 0) {
            return parseSimpleResponse(frameFlags, data);
        } else if (sequence == 1) {
            return buildDeviceData(frameFlags, data,responsePacket.getType());
        }

        return null;
    }

    /**
     * Renders each byte as two lowercase hex digits with no separator, padding single digits with
     * 0: {0x0A, 0xFF} gives "0aff".
     */
    public static String bytesToHex( byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for ( byte b : bytes) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                sb.append("0");
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    public static IDeviceData parseSimpleResponse(int respType, byte[] data) {
        if (respType == 0) {
            int err = 0x100;

            if (data.length > 0) {
                err = data[0] & 0xFF;
            }
        }
        return null;
    }

    /**
     * Maps the subtype to a result object and stamps each with cmd, the full type byte. Subtype 0
     * is a device key, 16 a version, 15 a Wi-Fi status summary, 17 a Wi-Fi scan list, 19 raw bytes
     * and 18 an error code; other subtypes return null.
     */
    public static IDeviceData buildDeviceData(int respType, byte[] data,int cmd) {

        if (respType == 0) {
            // The payload is read as one unsigned big-endian number through its hex form, so
            // {0x01, 0x00} becomes 256.
            String betStr = ByteUtils.toHexString(data);
            BigInteger e = new BigInteger(betStr, 16);
            BFDeviceKey key = new BFDeviceKey(e);
            key.setCmd(cmd);
            return key;

        } else if (respType == 16) {
            BFVersion version = parseVersion(data);
            version.setCmd(cmd);
            return version;
        } else if (respType == 15) {
            BFWifiSummary summary = parseWifiSummary(data);
            summary.setCmd(cmd);
            return summary;
        } else if (respType == 17) {
            BFWifiScanSummary summary = parseWifiScan(data);
            summary.setCmd(cmd);
            return summary;
        } else if (respType == 19) {
            BFResponse response = new BFResponse();
            response.setSrcData(data);
            response.setCmd(cmd);
            return response;
        } else if (respType == 18) {
            // An empty error payload reports 0xFF.
            int err = 0xFF;
            if (data.length > 0) {
                err = data[0] & 0xFF;
            }
            BFErrorInfo info = new BFErrorInfo(err);
            info.setCmd(cmd);
            return info;
        }


        return null;
    }

    /**
     * Formats the first two bytes as unsigned major and minor numbers: {1, 2} gives "V1.2" and
     * {0xFF, 0} gives "V255.0"; extra bytes are ignored.
     */
    public static BFVersion parseVersion(byte[] data) {
        if (data == null || data.length < 2) {
            return null;
        }

        String viVer = String.format(Locale.ENGLISH, "V%d.%d", toUnsigned(data[0]), toUnsigned(data[1]));
        return new BFVersion(viVer);
    }

    /**
     * Reads a fixed three-byte head of mode, station status and soft-AP client count, then
     * type-length-value records until the input ends.
     */
    public static BFWifiSummary parseWifiSummary(byte[] data) {
        if (data.length < 3) {
            return null;
        }

        BFWifiSummary summary = new BFWifiSummary();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        summary.setOpMode(bais.read() & 0xFF);
        summary.setStaConnectionStatus(bais.read() & 0xFF);
        summary.setSoftAPConnectionCount(bais.read() & 0xFF);
        summary.setInvalidData(false);
        while (bais.available() > 0) {
            // ByteArrayInputStream.read() returns -1 at the end, which & 0xFF turns into 255. So
            // if a single byte remains, the length reads as 255, the array read comes back short,
            // and the summary is marked invalid.
            int t = bais.read() & 0xFF;
            int l = bais.read() & 0xFF;
            byte[] v = new byte[l];
            int len = bais.read(v, 0, v.length);
            if (len != v.length) {
                summary.setInvalidData(true);
                break;
            }
            applyWifiField(summary, t, v);
        }

        return summary;
    }

    /**
     * Tags 1 to 8 fill fields and unknown tags are skipped. Text fields use the platform default
     * charset, the BSSID becomes bare hex, and tags 6 to 8 take only the first value byte.
     */
    public static void applyWifiField(BFWifiSummary summary, int t, byte[] v) {
        switch (t) {
            case 0x1:
                summary.setStaBSSID(bytesToHex(v));
                break;
            case 0x2:
                summary.setStaSSID(new String(v));
                break;
            case 0x3:
                summary.setStaPassword(new String(v));
                break;
            case 0x4:
                summary.setSoftAPSSID(new String(v));
                break;
            case 0x5:
                summary.setSoftAPPassword(new String(v));
                break;
            case 0x6:
                summary.setSoftAPMaxConnectionCount(toUnsigned(v[0]));
                break;
            case 0x7:
                summary.setSoftAPSecrity(toUnsigned(v[0]));
                break;
            case 0x8:
                summary.setSoftAPChannel(toUnsigned(v[0]));
                break;
        }
    }

    /**
     * Each record is a length byte, then a signed RSSI byte, then length minus one SSID bytes. A
     * zero length or a short read ends parsing and keeps the records already read. For {0x05,
     * 0xC4, 'a', 'b', 'c', 'd'}, one item results with RSSI -60 and SSID "abcd".
     */
    public static BFWifiScanSummary parseWifiScan(byte[] data) {
        List<BFWifiScanItem> result = new LinkedList<>();

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        while (bais.available() > 0) {
            int len = bais.read() & 0xFF;// 长度（包括 RSSI 和 SSID）
            if (len < 1) {
                break;
            }

            byte rssi = (byte) bais.read();
            byte[] ssidBytes = new byte[len - 1];
            int lenRead = bais.read(ssidBytes, 0, ssidBytes.length);
            if (lenRead != ssidBytes.length) {
                break;
            }
            BFWifiScanItem item = new BFWifiScanItem();
            // Every scan item is given type 0x1.
            item.setType(0x1);
            item.setRssi(rssi);
            item.setSsid(new String(ssidBytes));
            result.add(item);

        }

        BFWifiScanSummary summary = new BFWifiScanSummary(result);

        return summary;
    }
}
