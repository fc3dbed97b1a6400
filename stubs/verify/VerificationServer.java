// A small local stand-in for the maker's client verification server (which can't be had), so runs
// can point NetUtils' "pririvex.verification.url" at it. Not the real service.
package verify;

import java.io.IOException;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class VerificationServer extends NanoHTTPD {

    public VerificationServer(String host, int port) {
        super(host, port);
    }

    /**
     * GET ?clientBuild=C&serverBuild=S answers the download URL of a client for that pair.
     */
    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> params = session.getParms();
        String url = "http://" + getHostname() + ":" + getListeningPort() + "/client/remote-client_build-"
                + params.get("clientBuild") + "-for-" + params.get("serverBuild") + ".apk";
        return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, url);
    }

    /**
     * Usage: VerificationServer [host] [port]; defaults 127.0.0.1 8089.
     */
    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        new VerificationServer(host, port).start(SOCKET_READ_TIMEOUT, false);
        System.out.println("Verification stand-in at http://" + host + ":" + port + "/");
    }
}
