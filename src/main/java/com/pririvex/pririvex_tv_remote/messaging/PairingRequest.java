package com.pririvex.pririvex_tv_remote.messaging;

/**
 * POJO to be sent and should be visible to client.
 */
public class PairingRequest {
    public String text;

    /**
     * Empty constructor
     * Required by kryo frameworkl.
     */
    public PairingRequest() {
    }
}
