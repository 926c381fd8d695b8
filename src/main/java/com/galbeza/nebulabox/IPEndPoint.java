package com.galbeza.nebulabox;

/**
 * A host and a port. parse accepts "host:port", "[v6]:port" and "::ffff:a.b.c.d:port": the port
 * is what follows the last colon, and brackets around the host are dropped.
 */
public class IPEndPoint {
    public String address;
    public int port;

    public IPEndPoint(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public static IPEndPoint parse(String endPoint) {
        int colon = endPoint.lastIndexOf(':');
        String host = endPoint.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return new IPEndPoint(host, Integer.parseInt(endPoint.substring(colon + 1)));
    }
}
