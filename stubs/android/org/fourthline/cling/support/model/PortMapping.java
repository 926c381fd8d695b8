// Stand-in for the UPnP library's PortMapping (org.fourthline.cling.support.model): the port
// mapping PlayerActivity asks the router for. Written from the project's callers; not the
// library's code.
package org.fourthline.cling.support.model;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;

/**
 * Holds the arguments of a port mapping, but unlike the UPnP library's PortMapping it has no
 * getters, so nothing can read them back.
 */
public class PortMapping {
    public enum Protocol {
        TCP,
        UDP
    }

    private final boolean enabled;
    private final UnsignedIntegerFourBytes leaseDurationSeconds;
    private final String remoteHost;
    private final UnsignedIntegerTwoBytes externalPort;
    private final UnsignedIntegerTwoBytes internalPort;
    private String internalClient;
    private final Protocol protocol;
    private final String description;

    public PortMapping(boolean enabled, UnsignedIntegerFourBytes leaseDurationSeconds, String remoteHost,
                       UnsignedIntegerTwoBytes externalPort, UnsignedIntegerTwoBytes internalPort,
                       String internalClient, Protocol protocol, String description) {
        this.enabled = enabled;
        this.leaseDurationSeconds = leaseDurationSeconds;
        this.remoteHost = remoteHost;
        this.externalPort = externalPort;
        this.internalPort = internalPort;
        this.internalClient = internalClient;
        this.protocol = protocol;
        this.description = description;
    }

    public void setInternalClient(String internalClient) {
        this.internalClient = internalClient;
    }
}
