// Stand-in for the UPnP library's RegistryListener (org.fourthline.cling.registry): told when a
// device is found. Written from the project's callers; not the library's code.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;

public interface RegistryListener {
    void deviceAdded(Registry registry, Device device);
}
