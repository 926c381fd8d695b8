// Stand-in for the UPnP library's UpnpServiceImpl (org.fourthline.cling): holds a registry and
// a control point whose search finds no gateway. Written from the project's callers; not the
// library's code.
package org.fourthline.cling;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public class UpnpServiceImpl implements UpnpService {
    private final Registry registry = new Registry();
    private final ControlPoint controlPoint = new ControlPoint();

    public UpnpServiceImpl(AndroidUpnpServiceConfiguration configuration) {
    }

    @Override
    public Registry getRegistry() {
        return registry;
    }

    @Override
    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    @Override
    public void shutdown() {
        registry.shutdown();
    }
}
