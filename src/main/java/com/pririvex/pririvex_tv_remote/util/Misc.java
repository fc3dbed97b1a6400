/*
 * Derives the version text and build number from the one VERSION constant, and hashes text with
 * MD5.
 */
package com.pririvex.pririvex_tv_remote.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Misc {
    private static final String VERSION = "1.3_build-2331";

    /**
     * "1.3_build-2331" gives "v1.3 (build 2331)".
     */
    public static String getVersionHuman() {
        return "v" + VERSION.split("_")[0] + " (build " + getBuildNum() + ")";
    }

    public static int getBuildNum() {
        // Takes the text after the hyphen: "1.3_build-2331" splits into "1.3_build" and "2331",
        // giving 2331.
        return Integer.parseInt(VERSION.split("-")[1]);
    }

    /**
     * Lowercase hex MD5 of the UTF-8 text.
     */
    public static String getMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive, and %032x restores the leading zeros the
            // BigInteger drops.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
