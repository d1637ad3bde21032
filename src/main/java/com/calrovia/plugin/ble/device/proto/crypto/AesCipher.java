/*
 * Wraps javax.crypto AES for one-shot byte-array encryption and decryption with a caller-chosen
 * transform string and an optional IV. The static helpers each build a throwaway AesCipher, so
 * both ciphers are initialized even when only one is used. The CTR helpers fix the transform to
 * AES/CTR/NoPadding and either take the IV as a parameter or split it off the payload. Padding and
 * block-size errors in doFinal are printed and yield null rather than being thrown.
 */
package com.calrovia.plugin.ble.device.proto.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one encrypting and one decrypting Cipher built once from the same key, transform and IV;
 * either is null if its setup failed. The static forms build a one-off instance per call.
 */
public class AesCipher {
    /**
     * Key of encryptWithDefaultKey. Blanked like the parameters in hw.HWAuthKey: the device's
     * value is not part of this tree.
     */
    private static final byte[] DEFAULT_KEY = new byte[16];

    /**
     * AES has a 16-byte block, so a CTR IV is 16 bytes; decryptWithEmbeddedIv splits the payload
     * at this offset.
     */
    private static final int IV_LENGTH = 16;

    public static byte[] encryptWithKey(byte[] data, String transform, byte[] key) {
        // The IV is null here, so both ciphers are initialized with the key alone.
        return new AesCipher(key, transform, null).encrypt(data);
    }

    public static byte[] decryptWithKey(byte[] data, String transform, byte[] key) {
        return new AesCipher(key, transform, null).decrypt(data);
    }

    public static byte[] encryptWithDefaultKey(byte[] data, String transform) {
        return encryptWithKey(data, transform, DEFAULT_KEY);
    }

    /**
     * The payload is a 16-byte IV followed by the AES/CTR cipher text.
     */
    public static byte[] decryptWithEmbeddedIv(byte[] payload, byte[] key) {
        // A 20-byte payload yields a 16-byte IV and 4 bytes of cipher text; with fewer than 16
        // bytes, copyOfRange throws IllegalArgumentException because its start would pass its end.
        byte[] iv = Arrays.copyOf(payload, IV_LENGTH);
        byte[] cipherText = Arrays.copyOfRange(payload, IV_LENGTH, payload.length);
        // CTR needs no padding, so the plain text comes back the same length as the cipher text.
        return new AesCipher(key, "AES/CTR/NoPadding", iv).decrypt(cipherText);
    }

    public static byte[] encryptAesCtr(byte[] data, byte[] key, byte[] iv) {
        return new AesCipher(key, "AES/CTR/NoPadding", iv).encrypt(data);
    }

    public AesCipher(byte[] key, String transform, byte[] iv) {
        this.key = key;
        this.iv = iv;
        this.transform = transform;
        // Both ciphers are built eagerly from the same key and IV; a 16, 24 or 32-byte key selects
        // AES-128, 192 or 256, and any other length fails init with InvalidKeyException, leaving
        // that cipher null.
        encryptor = createEncryptor();
        decryptor = createDecryptor();
    }

    private Cipher createEncryptor() {
        try {
            Cipher encryptor = Cipher.getInstance(transform);
            // The local SecretKeySpec shadows the key field, so this.key is needed to reach the
            // raw bytes.
            SecretKeySpec key = new SecretKeySpec(this.key, "AES");
            if (iv == null) {
                encryptor.init(Cipher.ENCRYPT_MODE, key);
            } else {
                encryptor.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            }
            return encryptor;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Cipher createDecryptor() {
        try {
            Cipher decryptor = Cipher.getInstance(transform);
            SecretKeySpec key = new SecretKeySpec(this.key, "AES");
            if (iv == null) {
                decryptor.init(Cipher.DECRYPT_MODE, key);
            } else {
                decryptor.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            }
            return decryptor;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * doFinal processes all of data in one call and then resets the cipher to its initialized
     * state, so repeated calls on one instance each start again from the same IV.
     */
    public byte[] encrypt(byte[] data) {
        try {
            return encryptor.doFinal(data);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] decrypt(byte[] data) {
        try {
            return decryptor.doFinal(data);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }

    private final byte[] key;
    private final byte[] iv;
    private final String transform;
    private Cipher encryptor;
    private Cipher decryptor;
}
