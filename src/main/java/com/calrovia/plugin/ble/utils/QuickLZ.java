package com.calrovia.plugin.ble.utils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A small LZ77 (LZSS-style) block compressor.
 * <p>
 * Block layout: a 9-byte header, then the body.
 * Header: flags (bit 0 set = compressed body, clear = stored body), the block size including the
 * header (4 bytes, little-endian), the uncompressed size (4 bytes, little-endian).
 * Compressed body: groups of one control byte and up to 8 items, control bit i (lowest first)
 * telling item i: 0 = one literal byte, 1 = a match of two bytes, high 12 bits the distance - 1
 * (1..4096 back) and low 4 bits the length - 3 (3..18 bytes).
 * A block that would not get smaller is stored.
 */
public class QuickLZ {

    private static final int HEADER_SIZE = 9;
    private static final int WINDOW = 4096;
    private static final int MIN_MATCH = 3;
    private static final int MAX_MATCH = 18;
    private static final int HASH_SIZE = 1 << 12;

    /**
     * Compresses the data into one block. The level (1..3) sets how many earlier positions are
     * tried for each match.
     */
    public static byte[] compress(byte[] source, int level) {
        if (source == null) {
            return null;
        }
        // Level 1 or below tries 1 candidate, level 2 tries 8, and any other level tries 32.
        int maxTries = level <= 1 ? 1 : (level == 2 ? 8 : 32);
        int length = source.length;
        int[] head = new int[HASH_SIZE];
        // prev[pos] links to the previous position with the same hash, so each chain is walked
        // newest first.
        int[] prev = new int[Math.max(length, 1)];
        Arrays.fill(head, -1);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // One control byte plus 8 items of at most 2 bytes each: 17 bytes.
        byte[] group = new byte[1 + 8 * 2];
        int groupSize = 1;
        int items = 0;
        int control = 0;
        int pos = 0;
        while (pos < length) {
            int bestLength = 0;
            int bestDistance = 0;
            // A hash needs three bytes, so the last two positions are always literals.
            if (pos + MIN_MATCH <= length) {
                int candidate = head[hash(source, pos)];
                int tries = maxTries;
                // Stop at the chain end, beyond 4096 back (the limit of the 12-bit field), or
                // after maxTries.
                while (candidate >= 0 && pos - candidate <= WINDOW && tries-- > 0) {
                    // 18 is the most a 4-bit length field holds. A match may run into the current
                    // position; decompress copies byte by byte, so that works.
                    int max = Math.min(MAX_MATCH, length - pos);
                    int n = 0;
                    while (n < max && source[candidate + n] == source[pos + n]) {
                        n++;
                    }
                    // Only a strictly longer match replaces the best, so among equal lengths the
                    // nearest one is kept.
                    if (n > bestLength) {
                        bestLength = n;
                        bestDistance = pos - candidate;
                        if (n == max) {
                            break;
                        }
                    }
                    candidate = prev[candidate];
                }
            }
            int step;
            if (bestLength >= MIN_MATCH) {
                // For example, distance 5 and length 7 give (4 << 4) | 4 = 0x0044, written as 0x00
                // then 0x44.
                int code = ((bestDistance - 1) << 4) | (bestLength - MIN_MATCH);
                control |= 1 << items;
                group[groupSize++] = (byte) (code >> 8);
                group[groupSize++] = (byte) code;
                step = bestLength;
            } else {
                group[groupSize++] = source[pos];
                step = 1;
            }
            // Every consumed position, including those inside a match, joins the chains so that
            // later matches can point into it.
            for (int i = 0; i < step; i++, pos++) {
                if (pos + MIN_MATCH <= length) {
                    int h = hash(source, pos);
                    prev[pos] = head[h];
                    head[h] = pos;
                }
            }
            if (++items == 8) {
                group[0] = (byte) control;
                body.write(group, 0, groupSize);
                groupSize = 1;
                items = 0;
                control = 0;
            }
        }
        // In a last, partial group the unused control bits stay 0; decompress stops at rawSize.
        if (items > 0) {
            group[0] = (byte) control;
            body.write(group, 0, groupSize);
        }

        byte[] packed = body.toByteArray();
        // A tie is stored. Empty input is stored too, as a bare 9-byte header.
        boolean stored = packed.length >= length;
        byte[] payload = stored ? source : packed;
        byte[] block = new byte[HEADER_SIZE + payload.length];
        block[0] = (byte) (stored ? 0 : 1);
        // The block size counts the header.
        writeInt(block, 1, block.length);
        writeInt(block, 5, length);
        System.arraycopy(payload, 0, block, HEADER_SIZE, payload.length);
        return block;
    }

    /**
     * Compresses the data in segments of segmentSize bytes, each segment one block; the blocks
     * are joined in order.
     */
    public static byte[] compressSegment(byte[] source, int level, int segmentSize) {
        if (source == null || segmentSize <= 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The last segment may be shorter. An empty source gives an empty result, with no blocks.
        for (int offset = 0; offset < source.length; offset += segmentSize) {
            int end = Math.min(source.length, offset + segmentSize);
            byte[] block = compress(Arrays.copyOfRange(source, offset, end), level);
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    /**
     * Gives back the data of one block or of several joined blocks (compressSegment).
     */
    public static byte[] decompress(byte[] data) {
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        // Trailing bytes too short for a header are ignored.
        while (offset + HEADER_SIZE <= data.length) {
            int blockSize = readInt(data, offset + 1);
            int rawSize = readInt(data, offset + 5);
            // This check keeps the block inside the data before its body is read.
            if (blockSize < HEADER_SIZE || offset + blockSize > data.length) {
                throw new IllegalArgumentException("bad block size " + blockSize + " at " + offset);
            }
            byte[] raw = new byte[rawSize];
            int in = offset + HEADER_SIZE;
            int end = offset + blockSize;
            if ((data[offset] & 0x01) == 0) {
                System.arraycopy(data, in, raw, 0, rawSize);
            } else {
                int pos = 0;
                // in < end keeps reading inside this block.
                while (pos < rawSize && in < end) {
                    int control = data[in++] & 0xFF;
                    for (int i = 0; i < 8 && pos < rawSize && in < end; i++) {
                        if ((control & (1 << i)) == 0) {
                            raw[pos++] = data[in++];
                        } else {
                            // The high byte comes first, as compress writes it.
                            int code = ((data[in] & 0xFF) << 8) | (data[in + 1] & 0xFF);
                            in += 2;
                            int distance = (code >> 4) + 1;
                            int n = (code & 0x0F) + MIN_MATCH;
                            // Copying byte by byte lets a distance shorter than the length repeat
                            // recent bytes, e.g. distance 1 and length 5 repeat one byte five
                            // times.
                            for (int k = 0; k < n; k++, pos++) {
                                raw[pos] = raw[pos - distance];
                            }
                        }
                    }
                }
            }
            out.write(raw, 0, rawSize);
            // The next block starts right after this block's stated size.
            offset = end;
        }
        return out.toByteArray();
    }

    private static int hash(byte[] b, int pos) {
        int v = ((b[pos] & 0xFF) << 16) | ((b[pos + 1] & 0xFF) << 8) | (b[pos + 2] & 0xFF);
        // A multiplicative hash of the next three bytes. Bits 20..31 of the 32-bit product give
        // one of HASH_SIZE (4096) buckets.
        return (int) (((v * 2654435761L) & 0xFFFFFFFFL) >>> 20) & (HASH_SIZE - 1);
    }

    /**
     * Little-endian, as the header layout requires and readInt expects.
     */
    private static void writeInt(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }

    private static int readInt(byte[] b, int offset) {
        return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8) | ((b[offset + 2] & 0xFF) << 16)
                | ((b[offset + 3] & 0xFF) << 24);
    }
}
