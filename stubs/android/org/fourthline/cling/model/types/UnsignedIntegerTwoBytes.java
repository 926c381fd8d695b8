// Stand-in for the UPnP library's UnsignedIntegerTwoBytes (org.fourthline.cling.model.types):
// a 16-bit unsigned value such as a port. Written from the project's callers; not the
// library's code.
package org.fourthline.cling.model.types;

public class UnsignedIntegerTwoBytes {
    private final long value;

    public UnsignedIntegerTwoBytes(long value) {
        this.value = value;
    }
}
