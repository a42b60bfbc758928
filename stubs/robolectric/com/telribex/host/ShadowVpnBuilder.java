/*
 * Stand-in for the phone's TUN device: a Robolectric shadow of VpnService.Builder, registered for
 * every Robolectric run in robolectric.properties. It records session, MTU, addresses, routes and
 * DNS servers and counts interfaces; establish() opens a file of its own as the descriptor, or
 * gives null while VpnService.prepare() still asks for consent, as a phone does.
 */
package com.telribex.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** What the last established interface was built with. */
    public static volatile ShadowVpnBuilder lastEstablished;
    /** How many interfaces have been established. */
    public static final AtomicInteger established = new AtomicInteger();

    @RealObject private VpnService.Builder real;
    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String s) { session = s; return real; }

    @Implementation
    protected VpnService.Builder setMtu(int m) { mtu = m; return real; }

    @Implementation
    protected VpnService.Builder addAddress(String a, int prefix) { addresses.add(a + "/" + prefix); return real; }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress a, int prefix) { return addAddress(a.getHostAddress(), prefix); }

    @Implementation
    protected VpnService.Builder addRoute(String a, int prefix) { routes.add(a + "/" + prefix); return real; }

    @Implementation
    protected VpnService.Builder addDnsServer(String a) { dnsServers.add(a); return real; }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        try {
            File f = File.createTempFile("tun", ".dev");
            f.deleteOnExit();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
            lastEstablished = this;
            established.incrementAndGet();
            return pfd;
        } catch (IOException e) {
            return null;
        }
    }
}
