// Stands in for the device side of android.net.VpnService.Builder: checks and records addresses and
// routes (the framework code needs Android-only libcore), and establish() hands out a real open
// descriptor (on a temp file) once the user consented, as a device does; null without consent.
package com.example.stubs;

import android.content.Context;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static ShadowVpnServiceBuilder last;

    @RealObject private VpnService.Builder builder;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private File tunFile;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        check(address, prefixLength);
        if (address.isAnyLocalAddress()) throw new IllegalArgumentException("Bad address");
        addresses.add(address.getHostAddress() + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return addRoute(numeric(address), prefixLength);
    }

    /** A route must be a network address: no bits set past the prefix. */
    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        check(address, prefixLength);
        byte[] b = address.getAddress();
        for (int bit = prefixLength; bit < b.length * 8; bit++) {
            if ((b[bit / 8] & (0x80 >> (bit % 8))) != 0) throw new IllegalArgumentException("Bad address");
        }
        routes.add(address.getHostAddress() + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        Context app = RuntimeEnvironment.getApplication();
        if (VpnService.prepare(app) != null) return null;
        try {
            // This is a plain temp file, not a tun device, so it carries no packets, unlike the
            // descriptor a device returns.
            tunFile = File.createTempFile("tun", ".dev", app.getCacheDir());
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tunFile, ParcelFileDescriptor.MODE_READ_WRITE);
            synchronized (ShadowVpnServiceBuilder.class) { last = this; }
            return pfd;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Numeric literals only, never a name lookup, as on a device. */
    private static InetAddress numeric(String s) {
        String octet = "(25[0-5]|2[0-4]\\d|1?\\d?\\d)";
        try {
            if (s != null && s.matches(octet + "(\\." + octet + "){3}|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) return InetAddress.getByName(s);
        } catch (UnknownHostException e) {
            // a malformed IPv6 literal
        }
        throw new IllegalArgumentException("Not a numeric address: " + s);
    }

    private static void check(InetAddress address, int prefixLength) {
        if (address.isLoopbackAddress()) throw new IllegalArgumentException("Bad address");
        if (prefixLength < 0 || prefixLength > (address instanceof Inet4Address ? 32 : 128)) {
            throw new IllegalArgumentException("Bad prefixLength");
        }
    }

    // ---- test helpers: what the last established interface was built with ----
    public static synchronized List<String> addresses() { return last == null ? List.of() : List.copyOf(last.addresses); }

    public static synchronized List<String> routes() { return last == null ? List.of() : List.copyOf(last.routes); }

    /** The file behind the last descriptor establish() returned, or null. */
    public static synchronized File tunFile() { return last == null ? null : last.tunFile; }

    @Resetter
    public static synchronized void reset() { last = null; }
}
