package com.calrovia.plugin.ble.data.scale;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.device.proto.blufi.BlufiFrameFlags;
import com.calrovia.plugin.ble.device.proto.blufi.PacketCodec;
import com.calrovia.plugin.ble.device.proto.blufi.security.ChecksumUtils;
import com.calrovia.plugin.ble.device.proto.blufi.security.DhKeyExchange;
import com.calrovia.plugin.ble.device.proto.crypto.AesCipher;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * One BluFi configuration command written to the scale. Frames mirror PacketCodec.decodePacket:
 * type(1) frameCtrl(1) seq(1) len(1) data[len] and, with the checksum flag, the CRC-16 of seq,
 * len and the plain data (low byte first). With a key set and the encrypted flag, the data is
 * AES/CFB encrypted with the IV [seq, 0...]. Data that does not fit one frame (255 bytes, or the
 * BluFi MTU) is sent as fragments: frag flag, the remaining content length (u16 LE) and a chunk,
 * each fragment with the next sequence number.
 *
 * Security negotiation (NegSecurity): the first frame carries {0x00, len(u16 BE)}, the length of
 * the negotiation data; the second (getSecurityKeyBytes) carries {0x01, pLen(u16 BE), p,
 * gLen(u16 BE), g, kLen(u16 BE), k} with the local DH public value k. The group is the 768-bit
 * MODP group of RFC 2409 (First Oakley Group) with generator 2, which keeps the negotiation data
 * in one frame.
 */
public class BFConfigSetting extends LSDeviceSyncSetting {

    /**
     * Changing the group changes p, g and the length announced in the first negotiation frame.
     */
    private static final BigInteger DH_P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22"
                    + "514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6"
                    + "F44C42E9A63A3620FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger DH_G = BigInteger.valueOf(2);

    /**
     * A frame's length field is a single byte, so no frame carries more than 255 data bytes.
     */
    private static final int MAX_DATA_LENGTH = 255;
    private static final int NEG_SECURITY_LENGTH = 0x00;
    private static final int NEG_SECURITY_DATA = 0x01;

    private BFConfigCmd configCmd;
    private int seqNum;
    private int blufiMTU;
    private byte[] aesKey;
    private boolean encrypted;
    private boolean checksum;
    private byte[] customData;
    private BFDeviceKey securityKey;

    public BFConfigSetting(BFConfigCmd configCmd) {
        this.configCmd = configCmd;
        // cmd holds the same type byte that getCmd returns.
        this.cmd = configCmd.getType();
        // Only NegSecurity creates a key pair; for every other command getSecurityKeyBytes returns
        // null.
        if (configCmd == BFConfigCmd.NegSecurity) {
            securityKey = new BFDeviceKey(new DhKeyExchange(DH_P, DH_G, 0));
        }
    }

    @Override
    public int getCmd() {
        return configCmd.getType();
    }

    @Override
    public byte[] encodeCmdBytes() {
        if (configCmd == BFConfigCmd.NegSecurity) {
            byte[] securityData = getSecurityData();
            if (securityData == null) {
                return null;
            }
            // The first negotiation frame: sub-type 0x00, then the length of the negotiation data,
            // high byte first.
            byte[] data = {(byte) NEG_SECURITY_LENGTH, (byte) (securityData.length >> 8), (byte) securityData.length};
            return encodeFrames(configCmd.getType(), data);
        }
        // A null customData sends a frame with no data and a length of 0.
        return encodeFrames(configCmd.getType(), customData != null ? customData : new byte[0]);
    }

    /**
     * The second negotiation frame, with the local DH parameters and public value.
     */
    public byte[] getSecurityKeyBytes() {
        byte[] securityData = getSecurityData();
        if (securityData == null) {
            return null;
        }
        return encodeFrames(BFConfigCmd.NegSecurity.getType(), securityData);
    }

    public BFDeviceKey getSecurityKey() {
        return securityKey;
    }

    public BFConfigCmd getConfigCmd() {
        return configCmd;
    }

    public void setSeqNum(int seqNum) {
        this.seqNum = seqNum;
    }

    public void setBlufiMTU(int blufiMTU) {
        this.blufiMTU = blufiMTU;
    }

    public void setAESKey(byte[] aesKey) {
        this.aesKey = aesKey;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setChecksum(boolean checksum) {
        this.checksum = checksum;
    }

    public void setCustomData(byte[] customData) {
        this.customData = customData;
    }

    /**
     * Gives null when no local key exchange is held, as with a key received from the device.
     */
    private byte[] getSecurityData() {
        if (securityKey == null || securityKey.getBlufiDH() == null) {
            return null;
        }
        DhKeyExchange dh = securityKey.getBlufiDH();
        byte[] p = toUnsignedBytes(dh.getPrime());
        byte[] g = toUnsignedBytes(dh.getBase());
        // With a 96-byte p and g = 2, the data is at most 1 + 98 + 3 + 98 = 200 bytes.
        byte[] k = toUnsignedBytes(securityKey.getKey());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(NEG_SECURITY_DATA);
        writeWithLength(out, p);
        writeWithLength(out, g);
        writeWithLength(out, k);
        return out.toByteArray();
    }

    private static void writeWithLength(ByteArrayOutputStream out, byte[] value) {
        out.write((value.length >> 8) & 0xFF);
        out.write(value.length & 0xFF);
        out.write(value, 0, value.length);
    }

    /**
     * toByteArray adds a leading 0 sign byte when the top bit is set. It is dropped here so that
     * the lengths count magnitude bytes only. A zero value stays {0}.
     */
    private static byte[] toUnsignedBytes(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }

    private byte[] encodeFrames(int type, byte[] content) {
        int maxData = MAX_DATA_LENGTH;
        // An MTU of 20 or less, or unset (0), keeps the 255 limit. Otherwise the 4 header bytes
        // and the checksum come off: MTU 23 with checksum gives 17.
        if (blufiMTU > 20) {
            maxData = Math.min(MAX_DATA_LENGTH, blufiMTU - 4 - (checksum ? 2 : 0));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each frame takes the next sequence number after seqNum; seqNum itself is not advanced
        // here.
        int seq = seqNum;
        int offset = 0;
        // Example at maxData 255: 600 bytes give fragments of 253 and 253, then a last plain frame
        // of 94, at seqNum, +1 and +2.
        while (content.length - offset > maxData) {
            int remaining = content.length - offset;
            // Two bytes of each fragment hold the remaining length, which leaves 253 content bytes
            // per fragment at maxData 255.
            int chunkLength = maxData - 2;
            byte[] data = new byte[maxData];
            data[0] = (byte) remaining;
            data[1] = (byte) (remaining >> 8);
            System.arraycopy(content, offset, data, 2, chunkLength);
            byte[] frame = encodeFrame(type, seq++, data, true);
            out.write(frame, 0, frame.length);
            offset += chunkLength;
        }
        // The last or only frame has no frag flag and no length prefix, and it may be empty.
        byte[] frame = encodeFrame(type, seq, Arrays.copyOfRange(content, offset, content.length), false);
        out.write(frame, 0, frame.length);
        return out.toByteArray();
    }

    private byte[] encodeFrame(int type, int seq, byte[] data, boolean fragment) {
        // Without a key the encrypted flag is left clear, so the frames go out plain.
        boolean encrypt = encrypted && aesKey != null;
        int frameCtrl = BlufiFrameFlags.buildFlags(encrypt, checksum, 0, false, fragment);
        byte[] payload = data;
        // Empty data is not encrypted. CFB without padding keeps the length, so the length byte
        // holds for both plain and encrypted data.
        if (encrypt && data.length > 0) {
            // A new cipher is built for each frame because the IV depends on that frame's sequence
            // number.
            payload = new AesCipher(aesKey, "AES/CFB/NoPadding", PacketCodec.buildHeader(seq & 0xFF)).encrypt(data);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits of each value.
        out.write(type);
        out.write(frameCtrl);
        out.write(seq & 0xFF);
        out.write(data.length);
        out.write(payload, 0, payload.length);
        if (checksum) {
            // The CRC covers seq, the length and the plain data, never the ciphertext.
            int crc = ChecksumUtils.calculate(0, new byte[]{(byte) seq, (byte) data.length});
            crc = ChecksumUtils.calculate(crc, data);
            out.write(crc & 0xFF);
            out.write((crc >> 8) & 0xFF);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return "BFConfigSetting{configCmd=" + configCmd + ", seqNum=" + seqNum + ", encrypted=" + encrypted
                + ", checksum=" + checksum + '}';
    }
}
