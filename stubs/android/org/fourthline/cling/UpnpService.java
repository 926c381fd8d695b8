// Stand-in for the UPnP library's UpnpService (org.fourthline.cling): the registry, control
// point and shutdown PlayerActivity uses. Written from the project's callers; not the library's code.
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface UpnpService {
    Registry getRegistry();

    ControlPoint getControlPoint();

    void shutdown();
}
