// Stand-in for the UPnP library's AndroidUpnpServiceConfiguration
// (org.fourthline.cling.android): the configuration PlayerActivity hands to UpnpServiceImpl;
// it carries nothing here. Written from the project's callers; not the library's code.
package org.fourthline.cling.android;

public class AndroidUpnpServiceConfiguration {
}
