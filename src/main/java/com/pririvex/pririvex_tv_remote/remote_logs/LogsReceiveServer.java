/*
 * NanoHTTPD server that checks every request against the access key given at construction before
 * doing anything else. A request whose first "key" query value is missing or different gets a 403
 * "FORBIDDEN" reply. An allowed request whose first "which" value is "bugreport" gets 200 "OK",
 * and every other allowed request gets 403 "NOT FOUND". The server answers with plain text only
 * and reads or stores no logs itself.
 */
package com.pririvex.pririvex_tv_remote.remote_logs;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.Map;

public class LogsReceiveServer extends NanoHTTPD {

    /**
     * Compared with equals in checkAccess; if it is null, every request is refused, because a
     * non-null key never equals null.
     */
    private String mAccessKey = null;

    public LogsReceiveServer(String hostname, int port, String accessKey) {
        super(hostname, port);
        mAccessKey = accessKey;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Log.d("PRIRIVEX_REMOTE", "serve(); URI" + session.getUri());
        //Check access
        if (!checkAccess(session)) {
            Log.d("PRIRIVEX_REMOTE", "FORBIDDEN");
            return newFixedLengthResponse(Response.Status.FORBIDDEN,
                    MIME_PLAINTEXT, "FORBIDDEN");
        }
        //Parameters
        final Map<String, List<String>> parameters = session.getParameters();
        final List<String> which = parameters.get("which");
        // Only the first value of "which" counts, so "?which=bugreport&which=x" is still answered
        // with OK.
        if (which != null && which.get(0) != null) {
            if (which.get(0).equals("bugreport")) {
                return newFixedLengthResponse(Response.Status.OK,
                        MIME_PLAINTEXT, "OK");
            }
        }

        Log.d("PRIRIVEX_REMOTE", "NOT FOUND");
        // An unknown or missing "which" also gets the FORBIDDEN status, not 404; only the body
        // text tells it apart from an access failure.
        return newFixedLengthResponse(Response.Status.FORBIDDEN,
                MIME_PLAINTEXT, "NOT FOUND");
    }

    private String getAccessKeyFromParams(Map<String, List<String>> parameters) {

        // Returns the first "key" value, or null when the parameter is absent or has no values.
        if (parameters.containsKey("key") && parameters.get("key") != null) {
            List<String> listOfKeys = parameters.get("key");

            if (listOfKeys != null && listOfKeys.size() != 0) {
                return listOfKeys.get(0);
            }
        }
        return null;
    }

    private boolean checkAccess(IHTTPSession session) {

        // A null key from the parameters means access is denied.
        final String accessKey = getAccessKeyFromParams(session.getParameters());
        if (accessKey != null) {
            return accessKey.equals(mAccessKey);
        }
        return false;
    }


}
