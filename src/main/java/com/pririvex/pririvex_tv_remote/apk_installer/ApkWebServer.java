/*
 * NanoHTTPD server that serves files from a fixed list to clients who present the access key.
 * serve rejects any request without the matching "key" parameter, and every request while the list
 * is empty. It then answers "status" probes and maps the path to a list index, so "/0" means the
 * first file. An "init-status" request is answered once that file is known to exist, and any other
 * request streams the file through serveFile. serveFile supports ETag-based 304 replies and single
 * byte ranges, and every reply built through createResponse advertises Accept-Ranges.
 */
package com.pririvex.pririvex_tv_remote.apk_installer;

import android.util.Log;

import com.pririvex.pririvex_tv_remote.util.MimeTypes;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

class ApkWebServer extends NanoHTTPD {

    private final List<String> apkList;
    private final String accessKey;
    private final ApkInstallerActivity activity;

    /**
     * Keeps the caller's list and key as given; the key is later compared with the "key" query
     * parameter.
     */
    ApkWebServer(String hostname, ApkInstallerActivity activity, int port, List<String> apkList, String accessKey) {
        super(hostname, port);
        this.apkList = apkList;
        this.accessKey = accessKey;
        this.activity = activity;

    }

    @Override
    public Response serve(IHTTPSession session) {

        Response res = null;
        Log.d("PRIRIVEX_REMOTE", "serve(); URI" + session.getUri());
        // The key is checked before anything else, so without it even status probes are refused
        // with 403.
        if (!checkAccess(session) || apkList.isEmpty()) {
            Log.d("PRIRIVEX_REMOTE", "FORBIDDEN");
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN");
        }

        Map<String, String> headers = session.getHeaders();
        Map<String, List<String>> parameters = session.getParameters();

        // A status probe gets an empty 200 before the path is looked at.
        if (parameters.containsKey("status")) {
            Log.d("PRIRIVEX_REMOTE", "status");
            return getResponse("");
        }

        // Removing every slash turns "/0" and "/0/" into "0", and also "/1/2" into "12".
        String file = session.getUri().replaceAll("/", "");

        int fileIndex;
        File item;

        try {
            fileIndex = Integer.parseInt(file);
        } catch (Exception e) {
            Log.e("PRIRIVEX_REMOTE", "ApkWebServer - invalid file number: " + file);
            // An unparsable path becomes 9999, which the bounds check below then handles like any
            // other index.
            fileIndex = 9999;
        }
        if (fileIndex < apkList.size() && fileIndex >= 0) {
            file = apkList.get(fileIndex);

            item = new File(file);
            if (!item.exists()) {
                Log.d("PRIRIVEX_REMOTE", "NOT_FOUND");
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "NOT_FOUND");
            }
        } else {
            Log.e("PRIRIVEX_REMOTE", "ApkWebServer - file not found");
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "NOT_FOUND");
        }

        // init-status confirms that the index is valid and the file exists without sending any
        // bytes.
        if (parameters.containsKey("init-status")) {
            Log.d("PRIRIVEX_REMOTE", "init-status");
            return getResponse("");
        }

        res = serveFile(headers, item);

        return res;
    }

    /**
     * A missing key parameter yields null and so refuses access.
     */
    private boolean checkAccess(IHTTPSession session) {
        String sessionKey = getAccessKeyFromParams(session.getParameters());
        return sessionKey != null && sessionKey.equals(accessKey);
    }

    /**
     * Returns the first value of the named parameter, or null when it is absent or has no values.
     */
    private String getSingleFromParams(Map<String, List<String>> parameters, String key) {
        List<String> values;
        if (parameters.containsKey(key) && parameters.get(key) != null) {
            values = parameters.get(key);
            return (values != null && values.size() != 0) ? values.get(0) : null;
        }
        return null;
    }

    private static boolean getBoolVal(String value) {
        // Only the exact string "1" counts as true; null or any other text is false.
        return value != null && value.equals("1");
    }


    /**
     * Same first-value lookup as getSingleFromParams, fixed to the "key" parameter.
     */
    private String getAccessKeyFromParams(Map<String, List<String>> parameters) {
        List<String> values;
        if(parameters.containsKey("key") && parameters.get("key") != null) {
            values = parameters.get("key");
            return (values != null && values.size() != 0) ? values.get(0) : null;
        }
        return null;
    }

    private Response serveFile(Map<String, String> header, File file) {
        // Looks up the MIME type in the app's own table by extension first, then falls back to
        // NanoHTTPD's lookup by file name.
        String extension = FilenameUtils.getExtension(file.getName());
        String mime = MimeTypes.getMimeType(extension);
        if (mime == null) {
            mime = getMimeTypeForFile(file.getName());
        }

        Response res = null;
        try {
            // Calculate etag
            String eTag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            // -1 marks an open end that is later clamped to the last byte.
            long endAt = -1;
            String range = header.get("range");
            if (range != null) {
                // "bytes=100-199" sets 100 and 199; "bytes=100-" sets 100, then fails to parse the
                // end, leaving -1; "bytes=-500" has its dash at 0, so nothing is parsed and the
                // range starts at 0.
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is
            // requested
            long fileLen = file.length();

            if (range != null && startFrom >= 0) {
                // A start at or past the end of the file gets 416 with no body.
                if (startFrom >= fileLen) {
                    res = createResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    res.addHeader("ETag", eTag);
                } else {
                    // With a 1000-byte file, "bytes=900-2000" clamps the end to 999, giving 100
                    // bytes and "bytes 900-999/1000".
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    // The stream reports the range length as available, so createResponse sizes
                    // the reply to the range; skip then moves to its first byte.
                    FileInputStream fis = new FileInputStreamWithDataLength(file, (int) dataLen);
                    fis.skip(startFrom);

                    res = createResponse(Response.Status.PARTIAL_CONTENT, mime, fis);
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", eTag);
                }
            } else {
                // Without a Range header, a matching If-None-Match returns 304 and no body.
                if (eTag.equals(header.get("if-none-match"))) {
                    res = createResponse(Response.Status.NOT_MODIFIED, mime, "");
                } else {
                    res = createResponse(Response.Status.OK, mime, new FileInputStream(file));
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", eTag);
                }
            }
        } catch (IOException ioe) {
            // Any read failure becomes a 403 text reply instead of an exception.
            res = createResponse(Response.Status.FORBIDDEN, "text/plain", "Forbidden: Reading file failed");
        }
        Log.d("PRIRIVEX_REMOTE", "serveFile(); end, res is null: " + (res == null));
        // Falls back to 404 if no branch built a response.
        return (res == null) ? createResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404: File not found") : res;
    }

    private Response createResponse(Response.Status status, String mime, InputStream message) throws IOException{
        // The body length comes from available(), which FileInputStreamWithDataLength overrides
        // for range replies.
        Response res = newFixedLengthResponse(status, mime, message, message.available());
        res.addHeader("Accept-Ranges", "bytes"); // Announce that the file server accepts partial content requests
        return res;
    }

    private Response createResponse(Response.Status status, String mime, String message) {
        Response res = newFixedLengthResponse(status, mime, message);
        res.addHeader("Accept-Ranges", "bytes"); // Announce that the file server accepts partial content requests
        return res;
    }

    private Response getResponse(String result) {
        return createResponse(Response.Status.OK, "text/plain", result);
    }

    /**
     * Reports a fixed range length from available() instead of the bytes left in the file.
     */
    private static final class FileInputStreamWithDataLength extends FileInputStream {
        final int dataLength;
        private FileInputStreamWithDataLength(File file, int dataLength) throws FileNotFoundException {
            super(file);
            this.dataLength = dataLength;
        }
        public int available() throws IOException {
            return dataLength;
        }
    }
}
