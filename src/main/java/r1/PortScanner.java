/*
 * Finds hosts on the local network that accept TCP connections on a given port. Creating a
 * PortScanner starts a background thread that takes the /24 prefix from the device's IPv4 address.
 * That thread probes hosts .1 to .254 through a 32-thread pool, each with the given connect
 * timeout, and passes the hosts that answered to the listener once, in ascending order.
 */
package r1;

import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Tries a port on every address of the local /24 in the background and calls back once
 * with the addresses that accepted a connection.
 */
public class PortScanner {

    public interface ScanListener {
        void onScanDone(ArrayList<String> hosts);
    }

    private static final String TAG = "PortScanner";

    /** The device's IPv4 address; the system property wac.localIp overrides it. */
    public static String getLocalIp() {
        String ip = System.getProperty("wac.localIp");
        if (ip != null) {
            return ip;
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // The first non-loopback IPv4 address in enumeration order wins; IPv6 and
                    // 127.x addresses are skipped.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "no network interfaces", e);
        }
        return null;
    }

    public PortScanner(int port, int timeoutMs, ScanListener listener) {
        // The listener runs on this new thread, not on the caller's, so any UI work in it has to
        // be posted to the main thread.
        new Thread(() -> listener.onScanDone(scan(port, timeoutMs))).start();
    }

    private static ArrayList<String> scan(int port, int timeoutMs) {
        ArrayList<String> found = new ArrayList<>();
        String ip = getLocalIp();
        if (ip == null) {
            return found;
        }
        String prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
        ExecutorService pool = Executors.newFixedThreadPool(32);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int i = 1; i <= 254; i++) {
            String host = prefix + i;
            results.add(pool.submit(() -> isOpen(host, port, timeoutMs)));
        }
        // Futures were added for hosts 1..254 in order, so index i maps to host i+1. Each get()
        // blocks until its probe ends; 254 probes over 32 threads take about eight timeouts in the
        // worst case.
        for (int i = 0; i < results.size(); i++) {
            try {
                if (results.get(i).get()) {
                    found.add(prefix + (i + 1));
                }
            } catch (Exception e) {
                Log.e(TAG, "scan failed", e);
            }
        }
        pool.shutdown();
        return found;
    }

    private static boolean isOpen(String host, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (IOException e) {
            // A refused, unreachable or timed-out connect counts as closed.
            return false;
        }
    }
}
