/*
 * Encrypts text with one AES key derived from the auth key and decrypts hex of the same layout.
 * Each encryption draws a fresh random IV and prepends it, and decryption reads it back from that
 * position. Example: encrypting "OK" gives 12 IV bytes, 2 ciphertext bytes and a 16-byte tag, 30
 * bytes or 60 hex characters.
 */
package com.pririvex.pririvex_tv_remote.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric tool keyed by the auth key: AES/GCM, key = first 16 bytes of SHA-256(authKey).
 * Hex form is IV (12 bytes) followed by ciphertext and tag.
 */
public class CryptoTool {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final SecureRandom random = new SecureRandom();

    private final SecretKeySpec key;

    public CryptoTool(String authKey) {
        try {
            // Any auth key maps to a 32-byte digest; the first 16 bytes form an AES-128 key, so
            // both ends must derive it the same way.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(authKey.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String cryptHexString(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // GCM must never reuse an IV under one key, hence a random one for each message.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Util.encodeHexString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the plain text, or null when the hex does not decode under this key.
     */
    public String decryptHexString(String hex) {
        try {
            byte[] data = Util.decodeHexString(hex);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            // A failed tag check, non-hex text or input shorter than the IV throws and ends in
            // null.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
