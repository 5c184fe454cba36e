// Stands in for the app's backends (VPN control API, version service, public-address lookup): one
// HTTPS server on 127.0.0.1 whose state starts from stub-seed.json and changes with every call.
// Hosts by Host header: api.vpnservice.example /api/v1/vpn/..., ipify.vpnservice.example /checkVersion
// /getVersion /files/*, ip-lookup.example / . Known calls answer HTTP 200 {code, message[, data]}:
// 0 ok, 400 bad input, 401 no/wrong token, 403 not the caller's, 404 unknown, 409 range full.
// Tests steer it with the static helpers, over JMX, so they also work from inside a Robolectric
// sandbox (which has its own copy of this class).
package com.example.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.lang.management.ManagementFactory;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import javax.management.*;
import javax.net.ssl.*;

public final class StubServer {
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private static final String MBEAN = "com.example.stubs:type=StubServer";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    static class Seed { List<Net> networks; List<Version> versions; Map<String, String> files; }
    static class Net { String id, identifier, uuid, name, range, createAt = ""; List<Member> members = new ArrayList<>(); }
    static class Member {
        String nodeId, peerId, name = "", p2pId = "", ip, os = "", arch = "", version = "", status = "offline", createAt = "", updateAt = "";
        List<String> routes = new ArrayList<>();
    }
    static class Version { String id, os, versionCode, versionName, update, url; }
    static class Fail extends RuntimeException { final int code; Fail(int code, String msg) { super(msg); this.code = code; } }

    /** What the static helpers call over JMX. */
    public interface Control {
        void reset(); void routes(String member, String[] cidrs); void status(String member, String status); String[] requests();
        void unreachable(String host, Boolean down); void pageSize(Integer size);
    }

    private final String seed;
    private final HttpsServer server;
    private Seed st;
    private final Map<String, String> tokens = new HashMap<>(); // token -> nodeId
    private final List<String> log = new ArrayList<>();
    private int nextPeer, nextRecord;
    private final Set<String> unreachable = new HashSet<>();
    private int pageSize;

    private StubServer(String seed, HttpsServer server) { this.seed = seed; this.server = server; reset(); }

    public static StubServer start(String host, int port, String keystore, char[] pw) throws Exception {
        String seed, path = System.getProperty("stub.seed");
        if (path != null) seed = Files.readString(Path.of(path));
        else try (InputStream in = StubServer.class.getResourceAsStream("/stub-seed.json")) {
            seed = new String(Objects.requireNonNull(in, "/stub-seed.json not on the class path").readAllBytes(), UTF_8);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE"); // not Conscrypt, which Robolectric puts first
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(host, port), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            t.setUncaughtExceptionHandler((th, e) -> e.printStackTrace()); // the app's crash reporter would exit the JVM
            return t;
        }));
        StubServer s = new StubServer(seed, https);
        https.createContext("/", s::handle);
        https.start();
        warmUp(s.port(), ks);
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName(MBEAN);
        if (mbs.isRegistered(name)) mbs.unregisterMBean(name);
        mbs.registerMBean(new StandardMBean(s.new Ctl(), Control.class), name);
        return s;
    }

    /** One SunJSSE handshake before any sandbox exists (so SunJSSE sets up its tables without Conscrypt). */
    private static void warmUp(int port, KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        try (SSLSocket sock = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", port)) {
            sock.setSoTimeout(10_000);
            sock.getOutputStream().write("GET / HTTP/1.1\r\nHost: warm-up\r\nConnection: close\r\n\r\n".getBytes(UTF_8));
            sock.getInputStream().readAllBytes();
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        try { ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(MBEAN)); } catch (JMException ignored) {}
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    // ---- test helpers ----
    /** Back to the seed: joined nodes, tokens, changes and the request log are dropped. */
    public static void resetToSeed() { control("reset"); }

    /** Sets the routes (CIDRs) a member serves; member = its nodeId or p2p id. */
    public static void setRoutes(String member, String... cidrs) { control("routes", member, cidrs); }

    /** Sets a member's status, e.g. "online" / "offline". */
    public static void setStatus(String member, String status) { control("status", member, status); }

    /** "METHOD path" of each request since start or reset, in order. */
    public static List<String> requestLog() { return List.of((String[]) control("requests")); }

    /** While down, each call to the host is logged and dropped unanswered, as when it can't be reached. */
    public static void setUnreachable(String host, boolean down) { control("unreachable", host, down); }

    /** Most members one peers page holds, whatever limit is asked for (no cap after reset). */
    public static void setPageSize(int size) { control("pageSize", size); }

    private static Object control(String op, Object... args) {
        try {
            return ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(MBEAN), op, args,
                    Arrays.stream(args).map(a -> a.getClass().getName()).toArray(String[]::new));
        } catch (JMException e) {
            throw new IllegalStateException("stub server not running? " + e, e);
        }
    }

    private synchronized void reset() {
        st = gson.fromJson(seed, Seed.class);
        for (Net n : st.networks) for (Member m : n.members) {
            if (m.createAt.isEmpty()) m.createAt = n.createAt;
            if (m.updateAt.isEmpty()) m.updateAt = m.createAt;
        }
        tokens.clear();
        log.clear();
        unreachable.clear();
        pageSize = Integer.MAX_VALUE;
        nextPeer = 2001;
        nextRecord = 1;
    }

    private class Ctl implements Control {
        public void reset() { StubServer.this.reset(); }
        public void routes(String member, String[] cidrs) { synchronized (StubServer.this) { find(member).forEach(m -> m.routes = new ArrayList<>(List.of(cidrs))); } }
        public void status(String member, String status) { synchronized (StubServer.this) { find(member).forEach(m -> { m.status = status; m.updateAt = now(); }); } }
        public String[] requests() { synchronized (StubServer.this) { return log.toArray(new String[0]); } }
        public void unreachable(String host, Boolean down) { synchronized (StubServer.this) { if (down) unreachable.add(host); else unreachable.remove(host); } }
        public void pageSize(Integer size) { synchronized (StubServer.this) { pageSize = size; } }
    }

    private List<Member> find(String key) {
        List<Member> found = new ArrayList<>();
        for (Net n : st.networks) for (Member m : n.members) if (key.equals(m.nodeId) || key.equals(m.p2pId)) found.add(m);
        if (found.isEmpty()) throw new IllegalArgumentException("no member " + key);
        return found;
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            int status = 200;
            Object out;
            synchronized (this) {
                if (!host.equals("warm-up")) {
                    log.add(call);
                    System.out.println("stub-server: " + call);
                }
                if (unreachable.contains(host)) return; // closed without an answer
                try {
                    out = answer(ex, host, call, body);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    out = e.toString();
                    status = 500;
                }
            }
            if (out == null) {
                status = 404;
                out = err(404, "no such call: " + host + " " + call);
            }
            byte[] b = out instanceof byte[] ? (byte[]) out : (out instanceof String ? (String) out : gson.toJson(out)).getBytes(UTF_8);
            ex.getResponseHeaders().add("Content-Type", out instanceof Map ? "application/json" : out instanceof String ? "text/plain" : "application/octet-stream");
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
        }
    }

    private Object answer(HttpExchange ex, String host, String call, byte[] body) {
        String path = call.substring(call.indexOf(' ') + 1);
        // Answers the address this server sees the connection come from, so a client on the same
        // machine gets its loopback address, whereas a public-address lookup service reached over
        // the internet reports the caller's public address.
        if (host.equals("ip-lookup.example")) return call.equals("GET /") ? ex.getRemoteAddress().getAddress().getHostAddress() + "\n" : null;
        boolean versions = host.equals("ipify.vpnservice.example");
        if (versions && call.startsWith("GET /files/")) return st.files.containsKey(path) ? st.files.get(path).getBytes(UTF_8) : null;
        Map<String, String> in = new HashMap<>();
        Map<String, Object> r;
        try {
            if (call.startsWith("GET ")) query(ex.getRequestURI().getRawQuery(), in);
            else body(body, in);
            r = versions ? versions(call, in)
                    : host.equals("api.vpnservice.example") && path.startsWith("/api/v1/vpn/") ? api(ex, call.replace("/api/v1/vpn/", ""), in) : null;
        } catch (Fail f) {
            r = err(f.code, f.getMessage());
        }
        if (r != null && path.endsWith("/update_status")) { // the app decodes this reply as its request entity
            for (String k : List.of("nodeId", "uuid", "status")) r.putIfAbsent(k, in.getOrDefault(k, ""));
        }
        return r;
    }

    private Map<String, Object> versions(String call, Map<String, String> in) {
        if (!call.equals("POST /checkVersion") && !call.equals("GET /getVersion")) return null;
        String os = in.getOrDefault("os", "");
        List<Version> list = new ArrayList<>();
        for (Version v : st.versions) if (os.isEmpty() || v.os.equalsIgnoreCase(os)) list.add(v);
        if (list.isEmpty()) throw new Fail(404, "no versions for os " + os);
        list.sort(Comparator.comparingLong((Version v) -> Long.parseLong(v.versionCode)).reversed());
        Version newest = list.get(0);
        if (call.equals("POST /checkVersion")) {
            long have;
            try {
                have = Long.parseLong(in.getOrDefault("version", "").trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "version is not a version code");
            }
            int status = have < Long.parseLong(newest.versionCode) ? 3 : 1; // 3: an update is available
            return ok(obj("status", status, "versionName", newest.versionName, "versionCode", newest.versionCode));
        }
        List<Object> recs = new ArrayList<>();
        for (Version v : list) recs.add(obj("id", v.id, "url", v.url, "update", v.update, "versionName", v.versionName));
        Map<String, Object> r = ok(newest.versionName);
        r.put("recourds", recs); // sic: the app's key
        return r;
    }

    private Map<String, Object> api(HttpExchange ex, String call, Map<String, String> in) {
        switch (call) {
            case "POST peer/get_networks_by_identifier": {
                Net n = net(x -> x.identifier.equals(in.get("identifier")), "identifier");
                return ok(obj("uuid", n.uuid, "name", n.name, "time", System.currentTimeMillis()));
            }
            case "POST peer/get_networks_by_uuid": {
                Net n = net(x -> x.uuid.equals(in.get("uuid")), "uuid");
                return ok(obj("network", obj("id", n.id, "identifier", n.identifier, "uuid", n.uuid, "name", n.name,
                        "cidr", n.range, "createAt", n.createAt)));
            }
            case "POST peer/join_network": return join(in);
            case "POST peer/login": return login(in);
            default: break;
        }
        boolean peers = call.matches("GET network/[^/]+/peers");
        if (!peers && !call.matches("POST peer/(update_p2pid|update_name|update_status|get_online_route_Members|heartbeat)")) return null;
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String node = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (node == null) throw new Fail(401, "missing or unknown token");
        if (peers) return peers(node, call.split("/")[1], in);
        String now = now();
        if ((call.endsWith("update_name") || call.endsWith("update_status")) && !node.equals(in.get("nodeId"))) {
            throw new Fail(403, "nodeId is not the token's node");
        }
        if (call.endsWith("update_name")) {
            String name = in.getOrDefault("name", "").trim();
            if (name.isEmpty()) throw new Fail(400, "name is empty");
            for (Member m : nodes(node)) { m.name = name; m.updateAt = now; }
            return ok(obj("name", name));
        }
        if (call.endsWith("update_status")) {
            Member m = member(net(x -> x.uuid.equals(in.get("uuid")), "uuid"), node);
            String s = in.getOrDefault("status", "");
            if (!s.equals("online") && !s.equals("offline")) throw new Fail(400, "status must be online or offline");
            m.status = s;
            m.updateAt = now;
            return ok(obj("updateAt", now));
        }
        // the rest name the caller by peer_id + network_id
        Net n = net(x -> x.id.equals(arg(in, "network_id", "networkId")), "network id");
        Member me = member(n, node);
        if (!me.peerId.equals(arg(in, "peer_id", "peerId"))) throw new Fail(403, "peer_id is not the token's peer");
        if (call.endsWith("update_p2pid")) {
            String p2p = arg(in, "p2p_id", "p2pId");
            if (p2p.isEmpty()) throw new Fail(400, "p2p_id is empty");
            me.p2pId = p2p;
        } else if (call.endsWith("heartbeat")) {
            me.status = "online";
        } else { // get_online_route_Members: online members that serve routes, and their routes
            List<Object> online = new ArrayList<>(), routes = new ArrayList<>();
            for (Member m : n.members) {
                if (!m.status.equals("online") || m.routes.isEmpty()) continue;
                online.add(obj("nodeId", m.nodeId, "members", obj("p2pId", m.p2pId, "ip", m.ip, "remark", "", "name", m.name,
                        "version", m.version, "arch", m.arch, "os", m.os, "nodeId", m.nodeId, "createAt", m.createAt,
                        "updateAt", m.updateAt, "deleteAt", "")));
                for (String c : m.routes) routes.add(obj("route_cidr", c, "member_ip", m.ip, "p2p_id", m.p2pId));
            }
            return ok(obj("nodeOnlineMembers", online, "routeMembers", routes));
        }
        me.updateAt = now;
        return ok(obj());
    }

    /** A new node gets the lowest free host address of the range; a known one keeps its own. */
    private Map<String, Object> join(Map<String, String> in) {
        Net n = net(x -> x.uuid.equals(in.get("uuid")), "uuid");
        String nodeId = in.getOrDefault("nodeId", "");
        if (nodeId.isBlank()) throw new Fail(400, "nodeId is empty");
        Member m = n.members.stream().filter(x -> x.nodeId.equals(nodeId)).findFirst().orElse(null);
        if (m == null) {
            List<Member> known = nodes(nodeId);
            m = new Member();
            m.ip = freeAddress(n);
            m.nodeId = nodeId;
            m.peerId = known.isEmpty() ? String.valueOf(nextPeer++) : known.get(0).peerId;
            m.createAt = now();
            n.members.add(m);
        }
        update(m, in, "nodeName", "nodeOs", "nodeArch", "nodeVersion");
        return ok(obj("ip", m.ip + "/" + prefix(n), "networkId", n.id, "status", m.status, "name", m.name,
                "logRecordId", String.valueOf(nextRecord++)));
    }

    private Map<String, Object> login(Map<String, String> in) {
        String nodeId = in.getOrDefault("nodeId", "");
        List<Member> mine = nodes(nodeId);
        if (mine.isEmpty()) throw new Fail(404, "node has not joined a network");
        for (Member m : mine) update(m, in, "name", "os", "arch", "version");
        byte[] b = new byte[24];
        new SecureRandom().nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.values().removeIf(nodeId::equals);
        tokens.put(token, nodeId);
        return ok(obj("peerId", mine.get(0).peerId, "token", token));
    }

    private static void update(Member m, Map<String, String> in, String name, String os, String arch, String version) {
        m.name = in.getOrDefault(name, m.name);
        m.os = in.getOrDefault(os, m.os);
        m.arch = in.getOrDefault(arch, m.arch);
        m.version = in.getOrDefault(version, m.version);
        m.status = "online";
        m.updateAt = now();
    }

    /** Filters by status (exact) and name (part, any case), sorted by address; "" = no filter / all. */
    private Map<String, Object> peers(String node, String netId, Map<String, String> in) {
        Net n = net(x -> x.id.equals(netId), "network id");
        member(n, node);
        String status = in.getOrDefault("status", ""), name = in.getOrDefault("name", "").toLowerCase(Locale.ROOT);
        int offset = count(in.getOrDefault("offset", ""), 0), limit = Math.min(count(in.getOrDefault("limit", ""), Integer.MAX_VALUE), pageSize);
        List<Member> match = new ArrayList<>();
        for (Member m : n.members) {
            if ((status.isEmpty() || m.status.equals(status)) && m.name.toLowerCase(Locale.ROOT).contains(name)) match.add(m);
        }
        match.sort(Comparator.comparingLong(m -> ip(m.ip)));
        List<Object> page = new ArrayList<>();
        for (Member m : match.subList(Math.min(offset, match.size()), (int) Math.min((long) offset + limit, match.size()))) {
            page.add(obj("name", m.name, "ip", m.ip + "/" + prefix(n), "os", m.os, "status", m.status,
                    "update_at", m.updateAt, "p2p_id", m.p2pId));
        }
        return ok(obj("total", String.valueOf(match.size()), "limit", in.getOrDefault("limit", ""),
                "offset", String.valueOf(offset), "members", page));
    }

    private Net net(Predicate<Net> p, String what) {
        return st.networks.stream().filter(p).findFirst().orElseThrow(() -> new Fail(404, "no network with that " + what));
    }

    private static Member member(Net n, String node) {
        return n.members.stream().filter(m -> m.nodeId.equals(node)).findFirst()
                .orElseThrow(() -> new Fail(403, "not a member of network " + n.id));
    }

    private List<Member> nodes(String nodeId) {
        List<Member> found = new ArrayList<>();
        for (Net n : st.networks) for (Member m : n.members) if (m.nodeId.equals(nodeId)) found.add(m);
        return found;
    }

    private static String freeAddress(Net n) {
        long size = 1L << (32 - prefix(n)), base = ip(n.range.split("/")[0]) & -size;
        Set<Long> used = new HashSet<>();
        for (Member m : n.members) used.add(ip(m.ip));
        for (long a = size > 2 ? base + 1 : base; a < base + (size > 2 ? size - 1 : size); a++) {
            if (!used.contains(a)) return (a >> 24 & 255) + "." + (a >> 16 & 255) + "." + (a >> 8 & 255) + "." + (a & 255);
        }
        throw new Fail(409, "no free address in " + n.range);
    }

    private static int prefix(Net n) { return Integer.parseInt(n.range.split("/")[1]); }

    private static long ip(String s) {
        long v = 0;
        for (String p : s.split("\\.")) v = v << 8 | Integer.parseInt(p);
        return v;
    }

    private static String now() { return TIME.format(Instant.now()); }

    private static String arg(Map<String, String> in, String a, String b) { return in.getOrDefault(a, in.getOrDefault(b, "")); }

    private static int count(String s, int empty) {
        if (s.isEmpty()) return empty;
        try {
            int v = Integer.parseInt(s);
            if (v >= 0) return v;
        } catch (NumberFormatException ignored) {}
        throw new Fail(400, "not a count: " + s);
    }

    private static void body(byte[] body, Map<String, String> in) {
        if (body.length == 0) return;
        try {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject().entrySet()) {
                in.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
            }
        } catch (RuntimeException e) {
            throw new Fail(400, "body is not a JSON object of values");
        }
    }

    private static void query(String raw, Map<String, String> in) {
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) in.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object data) { return obj("code", 0, "message", "ok", "data", data); }

    private static Map<String, Object> err(int code, String message) { return obj("code", code, "message", message); }
}
