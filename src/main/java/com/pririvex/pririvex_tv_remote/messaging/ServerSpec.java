/*
 * Describes one server the remote can connect to: its display name, address, TCP port and serial,
 * plus a build number taken from the serial. toFullDataString writes a spec as ' :: '-separated
 * text, and createFromString reads that text back. equals compares that full text, so two specs
 * match only when all four fields match. The build decides, through isClientCompatibleForSrv and
 * getCompatibleClientVersionUrl, whether this client fits the server and which download link to
 * offer.
 */
package com.pririvex.pririvex_tv_remote.messaging;

import android.util.Log;

public class ServerSpec {
    public static final int MINIMAL_SRV_BUILD = 620;
    public static final int FIRST_SRV_BUILD = 550;

    public final String name;
    public final String address;
    public final int tcpPort;
    public final String serverSerial;
    public final int build;

    public boolean forceNewAuth = false;

    public ServerSpec(String name, String ip, int tcpPort, String srvSerial) {
        this.name = name;
        this.address = ip;
        this.tcpPort = tcpPort;
        int _build;
        // the build number follows the "B" in the server serial
        String[] _serial_data = srvSerial.split("B");
        this.serverSerial = srvSerial;
        // For example, "XB650" splits into "X" and "650", giving build 650. A serial with no "B",
        // or with a second piece that is not a number, gives build 0.
        if (_serial_data.length > 1) {
            try {
                _build = Integer.parseInt(_serial_data[1]);
            } catch (Exception ignore) {
                _build = 0;
            }
        } else {
            _build = 0;
        }
        this.build = _build;
    }

    public ServerSpec(String name, String ip, int tcpPort) {
        this(name, ip, tcpPort, "");
    }

    public static ServerSpec createFromString(String raw_data) {
        Log.d("PRIRIVEX_REMOTE", "ServerSpec.createFromString: " + raw_data);
        // The text needs at least three parts, with a numeric port in the third, or it throws. A
        // fourth part becomes the serial. A toString result with a port of zero or less has only
        // two parts.
        String[] _splits = raw_data.split(" :: ");
        if (_splits.length > 3) {
            return new ServerSpec(_splits[0], _splits[1], Integer.parseInt(_splits[2]), _splits[3]);
        } else {
            return new ServerSpec(_splits[0], _splits[1], Integer.parseInt(_splits[2]));
        }
    }

    public String toString() {
        if (this.tcpPort > 0) return this.name + " :: " + this.address + " :: " + this.tcpPort;
        else return this.name + " :: " + this.address;
    }

    public String toFullDataString() {
        return this.name + " :: " + this.address + " :: " + this.tcpPort + " :: " + this.serverSerial;
    }

    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj instanceof ServerSpec) {
            ServerSpec _obj = (ServerSpec) obj;
            return _obj.toFullDataString().equals(this.toFullDataString());
        } else {
            return false;
        }
    }

    public boolean isBT() {

        return this.address.contains(":");
    }

    public boolean isClientCompatibleForSrv() {
        // Build 0 means no build was found in the serial, and it counts as incompatible.
        // Otherwise, for example, 619 fails and 620 passes.
        if (this.build == 0) return false;
        return (this.build >= MINIMAL_SRV_BUILD);
    }

    public String getCompatibleClientVersionUrl() {
        // Build 0 gets one fixed package link, and any other build gets the general download page.
        if (this.build == 0) {
            return "https://downloads.example/public/remote/remote-client-1.0_build-1412.apk";
        } else {
            return "https://downloads.example/public/remote/download.php";
        }
    }
}
