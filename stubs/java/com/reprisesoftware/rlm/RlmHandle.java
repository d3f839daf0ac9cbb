/*
 * Stand-in for com.reprisesoftware.rlm.RlmHandle of the RLM licensing SDK (Reprise License Manager),
 * which is not served. Called members only. It answers this machine's host ids (ethernet addresses,
 * host name) and always refuses: no product is ever available and RlmLicense never checks one out.
 */
package com.reprisesoftware.rlm;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class RlmHandle {
    /** host id types, as the callers use them */
    private static final int HOSTID_DEFAULT = 1;
    private static final int HOSTID_ETHER = 3;
    private static final int HOSTID_HOST = 6;

    private final String d_location;

    /**
     * @param location licence file or folder, or "port@host" server list; "" for the environment's.
     * @param appPath folder of the application.
     * @param license licence text compiled into the application, if any.
     */
    public RlmHandle(String location, String appPath, String license) throws RlmException {
        d_location = location == null ? "" : location;
    }

    public String getHostID(int type) {
        switch (type) {
        case HOSTID_DEFAULT:
        case HOSTID_ETHER:
            String[] ethers = getEthers();
            return ethers.length > 0 ? ethers[0] : "";
        case HOSTID_HOST:
            return "host=" + getHostName();
        default:
            return "";
        }
    }

    public String[] getAllHostIDs(int type) {
        if (type == HOSTID_ETHER) {
            return getEthers();
        }
        String id = getHostID(type);
        return id.isEmpty() ? new String[0] : new String[] { id };
    }

    /** @return the available licences of product, null when there are none. */
    public Vector getAvailableProducts(String product, String version) {
        // This stub returns null for every product and version, so callers always take the
        // no-licence path. The RLM SDK returns the products its licence sources make available.
        return null;
    }

    public void close() {
    }

    String getLocation() {
        return d_location;
    }

    /** Why no licence for product is granted at this handle's location. */
    String refusal(String product, String version) {
        String what = product + " v" + version;
        if (d_location.isEmpty()) {
            return "No license location given for " + what;
        }
        if (d_location.contains("@")) {
            return "License server " + d_location + " granted no license for " + what;
        }
        File loc = new File(d_location);
        if (!loc.exists()) {
            return "License location " + d_location + " does not exist";
        }
        if (loc.isDirectory()) {
            File[] lics = loc.listFiles((dir, name) -> name.toLowerCase().endsWith(".lic"));
            if (lics == null || lics.length == 0) {
                return "No license file (*.lic) in " + d_location;
            }
            return "No valid license for " + what + " in " + d_location + " (" + lics.length +
                " license file(s) checked)";
        }
        return "No valid license for " + what + " in " + d_location;
    }

    /** Ethernet addresses as 12 hex digits, the interfaces in index order. */
    private static String[] getEthers() {
        List<NetworkInterface> nis = new ArrayList<NetworkInterface>();
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            if (all != null) {
                nis.addAll(Collections.list(all));
            }
        } catch (SocketException e) {
            return new String[0];
        }
        nis.sort(Comparator.comparingInt(NetworkInterface::getIndex));
        List<String> ethers = new ArrayList<String>();
        for (NetworkInterface ni : nis) {
            try {
                byte[] mac = ni.getHardwareAddress();
                if (ni.isLoopback() || mac == null || mac.length != 6) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    sb.append(String.format("%02x", b));
                }
                if (!ethers.contains(sb.toString())) {
                    ethers.add(sb.toString());
                }
            } catch (SocketException e) {
            }
        }
        return ethers.toArray(new String[0]);
    }

    private static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            String name = System.getenv("HOSTNAME");
            return name == null ? "" : name;
        }
    }
}
