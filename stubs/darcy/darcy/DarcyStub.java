/*
 * Darcy stub: a small working stand-in for the app's Darcy backend, which can't be had. Written
 * from the app's own callers (src/main/java) and the description of the server's API (requests
 * <verb>/<session token>/<arguments…>, GET or POST, answered with text or JSON). HTTPS (JDK
 * HttpsServer) on 127.0.0.1 under /Darcy; every argument is a path segment, decoded one segment at
 * a time (so %2F stays inside its segment, '+' is a space). State lives in memory, or in a folder.
 *
 * Licence rule: a Play purchase receipt (credentials type 14) can't be verified here, so it is
 * refused; nothing in the stub grants premium or legacy. Only test code, via setPlan, sets a plan.
 *
 * Paths the app's missing classes would use are guesses, documented here:
 *   GET  authenticatechallenge/<s>          → text: "" when no PIN is set, else a fresh challenge
 *   GET  authenticate/<s>/<answer> (or POST body) → "true"/"false"; the answer may be the PIN, its
 *        Base64(SHA-256), or Base64(HMAC-SHA256(key=SHA-256(pin), challenge))
 *   GET  autocomplete/<s>/<typed text>       → array of search tokens
 * POST providerparameters/<s> (dent/api19/ProviderParameters: form-encoded JSON) → "ok", stored.
 */
package darcy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import darcy.Store.Account;
import darcy.Store.Dent;
import darcy.Store.Device;
import darcy.Store.Session;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DarcyStub {
    public static final String VERSION = "darcy-stub-1.0";
    public static final String DEFAULT_PASSWORD = "darcystub";
    static final Set<String> PLANS = Set.of("free", "premium", "legacy");
    static final Map<String, Long> STORAGE_LIMIT = Map.of("free", 2L << 30, "premium", 1L << 40, "legacy", 100L << 30);
    private static final Set<String> READ_ONLY = Set.of("info", "ping", "version", "clientidsandscopes", "query", "querycount",
            "queryarea", "querytime", "querygroups", "querytimeclusters", "querygeoclusters", "queryproviders", "getpersonindex",
            "gettagindex", "getcommontags", "gettopics", "getztags", "getztaginfo", "getallprovidertypes", "getproviders",
            "getstatistics", "storage", "gettemporaryurl", "accesstoken", "blob", "autocomplete", "oauth");
    private static final String UUID_RE = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

    private final Store st;
    private final HttpsServer server;
    private final ExecutorService pool;

    record Reply(int code, String type, byte[] body, String location) {
        static Reply text(int code, String s) { return new Reply(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null); }
        static Reply json(Object o) { return new Reply(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8), null); }
        static Reply ok(Object o) { return o instanceof String ? text(200, (String) o) : json(o); }
    }

    private DarcyStub(Store st, HttpsServer server, ExecutorService pool) {
        this.st = st;
        this.server = server;
        this.pool = pool;
    }

    // ---- public API for tests ----

    /** The address the app's hosts file gives host (127.0.0.1 by stubs/hosts), else loopback. */
    public static InetAddress bindAddress(String host) {
        try {
            InetAddress a = InetAddress.getByName(host);
            return a.isLoopbackAddress() ? a : InetAddress.getLoopbackAddress();
        } catch (IOException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /** A TLS context serving the PKCS12 key store's key. */
    public static SSLContext tls(File keyStore, String password) throws IOException {
        try (InputStream in = new FileInputStream(keyStore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("key store " + keyStore + ": " + e, e);
        }
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with a PKCS12 key store; state in memory. */
    public static DarcyStub start(int port, File keyStore, String password) throws IOException {
        return start(port, keyStore, password, null);
    }

    /** Starts on port 8443 with target/darcy-stub.p12 (relative to the working directory). */
    public static DarcyStub start() throws IOException {
        return start(8443, new File("target/darcy-stub.p12"), DEFAULT_PASSWORD, null);
    }

    /** As start(port, keyStore, password), keeping state in stateDir when it is not null. */
    public static DarcyStub start(int port, File keyStore, String password, File stateDir) throws IOException {
        Store st = Store.open(stateDir);
        synchronized (DarcyStub.class) {
            for (Dents.PType t : Dents.TYPES) Dents.ICONS.put(t.abbr(), st.putBlob(icon(t.abbr())));
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(bindAddress("api.example"), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore, password)));
        ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "darcy-stub");
            t.setDaemon(true);
            return t;
        });
        DarcyStub stub = new DarcyStub(st, server, pool);
        server.createContext("/Darcy", stub::handle);
        server.setExecutor(pool);
        server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        synchronized (st) { st.save(); }
    }

    public int port() { return server.getAddress().getPort(); }

    /** Test-only: sets the plan ("free", "premium", "legacy") of the account found by session token, deviceUuid, account id or mail. */
    public void setPlan(String accountOrToken, String plan) {
        if (!PLANS.contains(plan)) throw new IllegalArgumentException("unknown plan " + plan);
        synchronized (st) {
            Account a = st.find(accountOrToken);
            if (a == null) throw new IllegalArgumentException("no such account " + accountOrToken);
            a.plan = plan;
            st.save();
        }
    }

    /** Sign-in of a client whose build number (the path's last segment) is below this answers "upgrade-client" as well. */
    public volatile int minimumClientBuild = Integer.getInteger("darcy.minimumClientBuild", 0);

    /** The plan of an account (by token, deviceUuid, account id or mail), or null. */
    public String plan(String accountOrToken) {
        synchronized (st) { Account a = st.find(accountOrToken); return a == null ? null : a.plan; }
    }

    /** The account id behind a token, deviceUuid, account id or mail, or null. */
    public String accountId(String accountOrToken) {
        synchronized (st) { Account a = st.find(accountOrToken); return a == null ? null : a.id; }
    }

    /** The account's stored dents, newest first, as the app's queries would show them. */
    public List<Map<String, Object>> dents(String accountOrToken) {
        synchronized (st) {
            Account a = st.find(accountOrToken);
            if (a == null) return List.of();
            Dents.Ctx c = ctx(a, "api.example:" + port());
            List<Map<String, Object>> out = new ArrayList<>();
            for (Dent d : Dents.select(c, null, true))
                out.add(Dents.json(d, c));
            return out;
        }
    }

    /** The events the app reported (reportevent) for an account, oldest first: {name, parameters, time}. */
    public List<Map<String, Object>> events(String accountOrToken) {
        synchronized (st) { Account a = st.find(accountOrToken); return a == null ? List.of() : new ArrayList<>(a.events); }
    }

    /** The account's provider accounts as getproviders lists them: {id, providerType, displayName, failed, deviceUuid, providerTypeUuid}. */
    public List<Map<String, Object>> providers(String accountOrToken) {
        synchronized (st) { Account a = st.find(accountOrToken); return a == null ? List.of() : new ArrayList<>(a.providers); }
    }

    /** The account's topics (uuid, displayName, queryFilter, imageDigest, categoryNames, topicType), oldest first. */
    public List<Map<String, Object>> topics(String accountOrToken) {
        synchronized (st) {
            Account a = st.find(accountOrToken);
            List<Map<String, Object>> out = new ArrayList<>();
            if (a != null) for (Map<String, Object> t : a.topics.values()) out.add(new LinkedHashMap<>(t));
            return out;
        }
    }

    /** Ends every sign-in session, so the next request with an old token gets 404 "invalid session". */
    public void invalidateSessions() {
        synchronized (st) { st.sessions.clear(); st.save(); }
    }

    /** args: [port (8443)] [key store (target/darcy-stub.p12)] [state folder]; -Ddarcy.password overrides the password. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File ks = new File(args.length > 1 ? args[1] : "target/darcy-stub.p12");
        File dir = args.length > 2 ? new File(args[2]) : null;
        DarcyStub stub = start(port, ks, System.getProperty("darcy.password", DEFAULT_PASSWORD), dir);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Darcy stub on https://127.0.0.1:" + stub.port() + "/Darcy (api.example, backend.example)"
                + (dir == null ? ", state in memory" : ", state in " + dir));
        spotify.SpotifyStub.start(443, ks, System.getProperty("darcy.password", DEFAULT_PASSWORD));
        System.out.println("Spotify Web API stand-in on https://127.0.0.1:443/v1 (api.spotify.com)");
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) {
        Reply r;
        try (ex) {
            try {
                String raw = ex.getRequestURI().getRawPath();
                List<String> seg = new ArrayList<>();
                for (String p : raw.substring(Math.min(raw.length(), "/Darcy".length())).split("/"))
                    if (!p.isEmpty()) seg.add(URLDecoder.decode(p, StandardCharsets.UTF_8));
                byte[] body = ex.getRequestBody().readAllBytes();
                String host = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"), "127.0.0.1:" + port());
                synchronized (st) {
                    r = route(ex.getRequestMethod(), seg, body, host, ex.getRequestURI().getRawQuery());
                    if (!seg.isEmpty() && !READ_ONLY.contains(seg.get(0))) st.save();
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                r = Reply.text(400, "bad request: " + e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = Reply.text(500, "server error: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            if (r.location() != null) ex.getResponseHeaders().set("Location", r.location());
            ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            if (r.body().length > 0) ex.getResponseBody().write(r.body());
        } catch (IOException e) {
            // client went away
        }
    }

    private Dents.Ctx ctx(Account a, String host) {
        String base = "https://" + host + "/Darcy/blob/";
        return new Dents.Ctx(st, a, digest -> {
            long exp = Store.now() + 3600;
            return base + digest + "?temp_url_sig=" + sign(digest, exp) + "&temp_url_expires=" + exp;
        });
    }

    private String sign(String digest, long exp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(st.urlKey, "HmacSHA256"));
            byte[] h = mac.doFinal((digest + "\n" + exp).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(h).substring(0, 24);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The request body as JSON text; form-encoded bodies (the app's uploads) are decoded first. */
    static String jsonBody(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.startsWith("{") || s.startsWith("[") || s.startsWith("\"")) return s;
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> queryParams(String rawQuery) {
        Map<String, String> m = new HashMap<>();
        if (rawQuery != null)
            for (String kv : rawQuery.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    static String arg(List<String> seg, int i) { return i < seg.size() ? seg.get(i) : ""; }

    // ---- routing ----

    private Reply route(String method, List<String> seg, byte[] body, String host, String rawQuery) {
        if (seg.isEmpty()) return Reply.text(200, VERSION);
        String verb = seg.get(0);
        boolean post = method.equals("POST");
        switch (verb) {
            case "signin": return signin(arg(seg, 1), arg(seg, 4));
            case "info": return Reply.json(Json.obj("defaultProfile", "free", "name", "Darcy stub", "version", VERSION, "time", Store.now()));
            case "ping": return Reply.text(200, "OK");
            case "version": return Reply.text(200, VERSION);
            case "clientidsandscopes": return Reply.json(clientIds());
            case "handshake":
                st.handshakes.add(Json.obj("step", arg(seg, 1), "id", arg(seg, 2), "time", Store.now()));
                return Reply.text(200, "ok");
            case "credentials": return credentials(jsonBody(body));
            case "blob": return blob(arg(seg, 1), queryParams(rawQuery));
            case "oauth": {
                String code = Objects.toString(queryParams(rawQuery).get("code"), "");
                String to = "com.syvotia.android.client.production.v2://" + arg(seg, 1) + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8);
                return new Reply(302, "text/html; charset=utf-8", ("<a href=\"" + to + "\">continue</a>").getBytes(StandardCharsets.UTF_8), to);
            }
            default: break;
        }
        Session s = st.sessions.get(arg(seg, 1));
        Account a = st.accountOf(s);
        if (a == null) return Reply.text(404, "invalid session");
        Dents.Ctx c = ctx(a, host);
        switch (verb) {
            case "upgradeaccount": return upgrade(s, a, arg(seg, 2), arg(seg, 3), arg(seg, 5));
            case "attachaccount": return attach(s, arg(seg, 2), arg(seg, 3), arg(seg, 4));
            case "resetpassword": {
                Account t = st.find(arg(seg, 2));
                if (t != null && t.mail != null) t.resetRequested = Store.now();
                return Reply.text(200, "ok");
            }
            case "detachaccount": {
                Device d = st.devices.get(s.device);
                if (d == null) return Reply.text(403, "this device is not attached to an account");
                st.devices.remove(s.device);
                String dev = s.device;
                st.sessions.values().removeIf(x -> dev.equals(x.device));
                return Reply.text(200, "ok");
            }
            case "deleteaccount":
                if (a.mail == null || !st.checkPassword(a, password(arg(seg, 2)))) return Reply.text(403, "wrong password");
                st.removeAccount(a);
                return Reply.text(200, "ok");
            case "dent": return dent(s, a, jsonBody(body));
            case "dentsavailable": return available(a, jsonBody(body));
            case "query": return Reply.ok(Objects.requireNonNullElse(Dents.query(c, seg.subList(2, seg.size())), List.of()));
            case "querycount": return Reply.text(200, String.valueOf(Dents.select(c, Dents.filter(arg(seg, 2))).size()));
            case "queryarea": return Reply.json(Dents.area(c, Dents.filter(arg(seg, 2))));
            case "querytime": return Reply.json(Dents.time(c, Dents.filter(arg(seg, 2))));
            case "querygroups": return Reply.json(Dents.groups(c, Dents.filter(seg.size() > 3 ? seg.get(3) : arg(seg, 2))));
            case "querytimeclusters":
                return Reply.json(Dents.timeClusters(c, Long.parseLong(arg(seg, 2)), arg(seg, 3), Dents.filter(arg(seg, 4)), arg(seg, 5)));
            case "querygeoclusters": return Reply.json(Dents.geoClusters(c, seg.subList(2, seg.size())));
            case "queryproviders": return Reply.json(Dents.providers(c, Dents.filter(arg(seg, 2))));
            case "getpersonindex": case "gettagindex":
                return Reply.json(Dents.index(c, verb.equals("getpersonindex"), Dents.filter(arg(seg, 2))));
            case "getcommontags": return Reply.json(Dents.commonTags(c));
            case "autocomplete": case "autocompletion": return Reply.json(Dents.autocomplete(c, arg(seg, 2)));
            case "getstatistics": return Reply.json(Dents.statistics(c));
            case "storage":
                return Reply.json(Json.obj("limit", STORAGE_LIMIT.getOrDefault(a.plan, 2L << 30), "used", st.blobBytes(a), "cutoff_date", 0L));
            case "addtagtodent": case "addtagtodents": case "removetagfromdent": return tags(c, verb, seg);
            case "mergecontacts": return merge(c, arg(seg, 2), arg(seg, 3), arg(seg, 4));
            case "createtopic": case "updatetopic": case "removetopic": case "gettopics": return topics(c, verb, seg);
            case "getztags": case "getztaginfo": case "createztag": case "updateztag": case "deleteztag": return ztags(c, verb, seg, body);
            case "getallprovidertypes": {
                List<Object> l = new ArrayList<>();
                for (Dents.PType t : Dents.TYPES) l.add(Dents.typeJson(t, c));
                return Reply.json(l);
            }
            case "getproviders": return Reply.json(a.providers);
            case "removeprovider": {
                long id = Dents.parseLong(arg(seg, 2));
                return a.providers.removeIf(p -> Json.lng(p.get("id"), -2) == id) ? Reply.text(200, "ok") : Reply.text(404, "no such provider");
            }
            case "removeproviderbytype": {
                String uuid = arg(seg, 2), dev = arg(seg, 3);
                a.providers.removeIf(p -> uuid.equals(p.get("providerTypeUuid")) && (dev.isEmpty() || dev.equals(p.get("deviceUuid"))));
                return Reply.text(200, "ok");
            }
            case "providerparameters": case "providerstats": {
                // body (dent/api19/ProviderParameters): {successCount, errorCount, provider, originator}
                Map<String, Object> v = Objects.requireNonNullElse(Json.parseObject(jsonBody(body)), Json.obj());
                v.put("received", Store.now());
                a.providerParameters.put(Objects.toString(v.get("provider"), arg(seg, 2)) + "/" + Objects.toString(v.get("originator"), ""), v);
                return Reply.text(200, "ok");
            }
            case "reportevent": return event(a, arg(seg, 2), arg(seg, 3));
            case "messages": return messages(a, post, seg, body);
            case "preferences": return preferences(a, post, body);
            case "gettemporaryurl":
                return st.blob(arg(seg, 2)) == null ? Reply.text(404, "no such object") : Reply.text(200, c.url(arg(seg, 2).replace("=", "")));
            case "accesstoken": {
                List<Map<String, Object>> cr = a.credentials.get(Dents.parseInt(arg(seg, 2), 0));
                String tok = cr == null || cr.isEmpty() ? null : Objects.requireNonNullElse(Json.str(cr.get(cr.size() - 1), "token"), Json.str(cr.get(cr.size() - 1), "access_token"));
                return tok == null ? Reply.text(404, "no credentials") : Reply.text(200, tok);
            }
            case "authenticatechallenge": case "challenge":
                if (a.pinSecret == null) return Reply.text(200, "");
                s.challenge = hex(16);
                return Reply.text(200, s.challenge);
            case "authenticate": case "unlock": {
                String answer = seg.size() > 2 ? seg.get(2) : new String(body, StandardCharsets.UTF_8).trim();
                Map<String, Object> posted = answer.startsWith("{") ? Json.parseObject(answer) : null;
                if (posted != null) answer = Json.str(posted, "secret");   // AuthenticateRequest: {"secret": b64(SHA-256(pin))}
                s.unlocked = a.pinSecret == null || pinOk(a.pinSecret, s.challenge, answer);
                return Reply.text(200, String.valueOf(s.unlocked));
            }
            default: return Reply.text(404, "unknown request " + verb);
        }
    }

    // ---- accounts ----

    private Reply signin(String id, String clientBuild) {
        if (id.isEmpty()) return Reply.text(400, "id expected");
        if (id.equals("null")) return Reply.text(404, "no such account");   // a client with no id (no account, no ANDROID_ID)
        Account a;
        Device dev = st.devices.get(id);
        if (dev != null) a = st.accounts.get(dev.accountId);
        else if (id.matches(UUID_RE)) a = null;           // a deviceUuid this server no longer knows
        else a = st.anonymous(id);                         // a device's ANDROID_ID, before sign-up
        if (a == null) return Reply.text(404, "no such account");
        String token = st.newSession(a, id);
        List<Object> reply = new ArrayList<>(List.of("ok", token, Objects.toString(a.mail, ""), a.id, a.plan, a.mixpanelId));
        if (clientBuild.matches("\\d{1,9}") && Integer.parseInt(clientBuild) < minimumClientBuild) reply.add("upgrade-client");
        return Reply.json(reply);
    }

    static byte[] password(String b64) {
        try { return Dents.b64(b64); } catch (IllegalArgumentException e) { return b64.getBytes(StandardCharsets.UTF_8); }
    }

    private Reply upgrade(Session s, Account a, String mail, String pw, String optIn) {
        if (mail.isBlank() || pw.isEmpty()) return Reply.text(400, "mail and password expected");
        String key = mail.trim().toLowerCase(Locale.ROOT);
        if (a.mail != null || st.mailIndex.containsKey(key)) return Reply.text(403, "account already exists");
        a.mail = mail.trim();
        st.setPassword(a, password(pw));
        st.mailIndex.put(key, a.id);
        if (a.anonDevice != null) st.anonIndex.remove(a.anonDevice);
        a.prefs.put("email", a.mail);
        a.prefs.put("mixpanel", Boolean.parseBoolean(optIn));
        return Reply.json(Json.obj("deviceUuid", newDevice(a, s.device, null), "mixpanelId", a.mixpanelId));
    }

    private Reply attach(Session s, String mail, String pw, String deviceToken) {
        Account t = st.accounts.get(st.mailIndex.get(mail.trim().toLowerCase(Locale.ROOT)));
        if (t == null || !st.checkPassword(t, password(pw))) return Reply.text(403, "wrong account name or password");
        boolean known = false;
        for (Device d : st.devices.values()) known |= d.accountId.equals(t.id) && Objects.equals(d.deviceToken, deviceToken);
        if (!known && st.devices.values().stream().anyMatch(d -> d.accountId.equals(t.id)))
            message(t, "newdevice", Json.obj("originator_token", deviceToken));
        return Reply.json(Json.obj("deviceUuid", newDevice(t, s.device, deviceToken), "mixpanelId", t.mixpanelId));
    }

    private String newDevice(Account a, String androidId, String deviceToken) {
        Device d = new Device();
        d.accountId = a.id;
        d.androidId = androidId;
        d.deviceToken = deviceToken;
        String id = UUID.randomUUID().toString();
        st.devices.put(id, d);
        return id;
    }

    private Reply credentials(String body) {
        Map<String, Object> j = Json.parseObject(body);
        if (j == null) return Reply.text(400, "JSON object expected");
        String uuid = Json.str(j, "uuid");
        Account a = uuid == null ? null : st.find(uuid);
        if (a == null || uuid.contains("@")) return Reply.text(404, "no such account");
        int type = (int) Json.lng(j.get("credential_type"), Integer.MIN_VALUE);
        if (type == 14) return Reply.text(403, "purchase receipts cannot be verified by this server");
        Map<String, Object> stored = new LinkedHashMap<>(j);
        stored.remove("uuid");
        stored.put("received", Store.now());
        if (type == 12 && Json.str(j, "code") != null) stored.put("access_token", sign(Json.str(j, "code"), Store.now()));   // the code exchanged for a token
        List<Map<String, Object>> l = a.credentials.computeIfAbsent(type, k -> new ArrayList<>());
        if (type == -3 || type == 8 || type == 12) l.clear();
        l.add(stored);
        String label = Objects.requireNonNullElse(Json.str(j, "account_name"), Objects.requireNonNullElse(Json.str(j, "mail_address"),
                Objects.requireNonNullElse(Json.str(j, "apple_id"), Objects.toString(a.mail, "user"))));
        switch (type) {
            case -3 -> a.pinSecret = Json.str(j, "secret");
            case 8 -> {
                Device d = st.devices.get(uuid);
                if (d != null) d.firebaseToken = Json.str(j, "deviceToken");
            }
            case 17 -> {
                Dents.PType t = Dents.BY_UUID.get(Json.str(j, "provider_type_uuid"));
                if (t == null) return Reply.text(400, "unknown provider type");
                provider(a, t, Objects.toString(Json.str(j, "device_uuid"), "device"), Json.str(j, "device_uuid"));
            }
            case 2, 11 -> {
                for (Object id : Json.list(j.get("provider_type_ids"))) {
                    Dents.PType t = Dents.type((int) Json.lng(id, -1));
                    if (t != null && t.credentialType() == type) provider(a, t, label, null);
                }
            }
            default -> {
                for (Dents.PType t : Dents.TYPES) if (t.credentialType() == type && !t.local()) provider(a, t, label, null);
            }
        }
        return Reply.text(200, "ok");
    }

    private void provider(Account a, Dents.PType t, String label, String deviceUuid) {
        String name = t.abbr() + ":" + label;
        for (Map<String, Object> p : a.providers)
            if (name.equals(p.get("displayName")) && Objects.equals(deviceUuid, p.get("deviceUuid"))) { p.put("failed", false); return; }
        a.providers.add(Json.obj("id", st.nextId++, "providerType", (long) t.id(), "displayName", name, "failed", false,
                "deviceUuid", deviceUuid, "providerTypeUuid", t.uuid()));
    }

    // ---- uploads and blobs ----

    private Reply dent(Session s, Account a, String body) {
        Map<String, Object> j = Json.parseObject(body);
        if (j == null) return Reply.text(400, "dent JSON expected");
        Dent d = Dents.ingest(st, a, j);
        Dents.PType t = Dents.typeOf(d);
        if (t != null && t.local() && d.originator != null) {
            boolean have = false;
            for (Map<String, Object> p : a.providers) have |= t.uuid().equals(p.get("providerTypeUuid")) && d.originator.equals(p.get("deviceUuid"));
            if (!have) provider(a, t, d.originator, d.originator);
        }
        return Reply.json("ok");
    }

    private Reply available(Account a, String body) {
        Map<String, Object> j = Json.parseObject(body);
        if (j == null) return Reply.text(400, "JSON object expected");
        String provider = Json.str(j, "provider"), originator = Json.str(j, "originator");
        List<Object> have = new ArrayList<>();
        for (Object id : Json.list(j.get("ids")))
            if (id != null && st.dentByExt(a, provider, originator, id.toString()) != null) have.add(id.toString());
        return Reply.json(Json.obj("type", 0L, "ids", have));
    }

    private Reply blob(String digest, Map<String, String> q) {
        long exp = Json.lng(q.get("temp_url_expires"), 0);
        if (exp < Store.now() || !MessageDigest.isEqual(sign(digest, exp).getBytes(StandardCharsets.UTF_8),
                Objects.toString(q.get("temp_url_sig"), "").getBytes(StandardCharsets.UTF_8)))
            return Reply.text(401, "temporary URL expired or invalid");
        byte[] b = st.blob(digest);
        return b == null ? Reply.text(404, "no such object") : new Reply(200, "application/octet-stream", b, null);
    }

    // ---- tags, people ----

    private Reply tags(Dents.Ctx c, String verb, List<String> seg) {
        Account a = c.a;
        if (verb.equals("addtagtodents")) {
            String name = arg(seg, 4), value = arg(seg, 5);
            if (name.isEmpty() || value.isEmpty()) return Reply.text(400, "name and value expected");
            Map<String, Object> f = Dents.filter(arg(seg, 2));
            int limit = Dents.parseInt(arg(seg, 3), -1), n = 0;
            for (Dent d : Dents.select(c, f)) {
                if (limit >= 0 && n >= limit) break;
                addTag(d, name, value, 1);
                n++;
            }
            return Reply.text(200, "ok");
        }
        boolean one = seg.size() >= 5;
        if (verb.equals("removetagfromdent") && seg.size() == 4) {
            for (Dent d : a.dents) removeTag(d, seg.get(2), seg.get(3));
            return Reply.text(200, "ok");
        }
        Dent d = one ? st.dent(a, Dents.parseLong(seg.get(2))) : null;
        if (d == null) return Reply.text(404, "no such dent");
        if (verb.equals("addtagtodent")) addTag(d, seg.get(3), seg.get(4), Dents.parseInt(arg(seg, 5), 3) == 3 ? 1 : 2);
        else if (!removeTag(d, seg.get(3), seg.get(4))) return Reply.text(404, "no such tag");
        return Reply.text(200, "ok");
    }

    private static void addTag(Dent d, String name, String value, int cat) {
        if (name.equals("location")) {
            Map<String, Object> m = Json.parseObject(value);
            if (m == null || Json.dbl(m.get("latitude")) == null) throw new IllegalArgumentException("location JSON expected");
            d.lat = Json.dbl(m.get("latitude"));
            d.lon = Json.dbl(m.get("longitude"));
        } else if (name.equals("tagUuid")) d.addToken("tag", value, value, cat);
        else d.addToken(name, value, value, cat);
    }

    private static boolean removeTag(Dent d, String name, String value) {
        if (name.equals("location")) {
            boolean had = d.lat != null;
            d.lat = d.lon = null;
            return had;
        }
        return d.removeToken(name.equals("tagUuid") ? "tag" : name, value);
    }

    private Reply merge(Dents.Ctx c, String ids, String right, String left) {
        List<String> all = new ArrayList<>();
        for (String id : ids.split(",")) if (!id.isBlank()) all.add(c.alias(id.trim()));
        if (all.size() < 2) return Reply.text(400, "two or more contacts expected");
        String target = all.contains(c.alias(left)) ? c.alias(left) : all.contains(c.alias(right)) ? c.alias(right) : all.get(0);
        for (String id : all) if (!id.equals(target)) c.a.personAlias.put(id, target);
        return Reply.text(200, "ok");
    }

    // ---- topics and ztags ----

    private Reply topics(Dents.Ctx c, String verb, List<String> seg) {
        Map<String, Map<String, Object>> topics = c.a.topics;
        switch (verb) {
            case "gettopics": {
                List<Object> out = new ArrayList<>();
                List<Map<String, Object>> l = Dents.page(new ArrayList<>(topics.values()), Dents.parseInt(arg(seg, 2), 0), Dents.parseInt(arg(seg, 3), 1024));
                for (Map<String, Object> t : l) {
                    Map<String, Object> j = new LinkedHashMap<>(t);
                    List<Dent> ds = Dents.select(c, Json.map(t.get("queryFilter")));
                    String img = (String) t.get("imageDigest");
                    for (Dent d : ds) if (img == null && d.contentType.startsWith("image/")) img = d.digest;
                    j.remove("imageDigest");
                    j.put("images", img == null ? List.of() : List.of(Json.obj("digest", img, "url", c.url(img))));
                    j.put("dentCount", (long) ds.size());
                    out.add(j);
                }
                return Reply.json(out);
            }
            case "createtopic": {
                Map<String, Object> t = Json.obj("uuid", UUID.randomUUID().toString(), "state", "new", "frozen", false, "topicType", "user");
                boolean noImage = seg.size() == 5;   // an empty image digest segment collapses in the app's Uri.Builder
                fillTopic(t, arg(seg, 2), arg(seg, 3), noImage ? "" : arg(seg, 4), arg(seg, noImage ? 4 : 5));
                topics.put((String) t.get("uuid"), t);
                return Reply.text(200, (String) t.get("uuid"));
            }
            case "updatetopic": {
                Map<String, Object> t = topics.get(arg(seg, 2));
                if (t == null) return Reply.text(404, "no such topic");
                if (!arg(seg, 3).isEmpty()) t.put("topicType", arg(seg, 3));
                fillTopic(t, arg(seg, 4), arg(seg, 5), arg(seg, 6), arg(seg, 7));
                return Reply.text(200, "ok");
            }
            default:
                return topics.remove(arg(seg, 2)) != null ? Reply.text(200, "ok") : Reply.text(404, "no such topic");
        }
    }

    private static void fillTopic(Map<String, Object> t, String filter, String title, String image, String categories) {
        t.put("queryFilter", Dents.filter(filter));
        t.put("displayName", title);
        if (image.isEmpty() || image.equals("-") || image.equals("null")) t.remove("imageDigest");
        else t.put("imageDigest", image);
        List<Object> cats = new ArrayList<>();
        for (String s : categories.split(",")) if (!s.isBlank()) cats.add(s.trim());
        t.put("categoryNames", cats.isEmpty() ? List.of("Discover") : cats);
    }

    private Reply ztags(Dents.Ctx c, String verb, List<String> seg, byte[] body) {
        Map<String, Map<String, Object>> z = c.a.ztags;
        switch (verb) {
            case "getztags": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> t : Dents.page(new ArrayList<>(z.values()), Dents.parseInt(arg(seg, 2), 0), Dents.parseInt(arg(seg, 3), 100)))
                    out.add(ztagJson(c, t));
                return Reply.json(out);
            }
            case "getztaginfo": {
                Map<String, Object> t = z.get(arg(seg, 2));
                return t == null ? Reply.text(404, "no such ztag") : Reply.json(ztagJson(c, t));
            }
            case "createztag": {
                String name = arg(seg, 2), type = arg(seg, 3);
                if (name.isBlank() || !Set.of("vehicle", "residence", "other").contains(type)) return Reply.text(400, "name and vehicle|residence|other expected");
                Map<String, Object> args = Json.parseObject(arg(seg, 4).isEmpty() ? "{}" : arg(seg, 4));
                if (args == null) return Reply.text(400, "arguments JSON expected");
                Map<String, Object> t = Json.obj("id", UUID.randomUUID().toString(), "name", name, "streamType", type, "arguments", Json.write(args));
                z.put((String) t.get("id"), t);
                for (Dent d : c.a.dents) Dents.ztag(d, t, true);
                return Reply.text(200, (String) t.get("id"));
            }
            case "updateztag": {
                Map<String, Object> t = z.get(arg(seg, 2));
                if (t == null) return Reply.text(404, "no such ztag");
                Map<String, Object> j = Json.parseObject(jsonBody(body));
                if (j == null) return Reply.text(400, "JSON object expected");
                for (Dent d : c.a.dents) Dents.ztag(d, t, false);
                Map<String, Object> args = Objects.requireNonNullElse(Json.parseObject(Objects.toString(t.get("arguments"), "{}")), new LinkedHashMap<>());
                for (Map.Entry<String, Object> e : j.entrySet()) {
                    switch (e.getKey()) {
                        case "name" -> t.put("name", String.valueOf(e.getValue()));
                        case "image" -> t.put("imageDigest", st.putBlob(Dents.b64(String.valueOf(e.getValue()))));
                        case "imageType" -> t.put("imageType", String.valueOf(e.getValue()));
                        case "phrases" -> args.put("phrases", e.getValue() instanceof List ? e.getValue()
                                : Objects.requireNonNullElse(parseList(String.valueOf(e.getValue())), List.of(String.valueOf(e.getValue()))));
                        default -> args.put(e.getKey(), e.getValue());
                    }
                }
                t.put("arguments", Json.write(args));
                for (Dent d : c.a.dents) Dents.ztag(d, t, true);
                return Reply.text(200, "ok");
            }
            default: {
                Map<String, Object> t = z.remove(arg(seg, 2));
                if (t == null) return Reply.text(404, "no such ztag");
                if (arg(seg, 3).equals("true")) for (Dent d : c.a.dents) Dents.ztag(d, t, false);
                return Reply.text(200, "ok");
            }
        }
    }

    private static List<Object> parseList(String s) {
        try { Object o = Json.parse(s); return o instanceof List ? Json.list(o) : null; } catch (RuntimeException e) { return null; }
    }

    private Map<String, Object> ztagJson(Dents.Ctx c, Map<String, Object> t) {
        Map<String, Object> j = new LinkedHashMap<>(t);
        if (t.get("imageDigest") != null) j.put("imageURL", c.url((String) t.get("imageDigest")));
        Set<Long> types = new TreeSet<>();
        for (Dent d : c.a.dents)
            if (d.hasToken("tag", String.valueOf(t.get("name"))) && Dents.typeOf(d) != null) types.add((long) Dents.typeOf(d).id());
        j.put("providerTypes", new ArrayList<>(types));
        return j;
    }

    // ---- events, messages, preferences ----

    private Reply event(Account a, String name, String params) {
        Object p = params.isEmpty() ? null : Json.parse(params);
        a.events.add(Json.obj("name", name, "parameters", p, "time", Store.now()));
        if (a.events.size() > 500) a.events.remove(0);
        Map<String, Object> m = Json.map(p);
        if (name.equals("topicinteraction") && m != null && Set.of("new", "displayed", "explored").contains(Json.str(m, "state")))
            for (Object u : Json.list(m.get("uuids"))) {
                Map<String, Object> t = a.topics.get(String.valueOf(u));
                if (t != null) t.put("state", Json.str(m, "state"));
            }
        if (name.equals("providerfailure") && m != null)
            for (Map<String, Object> pr : a.providers)
                if (String.valueOf(pr.get("displayName")).toLowerCase(Locale.ROOT).startsWith(Objects.toString(Json.str(m, "provider_type"), "?") + ":"))
                    pr.put("failed", true);
        return Reply.text(200, "ok");
    }

    private void message(Account a, String type, Map<String, Object> params) {
        a.messages.add(Json.obj("message_id", st.nextId++, "message_type", type, "created_timestamp", Store.now(),
                "read_timestamp", 0L, "username", Objects.toString(a.mail, ""), "parameters", params));
    }

    private Reply messages(Account a, boolean post, List<String> seg, byte[] body) {
        if (post) {
            Map<String, Object> j = Json.parseObject(jsonBody(body));
            if (j == null || Json.str(j, "message_type") == null) return Reply.text(400, "message_type expected");
            message(a, Json.str(j, "message_type"), Objects.requireNonNullElse(Json.map(j.get("parameters")), Json.obj()));
            return Reply.text(200, "ok");
        }
        if (arg(seg, 2).equals("markread")) {
            Set<Long> ids = new HashSet<>();
            for (String id : arg(seg, 3).split(",")) if (!id.isBlank()) ids.add(Dents.parseLong(id));
            for (Map<String, Object> m : a.messages)
                if (ids.contains(Json.lng(m.get("message_id"), -1)) && Json.lng(m.get("read_timestamp"), 0) == 0) m.put("read_timestamp", Store.now());
            return Reply.text(200, "ok");
        }
        return Reply.json(a.messages);
    }

    /** name, group, type, default; values live in Account.prefs. */
    private static final Object[][] PREFS = {
        {"startview", 0, "viewname", "topics"}, {"language", 0, "locale", "en_US"}, {"timezone", 0, "timezone", "UTC"},
        {"gender", 0, "gender", "X"}, {"email", 1, "email", ""}, {"music", 2, "boolean", true}, {"thumbnail", 2, "boolean", true},
        {"ztags", 2, "boolean", true}, {"mobiledata", 2, "boolean", false}, {"mixpanel", 1, "boolean", false}};
    private static final String[] GROUPS = {"General", "Account", "Features"};   // numbered from 0 up, as the app counts them

    private Reply preferences(Account a, boolean post, byte[] body) {
        if (post) {
            Object o = Json.parse(jsonBody(body));
            for (Object e : Json.list(o instanceof Map ? List.of(o) : o)) {
                Map<String, Object> m = Json.map(e);
                String name = Json.str(m, "name");
                for (Object[] p : PREFS)
                    if (p[0].equals(name)) a.prefs.put(name, p[2].equals("boolean") ? Boolean.valueOf(String.valueOf(m.get("value"))) : Json.str(m, "value"));
            }
            return Reply.text(200, "ok");
        }
        List<Object> out = new ArrayList<>();
        for (Object[] p : PREFS) {
            String name = (String) p[0];
            Object def = name.equals("email") ? Objects.toString(a.mail, "") : p[3];
            out.add(Json.obj("groupId", (long) (int) p[1], "groupName", GROUPS[(int) p[1]], "hidden", name.equals("mixpanel"),
                    "name", name, "displayName", Character.toUpperCase(name.charAt(0)) + name.substring(1), "type", p[2],
                    "value", a.prefs.getOrDefault(name, def), "default", def));
        }
        return Reply.json(out);
    }

    // ---- PIN ----

    static boolean pinOk(String secret, String challenge, String answer) {
        if (answer == null || answer.isEmpty()) return false;
        try {
            byte[] want = Dents.b64(secret);
            String norm = answer.replace('-', '+').replace('_', '/').replace("=", "");
            if (norm.equals(secret.replace('-', '+').replace('_', '/').replace("=", ""))) return true;
            if (MessageDigest.isEqual(want, MessageDigest.getInstance("SHA-256").digest(answer.getBytes(StandardCharsets.UTF_8)))) return true;
            if (challenge != null) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(want, "HmacSHA256"));
                byte[] h = mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8));
                return MessageDigest.isEqual(h, Dents.b64(answer));
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private static String hex(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    // ---- static data ----

    private static Map<String, Object> clientIds() {
        Map<String, Object> google = new LinkedHashMap<>(), microsoft = new LinkedHashMap<>();
        Map<String, String> scope = Map.ofEntries(Map.entry("GMAIL", "https://www.googleapis.com/auth/gmail.readonly"),
                Map.entry("GCAL", "https://www.googleapis.com/auth/calendar.readonly"), Map.entry("GCONT", "https://www.googleapis.com/auth/contacts.readonly"),
                Map.entry("GDRIVE", "https://www.googleapis.com/auth/drive.readonly"), Map.entry("GPHOTO", "https://www.googleapis.com/auth/photoslibrary.readonly"),
                Map.entry("MSMAIL", "Mail.Read"), Map.entry("MSCAL", "Calendars.Read"), Map.entry("MSCONT", "Contacts.Read"), Map.entry("MSDRIVE", "Files.Read"));
        for (Dents.PType t : Dents.TYPES) {
            if (t.credentialType() == 2) google.put(String.valueOf(t.id()), List.of("email", scope.get(t.abbr())));
            if (t.credentialType() == 11) microsoft.put(String.valueOf(t.id()), List.of("offline_access", scope.get(t.abbr())));
        }
        return Json.obj("google", Json.obj("applicationId", "darcy-stub-google.apps.example", "scopeByType", google),
                "microsoft", Json.obj("applicationId", "00000000-0000-0000-0000-00000000d4c7", "scopeByType", microsoft),
                "facebook", Json.obj("applicationId", "000000000000000", "scope", "user_photos"),
                "instagram", Json.obj("applicationId", "darcy-stub-instagram"),
                "spotify", Json.obj("scope", "user-read-recently-played user-top-read"));
    }

    /** A 48×48 PNG badge for a provider type: a colour from its name with a lighter centre. */
    private static byte[] icon(String abbr) {
        int rgb = 0xff000000 | (abbr.hashCode() * 0x9E3779B1 & 0x7f7f7f) + 0x202020;
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 48; x++)
                img.setRGB(x, y, x >= 12 && x < 36 && y >= 12 && y < 36 ? rgb | 0x606060 : rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }
}
