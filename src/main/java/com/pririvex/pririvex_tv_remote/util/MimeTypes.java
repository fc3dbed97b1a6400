/*
 * Maps a file extension, given without its dot, to a MIME type through a fixed table filled once
 * when the class loads.
 */
package com.pririvex.pririvex_tv_remote.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MimeTypes {
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        // All keys are lowercase, which is why lookups lowercase the input first.
        TYPES.put("mp4", "video/mp4");
        TYPES.put("m4v", "video/mp4");
        TYPES.put("mkv", "video/x-matroska");
        TYPES.put("webm", "video/webm");
        TYPES.put("avi", "video/x-msvideo");
        TYPES.put("mov", "video/quicktime");
        TYPES.put("3gp", "video/3gpp");
        TYPES.put("ts", "video/mp2t");
        TYPES.put("flv", "video/x-flv");
        TYPES.put("wmv", "video/x-ms-wmv");
        TYPES.put("mpg", "video/mpeg");
        TYPES.put("mpeg", "video/mpeg");
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
        TYPES.put("png", "image/png");
        TYPES.put("gif", "image/gif");
        TYPES.put("bmp", "image/bmp");
        TYPES.put("webp", "image/webp");
        TYPES.put("apk", "application/vnd.android.package-archive");
        TYPES.put("txt", "text/plain");
        TYPES.put("html", "text/html");
        TYPES.put("htm", "text/html");
    }

    /**
     * @return the MIME type for the extension (any case), or null when unknown.
     */
    public static String getMimeType(String extension) {
        // Locale.ROOT keeps the lowercasing independent of the device language; example: "MKV"
        // becomes "mkv" and yields video/x-matroska, while "srt" yields null.
        return extension == null ? null : TYPES.get(extension.toLowerCase(Locale.ROOT));
    }
}
