/*
 * Reports whether any non-loopback network interface is up with an address, scanning java.net
 * interfaces without an Android Context.
 */
package com.dalravik.djalokfullbassremix;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network state read from the machine's interfaces, so no Context is needed.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /** True when an interface other than loopback is up and has an address. */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the machine has no interfaces, which ends the
            // loop and yields false.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() &&
                        (!networkInterface.isLoopback()) &&
                        networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure while listing or querying interfaces counts as no network.
            return false;
        }
        return false;
    }
}
