/*
 * Runs one side of a Diffie-Hellman key agreement over caller-supplied group parameters. The
 * constructor generates a key pair for prime p and base g, and getPublicKey exposes the public
 * half for the peer. computeSecret combines the peer's public value with the held private key to
 * produce the shared secret. prime and base are kept so the peer's bare integer can be rebuilt as
 * a key in the same group, and getSecret returns null until computeSecret has succeeded.
 */
package com.calrovia.plugin.ble.device.proto.blufi.security;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public class DhKeyExchange {
    public DhKeyExchange(BigInteger p, BigInteger q, int lSize) {
        prime = p;
        base = q;
        // lSize is the private-value length in bits passed to DHParameterSpec; index 0 holds the
        // private key and index 1 the public key, the order in which generateKeyPair fills the
        // array.
        Key[] keyPair = generateKeyPair(p, q, lSize);
        assert keyPair != null;
        privateKey = (DHPrivateKey) keyPair[0];
        publicKey = (DHPublicKey) keyPair[1];
    }

    public BigInteger getPrime() {
        return prime;
    }

    public BigInteger getBase() {
        return base;
    }

    public DHPublicKey getPublicKey() {
        return publicKey;
    }

    public byte[] getSecret() {
        return secret;
    }

    public void computeSecret(BigInteger k) {
        try {
            // The peer's public value k is wrapped with this side's prime and base, so both sides
            // must use the same group; if any step here throws, the trace is printed and secret
            // keeps its previous value.
            KeySpec keySpec = new DHPublicKeySpec(k, prime, base);
            KeyFactory keyFactory = KeyFactory.getInstance("DH");
            PublicKey peerPublicKey = keyFactory.generatePublic(keySpec);
            KeyAgreement keyAgreement = KeyAgreement.getInstance("DH");
            keyAgreement.init(privateKey);
            // true marks this as the last phase, since a two-party exchange has only the one peer
            // key to apply.
            keyAgreement.doPhase(peerPublicKey, true);
            secret = keyAgreement.generateSecret();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    private static Key[] generateKeyPair(BigInteger p, BigInteger g, int lSize) {
        final String ALGORITHM = "DH";
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM);
            AlgorithmParameterSpec paramSpec = new DHParameterSpec(p, g, lSize);
            keyPairGenerator.initialize(paramSpec);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            Key[] key = new Key[2];
            key[0] = keyPair.getPrivate();
            key[1] = keyPair.getPublic();
            return key;
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | ClassCastException e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception: the trace is printed and null is returned instead
        // of a key pair.
        return null;
    }

    private BigInteger prime;
    private BigInteger base;
    private DHPrivateKey privateKey;
    private DHPublicKey publicKey;
    private byte[] secret;
}
