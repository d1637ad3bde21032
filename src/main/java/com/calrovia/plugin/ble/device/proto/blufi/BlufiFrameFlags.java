/*
 * Reads and builds the BluFi frame-control bits: bit 0 encrypted, bit 1 checksum, bit 2 direction,
 * bit 3 require ack, bit 4 fragment.
 */
package com.calrovia.plugin.ble.device.proto.blufi;

public class BlufiFrameFlags {

    private final int flags;

    BlufiFrameFlags(int flags) {
        this.flags = flags;
    }

    private boolean hasFlag(int position) {
        // Shifts the chosen bit down to position 0 and tests it; for flags 0x12, bit 4 gives 1 and
        // bit 0 gives 0.
        return ((flags >> position) & 0x01) == 0x01;
    }

    boolean isEncrypted() {
        return hasFlag(0);
    }

    boolean hasChecksum() {
        return hasFlag(1);
    }

    boolean isFragmented() {
        return hasFlag(4);
    }

    /**
     * Only direction 1 sets bit 2. For example, encrypted, checksum and direction 1 with no ack
     * and no fragment give 0x07.
     */
    public static int buildFlags(boolean encrypted, boolean checksum, int direction, boolean requireAck, boolean fragment) {
        int frameFlags = 0;

        if (encrypted) { // Encrypted
            frameFlags |= 0x01;
        }

        if (checksum) { // Checksum
            frameFlags |= 0x01 << 1;
        }

        if (direction == 1) { // Direction
            frameFlags |= 0x01 << 2;
        }

        if (requireAck) { // Require Ack
            frameFlags |= 0x01 << 3;
        }

        if (fragment) { // Frag
            frameFlags |= 0x01 << 4;
        }

        return frameFlags;
    }

}
