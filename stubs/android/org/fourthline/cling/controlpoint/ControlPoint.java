// Stand-in for the UPnP library's ControlPoint (org.fourthline.cling.controlpoint). The search
// finds no gateway here, so no device is ever added to the registry. Written from the project's
// callers; not the library's code.
package org.fourthline.cling.controlpoint;

import android.util.Log;

public class ControlPoint {
    public void search() {
        Log.i("UPnP", "search: no gateway found (UPnP stand-in)");
    }
}
