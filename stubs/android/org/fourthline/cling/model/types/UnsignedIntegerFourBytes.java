// Stand-in for the UPnP library's UnsignedIntegerFourBytes (org.fourthline.cling.model.types):
// a 32-bit unsigned value. Written from the project's callers; not the library's code.
package org.fourthline.cling.model.types;

public class UnsignedIntegerFourBytes {
    private final long value;

    public UnsignedIntegerFourBytes(long value) {
        this.value = value;
    }
}
