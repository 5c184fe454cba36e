// Stands in for the Go side of mivanor.Config (gomobile proxy): every native getter/setter keeps its
// value in this shadow, one per Config instance, starting from Go's zero values ("", false, 0).
package com.example.stubs;

import java.util.concurrent.atomic.AtomicInteger;
import mivanor.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Config.class, isInAndroidSdk = false)
public class ShadowConfig {
    private static final AtomicInteger refnums = new AtomicInteger(1);

    private String bootstraps = "", listenAddrs = "", localAddr = "", logLevel = "", peers = "",
            privateKey = "", providerServers = "", relays = "";
    private boolean enableMdns;
    private long tunFd;

    /** Go has no null string: gomobile passes null as "". */
    private static String z(String v) { return v == null ? "" : v; }

    /**
     * Hands out counted refnums from 1 with no Go object behind them, whereas gomobile's __New
     * creates the Go struct and returns its refnum.
     */
    @Implementation protected static int __New() { return refnums.getAndIncrement(); }

    @Implementation protected String getBootstraps() { return bootstraps; }
    @Implementation protected void setBootstraps(String v) { bootstraps = z(v); }
    @Implementation protected boolean getEnableMdns() { return enableMdns; }
    @Implementation protected void setEnableMdns(boolean v) { enableMdns = v; }
    @Implementation protected String getListenAddrs() { return listenAddrs; }
    @Implementation protected void setListenAddrs(String v) { listenAddrs = z(v); }
    @Implementation protected String getLocalAddr() { return localAddr; }
    @Implementation protected void setLocalAddr(String v) { localAddr = z(v); }
    @Implementation protected String getLogLevel() { return logLevel; }
    @Implementation protected void setLogLevel(String v) { logLevel = z(v); }
    @Implementation protected String getPeers() { return peers; }
    @Implementation protected void setPeers(String v) { peers = z(v); }
    @Implementation protected String getPrivateKey() { return privateKey; }
    @Implementation protected void setPrivateKey(String v) { privateKey = z(v); }
    @Implementation protected String getProviderServers() { return providerServers; }
    @Implementation protected void setProviderServers(String v) { providerServers = z(v); }
    @Implementation protected String getRelays() { return relays; }
    @Implementation protected void setRelays(String v) { relays = z(v); }
    @Implementation protected long getTUNFileDescriptor() { return tunFd; }
    @Implementation protected void setTUNFileDescriptor(long v) { tunFd = v; }
}
