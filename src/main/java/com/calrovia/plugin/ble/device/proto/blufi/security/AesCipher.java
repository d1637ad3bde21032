package com.calrovia.plugin.ble.device.proto.blufi.security;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one encrypting and one decrypting Cipher built once from the same key, transform and IV;
 * either is null if its setup failed.
 */
public class AesCipher {
    public AesCipher(byte[] key, String transform, byte[] iv) {
        this.key = key;
        this.iv = iv;
        this.transform = transform;
        encryptor = createEncryptor();
        decryptor = createDecryptor();
    }

    private Cipher createEncryptor() {
        try {
            Cipher encryptor = Cipher.getInstance(transform);
            SecretKeySpec key = new SecretKeySpec(this.key, "AES");
            // A null IV suits transforms without one, such as ECB; a non-null IV is required for
            // modes like CBC or CFB.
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
     * Each call is a full doFinal, so the cipher resets and every call starts again from the IV
     * rather than continuing a stream.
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
