// Stand-in for the UPnP library's Registry (org.fourthline.cling.registry): keeps the listeners
// that would hear of found devices; none is found here. Written from the project's callers;
// not the library's code.
package org.fourthline.cling.registry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Registry {
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    public void shutdown() {
        listeners.clear();
    }
}
