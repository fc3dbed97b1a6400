/*
 * NanoHTTPD server that hands out the picked images by list index to a client that knows the
 * access key. Each request is first checked against the key and an empty list. A status request
 * reports the TV's playing state to PlaybackWatcher, which updates the activity's buttons.
 * Otherwise the path such as "/3" picks an image: init-status only checks that it exists, and all
 * other requests stream it through serveFile with ETag and single byte range support.
 */
package com.pririvex.pririvex_tv_remote.remote_images;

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

class ImagesWebServer extends NanoHTTPD {

    private final List<String> imagesList;
    private final String accessKey;
    private final ImagesGalleryActivity activity;
    private final PlaybackWatcher playbackWatcher;

    ImagesWebServer(String hostname, ImagesGalleryActivity activity, int port, List<String> imagesList, String accessKey) {
        super(hostname, port);
        this.imagesList = imagesList;
        this.accessKey = accessKey;
        this.activity = activity;
        playbackWatcher = new PlaybackWatcher(activity);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // The key check comes first, so a request without the right key learns nothing about the
        // list.
        if (!checkAccess(session)) return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN");
        if (imagesList.isEmpty()) return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN");

        Map<String, List<String>> params = session.getParameters();
        // For example "/?key=K&status&is_playing=1" sets playing to true. Any other value, or
        // none, counts as not playing.
        if (params.containsKey("status")) {
            String val = getSingleFromParams(params, "is_playing");
            playbackWatcher.setIsPlaying(getBoolVal(val));

            return getResponse("");
        }

        // All slashes are removed, so "/3" becomes "3", while "/a/1" becomes "a1" and fails to
        // parse.
        String path = session.getUri().replaceAll("/","");
        int num;
        try {
            num = Integer.parseInt(path);
        } catch (Exception e) {
            Log.e("PRIRIVEX_REMOTE", "ImagesWebServer - invalid image number: " + path);
            // 9999 is a sentinel that the range check below rejects for any list shorter than
            // that.
            num = 9999;
        }

        // With 5 images only indexes 0 to 4 are served; anything else gets 404.
        if (num >= imagesList.size() || num < 0) {
            Log.e("PRIRIVEX_REMOTE", "ImagesWebServer - image not found");
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "NOT_FOUND");
        }

        String imgPath = imagesList.get(num);

        File file = new File(imgPath);
        if (!file.exists()) return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "NOT_FOUND");

        // Lets the client confirm that an index and its file exist and get an empty 200 without
        // downloading.
        if (params.containsKey("init-status")) {
            return getResponse("");
        }

        return serveFile(session.getHeaders(), file);
    }

    /**
     * Access needs both a key parameter and a set key, and only the first key value is compared.
     */
    private boolean checkAccess(IHTTPSession session) {
        Map<String, List<String>> params = session.getParameters();
        String key = getAccessKeyFromParams(params);

        boolean access;
        if (key == null || accessKey == null) {
            access = false;
        } else {
            access = key.equals(accessKey);
        }
        return access;
    }

    /**
     * Returns the first value of a parameter, or null when it is absent or has no values.
     */
    private String getSingleFromParams(Map<String, List<String>> params, String param) {
        if (!params.containsKey(param) || params.get(param) == null) return null;
        List<String> p = params.get(param);
        if (p == null || p.size() == 0) return null;
        return p.get(0);
    }

    private static boolean getBoolVal(String val) {
        return (val != null && val.equals("1"));
    }


    private String getAccessKeyFromParams(Map<String, List<String>> params) {
        if (!params.containsKey("key") || params.get("key") == null) return null;
        List<String> p = params.get("key");
        if (p == null || p.size() == 0) return null;
        return p.get(0);
    }

    private Response serveFile(Map<String, String> header, File file) {
        Response res;
        // The project's MimeTypes table is consulted by extension first, with NanoHTTPD's own
        // lookup as a fallback.
        String mime = MimeTypes.getMimeType(FilenameUtils.getExtension(file.getName()));
        if (mime == null) {
            mime = getMimeTypeForFile(file.getName());
        }
        try {
            // Calculate etag
            String etag = Integer.toHexString((file.getAbsolutePath() +
                    file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            long endAt = -1;
            // NanoHTTPD stores header names in lower case, so "range" matches a client's "Range".
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    // A suffix form such as "bytes=-500" has the dash at index 0, so nothing is
                    // parsed and the whole file is sent as a 206.
                    int minus = range.indexOf('-');
                    try {
                        // "bytes=100-199" gives 100 and 199. For "bytes=100-" the start is kept,
                        // the end fails to parse, and endAt stays -1, which means "to the end", as
                        // does an end past the file's last byte.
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
                // For example, a 1000-byte file asked for "bytes=1000-" gets 416 with no body.
                if (startFrom >= fileLen) {
                    res = createResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    res.addHeader("ETag", etag);
                } else {
                    // For a 1000-byte file, "bytes=100-199" gives 100 bytes and Content-Range
                    // "bytes 100-199/1000", while "bytes=900-5000" is clamped to 900-999.
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    // An end before the start, as in "bytes=500-100", yields a zero-length body.
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    // The subclass reports the range length from available(), which createResponse
                    // uses as the response length; the cast assumes the range fits in an int.
                    FileInputStream fis = new FileInputStreamWithDataLength(file, (int) dataLen);
                    //noinspection ResultOfMethodCallIgnored
                    fis.skip(startFrom);

                    res = createResponse(Response.Status.PARTIAL_CONTENT, mime, fis);
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-"
                            + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {
                // Without a range, a matching If-None-Match gets 304 with an empty body instead of
                // the file.
                if (etag.equals(header.get("if-none-match"))) {
                    res = createResponse(Response.Status.NOT_MODIFIED, mime, "");
                } else {
                    FileInputStream inputStream = new FileInputStream(file);
                    res = createResponse(Response.Status.OK, mime, inputStream);
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            // A read failure, such as the file being deleted after the existence check, becomes a
            // 403 response.
            res = createResponse(Response.Status.FORBIDDEN, "text/plain", "Forbidden: Reading file failed");
        }

        return (res == null) ? createResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404: File not found") : res;
    }

    /**
     * The body length comes from available(): the remaining bytes for a plain file stream, or the
     * range length for FileInputStreamWithDataLength. Every response advertises byte-range
     * support.
     */
    private Response createResponse(Response.Status status, String mime, InputStream image) throws IOException {
        Response response = newFixedLengthResponse(status, mime, image, image.available());
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    private Response createResponse(Response.Status status, String mime, String str) {
        Response response = newFixedLengthResponse(status, mime, str);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    private Response getResponse(String str) {
        return createResponse(Response.Status.OK, "text/plain", str);
    }

    /**
     * Overrides available() so that a stream already positioned at the range start reports only
     * the bytes to be sent, not what remains of the file.
     */
    private final static class FileInputStreamWithDataLength extends FileInputStream {

        final int dataLength;

        private FileInputStreamWithDataLength(File file, int dataLength) throws FileNotFoundException {
            super(file);
            this.dataLength = dataLength;
        }

        @Override
        public int available() throws IOException {
            return dataLength;
        }
    }

}
