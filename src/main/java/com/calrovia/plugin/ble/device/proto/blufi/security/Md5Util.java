/*
 * Computes the 16-byte MD5 digest of a byte array with the platform MessageDigest, returning null
 * instead of throwing when the algorithm is unavailable or the input is null.
 */
package com.calrovia.plugin.ble.device.proto.blufi.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public static byte[] md5(byte[] data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("md5");
            messageDigest.update(data);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }
}
