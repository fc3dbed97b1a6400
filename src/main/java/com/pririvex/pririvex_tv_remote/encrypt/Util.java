/*
 * Hex conversion and RSA public key decoding shared by the encrypt classes.
 */
package com.pririvex.pririvex_tv_remote.encrypt;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Util {

    public static byte[] decodeHexString(String hex) {
        // Two characters per byte; with odd length the last character is ignored, e.g. "0a1" gives
        // the single byte 0x0a, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Lowercase hex, two digits a byte.
     */
    public static String encodeHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, printed "ff" instead of
            // a sign-extended value.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * RSA public key from its X.509 encoding.
     */
    public static PublicKey getPublicKey(byte[] x509) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
    }
}
