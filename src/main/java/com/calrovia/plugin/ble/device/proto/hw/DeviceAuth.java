/*
 * Builds a per-device root key and authentication tokens. init loads the active parameters from
 * HWAuthKey, draws a random 16-byte randB, then derives C3 from the MAC and finally the root key,
 * because makeRootKey reads C3. getTokenA and getTokenB hash a 16-byte peer random together with
 * randB, keyed by CAK plus the app or scale factor. C3 is static, so every instance sees the value
 * written by the latest init.
 */
package com.calrovia.plugin.ble.device.proto.hw;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DeviceAuth {

    private final static String TAG = "LS-BLE";

    public long mAuthDelay = 0;

    /**
     * Becomes true only through setAuth or a getTokenA call with empty input; each getTokenA or
     * getTokenB call first resets it to false.
     */
    private boolean mAuthFlag = false;

    public byte[] rootKey = new byte[16];


    // mac 的HEX
    public static byte[] C3 = new byte[16];

    private byte[] C1;
    private byte[] C2;
    private byte[] Cak;
    private byte[] Appfactor;
    private byte[] Scalefactor;

    String mBleMac = "";
    private HWAuthKey authKey;

    public byte[] iv;
    byte[] encryptRootkey = new byte[16];
    byte[] encryptWorkerkey = new byte[16];
    private byte[] workerKey;

    public byte[] getWorkerKey() {
        return workerKey;
    }

    public void setWorkerKey(byte[] workerKey) {
        this.workerKey = workerKey;
    }

    public void init(String mac) {
        mBleMac = mac;
        authKey = HWAuthKey.getInstance();

        C1 = authKey.getC1();
        C2 = authKey.getC2();
        Cak = authKey.getCak();
        Appfactor = authKey.getAppfactor();
        Scalefactor = authKey.getScalefactor();
        createRandB();
        generateC3(mac);
        makeRootKey();
    }

    public void generateC3(String mac) {
        // Removing the colons from a twelve-digit MAC and appending four zeros gives 16
        // characters, which are the 16 bytes makeRootKey reads from C3. The bytes use the platform
        // default charset.
        mac = mac.replaceAll(":", "");
        mac = mac + "0000";
        C3 = mac.getBytes();
    }

    byte[] randB = new byte[16];


    /**
     * @param randA
     * @param factor
     * @return token
     */
    private byte[] getToken(byte[] randA, byte[] factor) {
        // Returns 32 zero bytes when randA is not exactly 16 bytes long.
        byte[] token = new byte[32];
        Arrays.fill(token, (byte) 0);
        if (randA.length == 16) {
            byte[] tempKey = new byte[Cak.length + factor.length];
            System.arraycopy(Cak, 0, tempKey, 0, Cak.length);
            System.arraycopy(factor, 0, tempKey, Cak.length, factor.length);

            byte[] res = new byte[randA.length + randB.length];
            System.arraycopy(randA, 0, res, 0, randA.length);
            System.arraycopy(randB, 0, res, randA.length, randB.length);

            // Makes two HMAC-SHA256 passes over the same 32-byte randA||randB message. The first
            // pass is keyed by CAK||factor, and its 32-byte output keys the second pass, whose
            // result is the token.
            byte[] tempByte = DeviceAuth.hMacSha256(res, tempKey);
            token = DeviceAuth.hMacSha256(res, tempByte);
        }
        return token;
    }

    public byte[] tokenA = new byte[32];

    public byte[] tokenB = new byte[32];

    public byte[] getTokenA(byte[] client) {
        Arrays.fill(tokenA, (byte) 0);
        mAuthFlag = false;

        // An empty input marks the link authenticated and returns zeros. Any length other than 0
        // or 16 also returns zeros, but leaves the flag false.
        if (client.length == 0) {
            mAuthFlag = true;
        } else if (client.length == 16) {
            tokenA = getToken(client, Appfactor);
        }
        return tokenA;
    }

    public byte[] getTokenB(byte[] client) {
        Arrays.fill(tokenB, (byte) 0);
        mAuthFlag = false;

        // Unlike getTokenA, an empty input here leaves the flag false.
        if (client.length == 16) {
            tokenB = getToken(client, Scalefactor);
        }
        return tokenB;
    }

    public boolean getAuth() {
        return mAuthFlag;
    }

    public void setAuth(boolean flag) {
        mAuthFlag = flag;
    }

    /**
     * Fills randB with 16 random bytes.
     */
    private void createRandB() {
        Random r = new SecureRandom();
        // Each pass keeps only the low 32 bits of a random long, written high byte first, so four
        // passes fill the 16 bytes.
        for (int index = 0; index < 4; index++) {
            long a = r.nextLong();

            randB[index * 4] = (byte) ((a >> 24) & 0xFF);
            randB[index * 4 + 1] = (byte) ((a >> 16) & 0xFF);
            randB[index * 4 + 2] = (byte) ((a >> 8) & 0xFF);
            randB[index * 4 + 3] = (byte) ((a >> 0) & 0xFF);
        }
    }

    public byte[] getRandB() {
        return randB;
    }


    /**
     * sha256
     *
     * @param bytes 待加密的数据
     * @return
     */
    public static byte[] sha256(byte[] bytes) {
        // Null or empty input yields null, and so does a missing SHA-256 provider.
        if (bytes == null || bytes.length <= 0) return null;
        try {
            MessageDigest messageDigest;
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bytes);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }


    public void makeRootKey() {

        byte[] buffer = new byte[C1.length];

        for (int index = 0; index < 16; index++) {
            // Mixes C1 shifted up one nibble with C2; both C1 and C2 must hold at least 16 bytes.
            buffer[index] = (byte) ((C1[index] << 4) ^ C2[index]);
        }

        byte[] pos2Cak0 = sha256(buffer);

        for (int index = 0; index < 16; index++) {
            // The & 0xFF stops sign extension, so the shift keeps only the top two bits of the
            // digest byte, a value from 0 to 3. For example, a digest byte of 0xC5 contributes 3.
            buffer[index] = (byte) (C3[index] ^ ((pos2Cak0[index] & 0xFF) >> 6));
        }

        byte[] pos3Cak1 = sha256(buffer);
        byte[] finalCak0 = new byte[16];

        for (int index = 0; index < 16; index++) {
            finalCak0[index] = pos3Cak1[index];
        }
        rootKey = finalCak0;
    }


    public static String bytesToHexString(byte[] bArray) {
        StringBuilder sb = new StringBuilder("");
        if (bArray == null || bArray.length <= 0) {
            return null;
        }
        for (byte aBArray : bArray) {
            // Masking gives a value from 0 to 255, and single-digit results get a leading zero, so
            // 0x0A becomes "0a".
            String sTemp = Integer.toHexString(0xFF & aBArray);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp);
        }
        return sb.toString();
    }

    /**
     * 对 sha256进行安全加密算法(HMAC)
     *
     * @param src data
     * @param key key
     * @return
     */
    public static byte[] hMacSha256(byte[] src, byte[] key) {
        // On any failure, such as a key that SecretKeySpec rejects, the empty array is returned
        // instead of a 32-byte MAC.
        byte[] dst = new byte[0];
        try {
            SecretKeySpec loginKey = new SecretKeySpec(key, "HMACSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(loginKey);
            dst = mac.doFinal(src);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dst;
    }


    /**
     * sha-256加密
     *
     * @param rawText 明文字符串
     * @return 密文
     */
    public static String getSHA256(String rawText) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Hashes the UTF-8 bytes and returns 64 lowercase hex characters, or an empty string
            // on failure.
            md.update(rawText.getBytes("UTF-8"));
            return byte2Hex(md.digest());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    // 返回十六进制字符串
    private static String byte2Hex(byte[] b) {
        // Same encoding as bytesToHexString, except that an empty array gives an empty string
        // rather than null.
        StringBuffer sb = new StringBuffer();
        int temp;
        String tempStr;
        for (int n = 0; n < b.length; n++) {
            temp = (b[n] & 0xff);
            tempStr = Integer.toHexString(temp);
            if (tempStr.length() == 1) {
                sb.append("0");
            }
            sb.append(tempStr);
        }
        return sb.toString();
    }
}
