// Stand-in for the UPnP library's Device (org.fourthline.cling.model.meta): a device on the
// network, such as the router. Written from the project's callers; not the library's code.
package org.fourthline.cling.model.meta;

public class Device {
}
