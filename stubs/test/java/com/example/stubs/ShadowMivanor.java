// Stands in for the Go library behind mivanor.Mivanor (gomobile binding): a node started once with a
// Config (a new start replaces the running config); it knows the peers listed in the config ("ID" entries) and answers state/ping for them.
package com.example.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;
import mivanor.Config;
import mivanor.Mivanor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = Mivanor.class, isInAndroidSdk = false)
public class ShadowMivanor {
    private static final SecureRandom random = new SecureRandom();
    private static Config started;
    private static Set<String> peers = Set.of();
    private static String localId = "";

    /** Replaces the static block (Seq.touch(); _init()): no native library to set up. */
    @Implementation protected static void __staticInitializer__() {}

    @Implementation protected static void _init() {}

    @Implementation
    protected static String generatePrivateKey() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    @Implementation
    protected static synchronized void start(Config cfg) throws Exception {
        if (cfg == null) throw new Exception("config is nil");
        byte[] key;
        try {
            key = Base64.getDecoder().decode(cfg.getPrivateKey());
        } catch (IllegalArgumentException e) {
            throw new Exception("private key is not base64");
        }
        if (key.length != 32) throw new Exception("private key must be 32 bytes, got " + key.length);
        if (cfg.getTUNFileDescriptor() <= 0) throw new Exception("no TUN file descriptor");
        Set<String> ids = new LinkedHashSet<>();
        if (!cfg.getPeers().isEmpty()) {
            try {
                for (JsonElement p : JsonParser.parseString(cfg.getPeers()).getAsJsonArray()) {
                    JsonElement id = p.getAsJsonObject().get("ID");
                    if (id != null && !id.isJsonNull() && !id.getAsString().isEmpty()) ids.add(id.getAsString());
                }
            } catch (RuntimeException e) {
                throw new Exception("peers is not a JSON array of objects: " + e.getMessage());
            }
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
        StringBuilder id = new StringBuilder("p2p-");
        for (int i = 0; i < 10; i++) id.append(String.format("%02x", digest[i]));
        localId = id.toString();
        peers = ids;
        started = cfg;
    }

    @Implementation
    protected static synchronized void close() throws Exception {
        if (started == null) throw new Exception("node not started");
        reset();
    }

    /** The started node's id, derived from its private key; "" before start. */
    @Implementation protected static synchronized String localID() { return localId; }

    /** "direct" or "relay" for a peer of the started config, fixed per peer id. */
    @Implementation
    protected static synchronized String peerState(String nodeID) throws Exception {
        check(nodeID);
        return (hash(nodeID) % 3 == 0) ? "relay" : "direct";
    }

    /** Round-trip time in ms (1..120, fixed per peer id); fails when that exceeds timeout seconds. */
    @Implementation
    protected static synchronized long pingPeer(String peerIDStr, long timeout) throws Exception {
        check(peerIDStr);
        long ms = 1 + hash(peerIDStr) % 120;
        if (ms > timeout * 1000) throw new Exception("ping " + peerIDStr + ": timeout");
        return ms;
    }

    private static void check(String id) throws Exception {
        if (started == null) throw new Exception("node not started");
        if (!peers.contains(id)) throw new Exception("unknown peer: " + id);
    }

    private static int hash(String s) { return s.hashCode() & 0x7fffffff; } // String.hashCode is fixed by spec

    // ---- test helpers ----
    public static synchronized Config startedConfig() { return started; }

    public static synchronized Set<String> peerIds() { return peers; }

    @Resetter
    public static synchronized void reset() {
        started = null;
        peers = Set.of();
        localId = "";
    }
}
