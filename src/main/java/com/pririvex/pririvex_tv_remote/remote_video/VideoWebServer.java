package com.pririvex.pririvex_tv_remote.remote_video;

import android.util.Log;

import com.pririvex.pririvex_tv_remote.util.MimeTypes;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * NanoHTTPD server for the TV, serving the one video file. Each request must carry the access key
 * (403 otherwise). The path is the file name StreamingService puts in the URL; the box adds its
 * reports to that same URL, as for the images gallery:
 *   GET /<name>?key=K                  the video; "Range: bytes=a-b" or "bytes=a-" gets 206
 *   GET /<name>?key=K&init-status=S    the box has opened the video: RemoteVideoActivity.onInitStatus(S)
 *   GET /<name>?key=K&status&current_time=F&duration=D&is_playing=1|0&is_complete=1|0
 *                                      playback report: F is the position as a fraction 0..1,
 *                                      D the duration in ms; goes to PlaybackWatcher.setDataRaw
 * Both reports get an empty 200.
 */
class VideoWebServer extends NanoHTTPD {

    private final RemoteVideoActivity activity;
    private final String videoPath;
    private final String accessKey;
    private final PlaybackWatcher playbackWatcher;

    VideoWebServer(String hostname, RemoteVideoActivity activity, int port, String videoPath, String accessKey) {
        super(hostname, port);
        this.activity = activity;
        this.videoPath = videoPath;
        this.accessKey = accessKey;
        playbackWatcher = new PlaybackWatcher(activity);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, List<String>> params = session.getParameters();
        String key = getSingleFromParams(params, "key");
        if (key == null || !key.equals(accessKey)) return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN");

        if (params.containsKey("status")) {
            playbackWatcher.setDataRaw(getSingleFromParams(params, "current_time"), getSingleFromParams(params, "duration"),
                    getSingleFromParams(params, "is_playing"), getSingleFromParams(params, "is_complete"));
            return newFixedLengthResponse("");
        }

        File file = new File(videoPath);
        if (!file.exists()) return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "NOT_FOUND");

        if (params.containsKey("init-status")) {
            // onInitStatus touches views, so it runs on the UI thread.
            String status = getSingleFromParams(params, "init-status");
            activity.runOnUiThread(() -> activity.onInitStatus(status));
            return newFixedLengthResponse("");
        }

        try {
            return serveFile(session.getHeaders().get("range"), file);
        } catch (IOException e) {
            Log.e("PRIRIVEX_REMOTE", "VideoWebServer - reading file failed", e);
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Forbidden: Reading file failed");
        }
    }

    private String getSingleFromParams(Map<String, List<String>> params, String param) {
        List<String> p = params.get(param);
        return (p == null || p.isEmpty()) ? null : p.get(0);
    }

    /**
     * "bytes=100-199" sends bytes 100..199 with 206, "bytes=100-" the rest of the file. Without a
     * range header (or with one that does not parse) the whole file goes with 200.
     */
    private Response serveFile(String range, File file) throws IOException {
        String mime = MimeTypes.getMimeType(FilenameUtils.getExtension(file.getName()));
        if (mime == null) {
            mime = getMimeTypeForFile(file.getName());
        }
        long fileLen = file.length();
        long start = 0;
        long end = fileLen - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring("bytes=".length()).split("-", 2);
            try {
                start = Long.parseLong(bounds[0].trim());
                if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                    end = Math.min(Long.parseLong(bounds[1].trim()), fileLen - 1);
                }
                partial = true;
            } catch (NumberFormatException ignored) {
                start = 0;
            }
        }

        Response res;
        if (partial && start >= fileLen) {
            res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
            res.addHeader("Content-Range", "bytes */" + fileLen);
        } else {
            FileInputStream fis = new FileInputStream(file);
            //noinspection ResultOfMethodCallIgnored
            fis.skip(start);
            // NanoHTTPD sends exactly the given length, so the stream stops at the range end.
            res = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                    mime, fis, Math.max(end - start + 1, 0));
            if (partial) {
                res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLen);
            }
        }
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }
}
