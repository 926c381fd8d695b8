// Stand-in for the UPnP library's PortMappingListener (org.fourthline.cling.support.igd): would
// ask each gateway device found for the port mapping. No gateway is ever found here, and a
// device handed in has no port-mapping service, so nothing is requested. Written from the
// project's callers; not the library's code.
package org.fourthline.cling.support.igd;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;
import org.fourthline.cling.support.model.PortMapping;

public class PortMappingListener implements RegistryListener {
    protected final PortMapping portMapping;

    public PortMappingListener(PortMapping portMapping) {
        this.portMapping = portMapping;
    }

    @Override
    public synchronized void deviceAdded(Registry registry, Device device) {
    }
}
