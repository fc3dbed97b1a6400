/*
 * Static RSA helpers around the server's public key; both log a crypto failure and return null
 * instead of throwing.
 */
package com.pririvex.pririvex_tv_remote.encrypt;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.Cipher;

public class RSAEncryptDecrypt {
    /**
     * PKCS#1 v1.5 padding caps one block's plain text at the key size in bytes minus 11, e.g. 245
     * bytes for a 2048-bit key; longer text fails and yields null.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Encrypts the UTF-8 text with the server's public key, as hex; null on failure.
     */
    public static String encryptRSA_HEX_Str(String text, PublicKey publicKey) {
        try {
            // A Cipher is built per call, so the static methods share no cipher state between
            // threads.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Util.encodeHexString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            Log.e("PRIRIVEX_REMOTE", "RSAEncryptDecrypt.encryptRSA_HEX_Str failed", e);
            return null;
        }
    }

    /**
     * Decrypts what the server encrypted with its private key; null on failure.
     */
    public static byte[] decryptRSA_Public(byte[] data, PublicKey publicKey) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            Log.e("PRIRIVEX_REMOTE", "RSAEncryptDecrypt.decryptRSA_Public failed", e);
            return null;
        }
    }
}
