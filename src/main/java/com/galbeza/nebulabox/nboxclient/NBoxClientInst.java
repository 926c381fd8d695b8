/*
 * Holds one process-wide Client in a static field, replaced by set and read by get.
 */
package com.galbeza.nebulabox.nboxclient;

public class NBoxClientInst {
    public static Client client;

    public static void set(Client client) {
        NBoxClientInst.client = client;
    }

    public static Client get() {
        return client;
    }
}
