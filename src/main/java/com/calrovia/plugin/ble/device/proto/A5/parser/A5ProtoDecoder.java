package com.calrovia.plugin.ble.device.proto.A5.parser;

import com.calrovia.plugin.ble.data.tracker.ATDataProfile;
import com.calrovia.plugin.ble.device.ancs.AncsPacketSplitter;
import com.calrovia.plugin.ble.device.proto.ProtoCodec;
import com.calrovia.plugin.ble.device.proto.ProtoListener;
import com.calrovia.plugin.ble.device.proto.ProtoPacket;
import com.calrovia.plugin.ble.link.event.LogType;
import com.calrovia.plugin.ble.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Codec of the A5 tracker packets. A packet, big-endian:
 * <pre>
 *   serial number (2) | length (2) | command version (0 or 2) | command (1) | payload (n) | crc (4)
 * </pre>
 * The length counts every byte after the length field. The command version ("AA01") is present
 * when the codec is given one of more than one byte; the crc is {@link ByteUtils#computeChecksum16}
 * over version, command and payload. A packet longer than one notification is sent in pieces and
 * put back together here. The content of a decoded packet is command and payload, without the
 * crc.
 */
public class A5ProtoDecoder extends ProtoCodec {

    private static final int HEADER_LENGTH = 4;
    private static final int CRC_LENGTH = 4;

    private final String macAddress;
    private final ProtoListener listener;

    /**
     * Bytes of the packet being reassembled; null between packets, so the next notification is
     * read as the start of a packet.
     */
    private ByteArrayOutputStream pending;
    private int pendingLength;
    private int pendingFrames;

    public A5ProtoDecoder(String macAddress, ProtoListener listener) {
        this.macAddress = macAddress;
        this.listener = listener;
    }

    /**
     * The command version bytes a codec version stands for: none for null or a one-byte version.
     */
    private static byte[] versionBytes(String cmdVersion) {
        // Example: "AA01" gives two version bytes, while "01", "" or null give none, so no version
        // is read or written.
        if (cmdVersion == null || cmdVersion.length() <= 2) {
            return new byte[0];
        }
        return ByteUtils.hexStringToBytes(cmdVersion);
    }

    @Override
    public synchronized void decodePackage(UUID characteristicUUID, byte[] value, String cmdVersion) {
        if (value == null || value.length == 0) {
            return;
        }
        if (pending == null) {
            // A first fragment without the 4-byte header cannot give a length, so it is dropped
            // and no packet is started.
            if (value.length < HEADER_LENGTH) {
                String msg = "failed to decode package,no header=" + ByteUtils.bytesToHexString(value);
                printLogMessage(getGeneralLogInfo(macAddress, msg, LogType.Warning_Message, null, false));
                return;
            }
            pending = new ByteArrayOutputStream();
            // The length comes only from the first fragment. Example: 00 0B means 11 more bytes,
            // so the packet is 15 bytes however it is split.
            pendingLength = ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
            pendingFrames = 0;
        }
        pending.write(value, 0, value.length);
        pendingFrames++;
        // Fragments are buffered until the header plus the announced length has arrived.
        if (pending.size() < HEADER_LENGTH + pendingLength) {
            return;
        }
        // Bytes past the announced length in the last fragment are cut off and not kept for a next
        // packet.
        byte[] packetBytes = Arrays.copyOf(pending.toByteArray(), HEADER_LENGTH + pendingLength);
        int frames = pendingFrames;
        // The buffer is cleared before parsing, so the next notification starts a new packet
        // whatever the listener does.
        pending = null;
        ProtoPacket packet = new ProtoPacket();
        PackageType type = parsePacket(packet, packetBytes, versionBytes(cmdVersion).length);
        packet.setFrameCount(frames);
        // The serial number is set to the fragment count, and the frame length is only that of the
        // last fragment.
        packet.setFrameSerialNumber(frames);
        packet.setFrameLength(value.length);
        dispatch(type, packet);
    }

    private PackageType parsePacket(ProtoPacket packet, byte[] data, int versionLength) {
        packet.setPacketSerialNumber(ByteUtils.bytesToHexString(Arrays.copyOfRange(data, 0, 2)).toUpperCase());
        packet.setTotalPacketLength(data.length - HEADER_LENGTH);
        byte[] body = Arrays.copyOfRange(data, HEADER_LENGTH, data.length);
        // Without room for version, command and crc there is nothing to verify; the whole body
        // becomes the content, unverified and UNKNOWN.
        if (body.length < versionLength + 1 + CRC_LENGTH) {
            packet.setContentData(body);
            packet.setVerified(false);
            return PackageType.UNKNOWN;
        }
        byte[] signed = Arrays.copyOfRange(body, 0, body.length - CRC_LENGTH);
        if (versionLength > 0) {
            packet.setCommandVersion(ByteUtils.bytesToHexString(Arrays.copyOfRange(body, 0, versionLength)).toUpperCase());
        }
        packet.setProtocolTag(ByteUtils.bytesToHexString(signed).toUpperCase());
        // The command is the first byte after the version.
        packet.setPacketCommand(String.format("%02X", body[versionLength] & 0xFF));
        packet.setContentData(Arrays.copyOfRange(body, versionLength, body.length - CRC_LENGTH));
        String expect = ByteUtils.bytesToHexString(Arrays.copyOfRange(body, body.length - CRC_LENGTH, body.length)).toUpperCase();
        String actual = ByteUtils.bytesToHexString(ByteUtils.computeChecksum16(signed)).toUpperCase();
        packet.setExpectCRC(expect);
        packet.setActualCRC(actual);
        packet.setVerified(expect.equals(actual));
        // Only the login command is told apart; every other command with a full body counts as
        // measure data.
        if ((body[versionLength] & 0xFF) == ATDataProfile.CMD_LOGIN) {
            return PackageType.LOGIN_REQUEST_PACKAGE;
        }
        return PackageType.MEASURE_DATA_PACKAGE;
    }

    private void dispatch(PackageType type, ProtoPacket packet) {
        if (listener == null) {
            return;
        }
        // A login request goes to onPacketSent, measure data to onPacketReceived, and anything
        // else as a one-element list.
        if (type == PackageType.LOGIN_REQUEST_PACKAGE) {
            listener.onPacketSent(macAddress, packet);
        } else if (type == PackageType.MEASURE_DATA_PACKAGE) {
            listener.onPacketReceived(macAddress, packet);
        } else {
            listener.onPacketsReceived(macAddress, Collections.singletonList(packet));
        }
    }

    /**
     * Builds the packet that {@link #decodePackage} reads back; null without a payload.
     */
    @Override
    public byte[] encodePackage(String packetSerialNo, byte[] payload, String cmdVersion) {
        if (payload == null || payload.length == 0) {
            return null;
        }
        byte[] version = versionBytes(cmdVersion);
        byte[] signed = new byte[version.length + payload.length];
        System.arraycopy(version, 0, signed, 0, version.length);
        System.arraycopy(payload, 0, signed, version.length, payload.length);
        byte[] crc = ByteUtils.computeChecksum16(signed);
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH + signed.length + crc.length).order(ByteOrder.BIG_ENDIAN);
        // The serial number must give at least two bytes; only the first two are written.
        buffer.put(ByteUtils.hexStringToBytes(packetSerialNo), 0, 2);
        // Example: no version and a 3-byte payload give a length of 7 (3 + 4 crc), so an 11-byte
        // packet.
        buffer.putShort((short) (signed.length + crc.length));
        buffer.put(signed);
        buffer.put(crc);
        return buffer.array();
    }

    /**
     * The command of a packet from its hex text, e.g. "A0" gives 160; 255 for text that is not a
     * one-byte hex number.
     */
    public static int parsePackageCommand(String hexCmd) {
        if (hexCmd == null || hexCmd.length() == 0 || hexCmd.length() > 2) {
            return 255;
        }
        try {
            return Integer.parseInt(hexCmd, 16);
        } catch (NumberFormatException e) {
            return 255;
        }
    }

    /**
     * The ringing notice for the message-service text characteristic: content 1 (call), 1
     * (ringing), the number in UTF-8, with its 16-bit sum, in the frames of
     * {@link AncsPacketSplitter}. The end of a call is the same frame with content 1, 2.
     */
    public static List<byte[]> formatIncomingCallMessage(String phoneNumber) {
        // A null number gives only the two content bytes 1, 1.
        byte[] number = phoneNumber == null ? new byte[0] : phoneNumber.getBytes(StandardCharsets.UTF_8);
        byte[] content = new byte[2 + number.length];
        content[0] = 1;
        content[1] = 1;
        System.arraycopy(number, 0, content, 2, number.length);
        // Example: the number "1" gives content 01 01 31, sum 0x33, and the bytes 00 33, high byte
        // first; only the low 16 bits are kept.
        int checkSum = ByteUtils.sumUnsignedBytes(content);
        byte[] data = Arrays.copyOf(content, content.length + 2);
        data[content.length] = (byte) (checkSum >> 8);
        data[content.length + 1] = (byte) checkSum;
        // 20 bytes is the payload of the default 23-byte MTU.
        return new AncsPacketSplitter(data).splitTextPackets(20);
    }
}
