// Stand-in for the camera cloud (api.*.cloudcam.example, push-api-test, docs portal, firmware host) for tests and the host run (not the real service).
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * One in-memory store for every region host. Answers are JSON with HTTP 200 and a "code" field
 * (200 ok, 400/500 with a "message" key the app maps to an error, 401 for an unknown super-token),
 * because HttpUtils turns any other HTTP status into "-1". Start with {@link #start()}; the host
 * names reach it through -Djdk.net.hosts.file=stubs/hosts.
 */
public final class CloudServer {
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static CloudServer instance;

    private final HttpServer server;

    // ---- state, guarded by LOCK ----
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, Integer> sessions = new LinkedHashMap<>();          // token -> uid
    private static final Map<String, String[]> pendingCodes = new LinkedHashMap<>();    // account -> {purpose, code}
    private static final Map<String, String> lastCodes = new LinkedHashMap<>();
    private static final List<Binding> bindings = new ArrayList<>();
    private static final Map<String, String> secrets = new LinkedHashMap<>();           // did -> device secret
    private static final Map<String, List<Map<String, Object>>> messages = new LinkedHashMap<>();
    private static final Map<String, List<Map<String, Object>>> media = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    private static final Map<String, String> firmware = new LinkedHashMap<>();          // pid -> update.json
    private static int nextUid = 10001, nextBindingId = 1, nextOrder = 1;
    private static long nextMessageId = 1, nextMediaId = 1;

    private static final class Account {
        final String name;
        final int uid;
        String pwd;
        int push = 1;
        final Map<String, Map<String, Object>> deviceTokens = new LinkedHashMap<>();
        Account(String name, int uid) { this.name = name; this.uid = uid; }
    }

    private static final class Binding {
        final int id;
        final String account, did;
        String name, password;
        Object custom = new LinkedHashMap<String, Object>();
        final long created = System.currentTimeMillis() / 1000;
        Binding(int id, String account, String did) { this.id = id; this.account = account; this.did = did; }
    }

    private CloudServer(HttpServer server) { this.server = server; }

    /**
     * Starts the server once per JVM, port 80 unless -Dcloud.port says otherwise, on the address
     * that the hosts file gives the cloud's names (127.0.0.1 in stubs/hosts; another hosts file can
     * point a second run elsewhere in 127.0.0.0/8).
     */
    public static synchronized CloudServer start() {
        if (instance != null) return instance;
        int port = Integer.getInteger("cloud.port", 80);
        String host = "127.0.0.1";
        try {
            host = java.net.InetAddress.getByName("api.china.cloudcam.example").getHostAddress();
            HttpServer s = HttpServer.create(new InetSocketAddress(host, port), 0);
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "cloud-stub"); t.setDaemon(true); return t; }));
            s.createContext("/", CloudServer::handle);
            // The dispatcher thread takes the daemon flag of the thread that starts it, so a
            // daemon starter keeps the stand-in from holding the JVM open.
            Thread starter = new Thread(s::start, "cloud-stub-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            instance = new CloudServer(s);
            log("listening on " + host + ":" + port);
            return instance;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cloud stand-in cannot listen on " + host + ":" + port, e);
        }
    }

    public static synchronized void stop() {
        if (instance != null) instance.server.stop(0);
        instance = null;
    }

    public static synchronized int port() {
        return instance == null ? -1 : instance.server.getAddress().getPort();
    }

    /** Forgets every account, session, device, message, order and firmware entry. */
    public static void reset() {
        synchronized (LOCK) {
            accounts.clear(); sessions.clear(); pendingCodes.clear(); lastCodes.clear();
            bindings.clear(); secrets.clear(); messages.clear(); media.clear();
            orders.clear(); firmware.clear();
        }
    }

    // ---- accessors for tests ----

    /** The last verification code sent to this account (register or reset), or null. */
    public static String lastCode(String account) {
        synchronized (LOCK) { return lastCodes.get(account); }
    }

    /** Registers an account directly, as if it had gone through the code flow. Returns its uid. */
    public static int addAccount(String account, String password) {
        synchronized (LOCK) {
            Account a = accounts.computeIfAbsent(account, k -> new Account(k, nextUid++));
            a.pwd = md5(password);
            return a.uid;
        }
    }

    public static List<String> deviceTokens(String account) {
        synchronized (LOCK) {
            Account a = accounts.get(account);
            return a == null ? new ArrayList<>() : new ArrayList<>(a.deviceTokens.keySet());
        }
    }

    /** Adds an alarm message (md, fd, od, hmshp, cry, io, adc, temp, db) stamped now. */
    public static long addMessage(String did, String msgType) {
        return addMessage(did, msgType, System.currentTimeMillis() / 1000);
    }

    /** Adds an alarm message at a UTC time in seconds; a "db" message also gets its doorbell file. */
    public static long addMessage(String did, String msgType, long utcSeconds) {
        synchronized (LOCK) { return putMessage(did, msgType, utcSeconds, defaultZone()); }
    }

    /** Stores update.json for a product id, served at /comdownload/ipc_firmware/&lt;pid&gt;/update.json. */
    public static void putUpdateJson(String pid, String json) {
        Json.parse(json);
        synchronized (LOCK) { firmware.put(pid, json); }
    }

    /** Stores an update.json announcing this version for a product id. */
    public static void setFirmware(String pid, String version) {
        putUpdateJson(pid, Json.write(map("app_ver", version, "app_name", "app_" + version + ".bin",
                "sys_ver", version, "sys_name", "sys_" + version + ".bin")));
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (host.equals("firmware.example")) {
                firmwareFile(ex, path);
            } else if (host.equals("www.docs-portal.example")) {
                docsPage(ex, path);
            } else if (path.startsWith("/media/")) {
                mediaFile(ex, path);
            } else {
                Map<String, Object> req = body.length == 0 ? new LinkedHashMap<>()
                        : asMap(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String base = "http://" + (host.isEmpty() ? "api.china.cloudcam.example" : host)
                        + (port() == 80 ? "" : ":" + port());
                Map<String, Object> answer;
                synchronized (LOCK) {
                    answer = api(path, q, req, ex.getRequestHeaders().getFirst("super-token"), base);
                }
                if (answer == null) {
                    log(ex.getRequestMethod() + " " + host + path + " -> 404");
                    send(ex, 404, "application/json", Json.write(err(404, "not.found")).getBytes(StandardCharsets.UTF_8));
                } else {
                    log(ex.getRequestMethod() + " " + host + path + " -> " + answer.get("code")
                            + (answer.containsKey("message") && !"success".equals(answer.get("message")) ? " " + answer.get("message") : ""));
                    send(ex, 200, "application/json;charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            send(ex, 200, "application/json", Json.write(err(500, "system.error")).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, Object> api(String path, Map<String, String> q, Map<String, Object> req, String superToken, String base) {
        switch (path) {
            case "/passport/registerCode": return sendCode(req, "register");
            case "/passport/resetCode": return sendCode(req, "reset");
            case "/passport/register": return register(req);
            case "/passport/resetPassword": return resetPassword(req);
            case "/passport/login": return login(req);
            default: break;
        }
        Account acc = accountFor(superToken);
        if (acc == null) return path.matches("/(passport|push|device|wallet)/.*") ? err(401, "token.is.invalid") : null;
        String did = q.containsKey("did") ? q.get("did") : str(req, "did");
        Binding b = did == null ? null : binding(acc.name, did);
        switch (path) {
            case "/passport/updatePassword":
                if (!acc.pwd.equalsIgnoreCase(str(req, "oldPassword"))) return err(400, "incorrect.username.or.password");
                acc.pwd = str(req, "newPassword");
                return ok(null);
            case "/passport/logoff":
                if (!acc.pwd.equalsIgnoreCase(str(req, "password"))) return err(400, "incorrect.username.or.password");
                accounts.remove(acc.name);
                sessions.values().removeIf(uid -> uid == acc.uid);
                bindings.removeIf(x -> x.account.equals(acc.name));
                log("account " + acc.name + " deleted");
                return ok(null);
            case "/passport/deviceToken":
                if (isEmpty(str(req, "deviceToken"))) return err(400, "device.token.is.empty");
                acc.deviceTokens.put(str(req, "deviceToken"), req);
                return ok(null);
            case "/passport/push": {
                String line = acc.name + (acc.push == 1 ? "" : " (push off, not sent)") + ": " + q.get("title")
                        + " / " + q.get("content") + " / " + q.get("extra");
                log("push to " + line);
                return ok(null);
            }
            case "/push/status":
                return ok(map("status", acc.push));
            case "/push/switch": {
                long s = lng(req, "status", -1);
                if (s != 0 && s != 1) return err(400, "invalid.status");
                acc.push = (int) s;
                return ok(null);
            }
            case "/device/bind": {
                if (isEmpty(did)) return err(400, "did.is.empty");
                if (b != null) return err(400, "bind.repeat");
                b = new Binding(nextBindingId++, acc.name, did);
                b.name = isEmpty(str(req, "name")) ? did : str(req, "name");
                b.password = str(req, "password") == null ? "" : str(req, "password");
                bindings.add(b);
                secrets.computeIfAbsent(did, k -> hex(8));
                if (!messages.containsKey(did)) seedMessages(did);
                return ok(device(b));
            }
            case "/device/unbind":
                if (b == null) return err(400, "unbind.repeat");
                bindings.remove(b);
                return ok(null);
            case "/device/list": {
                int page = (int) Math.max(1, lng(q, "page", 1));
                int size = (int) Math.max(1, lng(q, "pageSize", 20));
                List<Object> all = new ArrayList<>();
                for (Binding x : bindings) if (x.account.equals(acc.name)) all.add(device(x));
                int from = Math.min(all.size(), (page - 1) * size);
                return ok(new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
            }
            case "/device/modify":
                if (b == null) return err(400, "device.is.not.bound");
                if (req.containsKey("cloudStorageStatus") && lng(req, "cloudStorageStatus", 0) != 0) {
                    return err(400, "cloud.storage.not.purchased");
                }
                if (str(req, "name") != null) b.name = str(req, "name");
                if (str(req, "password") != null) b.password = str(req, "password");
                if (req.containsKey("userCustomJson")) b.custom = req.get("userCustomJson");
                return ok(device(b));
            case "/device/info":
                return b == null ? err(400, "device.is.not.bound") : ok(device(b));
            case "/device/report/descList": {
                if (b == null) return err(400, "device.is.not.bound");
                long before = lng(q, "id", Long.MAX_VALUE);
                int size = (int) Math.min(100, Math.max(1, lng(q, "pageSize", 20)));
                List<Object> out = new ArrayList<>();
                List<Map<String, Object>> l = messages.getOrDefault(did, new ArrayList<>());
                for (int i = l.size() - 1; i >= 0 && out.size() < size; i--) {
                    Map<String, Object> m = l.get(i);
                    if (Long.parseLong((String) m.get("id")) < before) out.add(withUrl(m, base));
                }
                return ok(out);
            }
            case "/device/media/list": {
                if (b == null) return err(400, "device.is.not.bound");
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> m : matchingMedia(did, q)) {
                    Map<String, Object> c = new LinkedHashMap<>(m);
                    c.remove("zone");
                    c.put("url", base + "/media/file/" + m.get("id"));
                    out.add(c);
                }
                return ok(map("list", out, "total", out.size()));
            }
            case "/device/media/remove": {
                if (b == null) return err(400, "device.is.not.bound");
                Map<String, String> f = new LinkedHashMap<>();
                for (String k : new String[] {"fileType", "label", "startTime", "endTime"}) f.put(k, str(req, k));
                media.getOrDefault(did, new ArrayList<>()).removeAll(matchingMedia(did, f));
                return ok(null);
            }
            case "/wallet/order": {
                // Nothing is ever paid here: a new order and a PayPal confirmation both stay unpaid.
                String id = str(req, "appOrderId");
                Map<String, Object> o = id == null ? null : orders.get(id);
                if (id != null && o == null) return err(400, "order.is.not.exist");
                if (o == null) {
                    id = "ORD" + System.currentTimeMillis() + (nextOrder++);
                    o = map("appOrderId", id, "did", str(req, "did"), "goodId", req.get("goodId"),
                            "currency", str(req, "currency"), "payChannel", str(req, "payChannel"),
                            "status", "unpaid", "payStatus", 0);
                    orders.put(id, o);
                }
                return ok(o);
            }
            case "/wallet/order/acquire": {
                Map<String, Object> o = orders.get(str(req, "appOrderId"));
                return o == null ? err(400, "order.is.not.exist") : ok(o);
            }
            case "/wallet/card/check":
            case "/wallet/card/active":
                return err(400, "card.is.not.exist");
            case "/wallet/good/cloudStorage/goodList":
            case "/wallet/order/cloudStorage/detailList":
                return ok(new ArrayList<>());
            default:
                return null;
        }
    }

    // ---- passport ----

    private static Map<String, Object> sendCode(Map<String, Object> req, String purpose) {
        String account = account(req);
        Map<String, Object> bad = checkAccount(req, account);
        if (bad != null) return bad;
        if (purpose.equals("register") && accounts.containsKey(account)) return registered(req);
        if (purpose.equals("reset") && !accounts.containsKey(account)) return err(400, "account.has.not.been.registered");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        pendingCodes.put(account, new String[] {purpose, code});
        lastCodes.put(account, code);
        log("code for " + account + ": " + code);
        return ok(null);
    }

    private static Map<String, Object> register(Map<String, Object> req) {
        String account = account(req);
        Map<String, Object> bad = checkAccount(req, account);
        if (bad != null) return bad;
        if (accounts.containsKey(account)) return registered(req);
        bad = useCode(account, "register", str(req, "code"));
        if (bad != null) return bad;
        if (isEmpty(str(req, "password"))) return err(400, "password.is.empty");
        Account a = new Account(account, nextUid++);
        a.pwd = str(req, "password");
        accounts.put(account, a);
        log("account " + account + " registered, uid " + a.uid);
        return ok(null);
    }

    private static Map<String, Object> resetPassword(Map<String, Object> req) {
        String account = account(req);
        Account a = account == null ? null : accounts.get(account);
        if (a == null) return err(400, "account.has.not.been.registered");
        Map<String, Object> bad = useCode(account, "reset", str(req, "code"));
        if (bad != null) return bad;
        if (isEmpty(str(req, "newPassword"))) return err(400, "password.is.empty");
        a.pwd = str(req, "newPassword");
        sessions.values().removeIf(uid -> uid == a.uid);
        return ok(null);
    }

    private static Map<String, Object> login(Map<String, Object> req) {
        String account = str(req, "passport") == null ? "" : str(req, "passport").trim();
        if (account.isEmpty()) return err(400, "passport.is.empty");
        Account a = accounts.get(account);
        if (a == null) return err(400, "account.has.not.been.registered");
        if (!a.pwd.equalsIgnoreCase(str(req, "password"))) return err(400, "incorrect.username.or.password");
        // One session per account: an older token now answers 401 ("logged in elsewhere").
        sessions.values().removeIf(uid -> uid == a.uid);
        String token = hex(16);
        sessions.put(token, a.uid);
        return ok(map("token", token, "uid", a.uid, "issueTime", System.currentTimeMillis(), "passport", a.name));
    }

    private static String account(Map<String, Object> req) {
        String a = str(req, "mapValue") != null ? str(req, "mapValue") : str(req, "passport");
        return a == null ? null : a.trim();
    }

    private static Map<String, Object> checkAccount(Map<String, Object> req, String account) {
        boolean email = lng(req, "passportType", 0) == 2;
        if (email) {
            return account != null && account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? null : err(400, "invalid.email");
        }
        return account != null && account.matches("\\+?[0-9]{5,15}") ? null : err(400, "invalid.account");
    }

    private static Map<String, Object> registered(Map<String, Object> req) {
        return err(400, lng(req, "passportType", 0) == 2 ? "email.has.been.registered" : "account.has.been.registered");
    }

    private static Map<String, Object> useCode(String account, String purpose, String code) {
        String[] p = pendingCodes.get(account);
        if (p == null || !p[0].equals(purpose)) return err(400, "please.get.the.verification.code.first");
        if (!p[1].equals(code)) return err(400, "verification.code.error");
        pendingCodes.remove(account);
        return null;
    }

    private static Account accountFor(String superToken) {
        if (superToken == null) return null;
        try {
            Map<String, Object> t = asMap(Json.parse(new String(Base64.getMimeDecoder().decode(superToken), StandardCharsets.UTF_8)));
            Integer uid = sessions.get(str(t, "token"));
            if (uid == null || (t.get("uid") != null && lng(t, "uid", -1) != uid)) return null;
            for (Account a : accounts.values()) if (a.uid == uid) return a;
        } catch (RuntimeException e) {
            // not base64 or not JSON: unknown token
        }
        return null;
    }

    // ---- devices, messages, media ----

    private static Binding binding(String account, String did) {
        for (Binding b : bindings) if (b.account.equals(account) && b.did.equals(did)) return b;
        return null;
    }

    private static Map<String, Object> device(Binding b) {
        return map("id", b.id, "did", b.did, "name", b.name, "password", b.password, "secret", secrets.get(b.did),
                "userCustomJson", b.custom, "cloudStorage", null, "cloudStorageStatus", 0, "createTime", b.created);
    }

    private static void seedMessages(String did) {
        long now = System.currentTimeMillis() / 1000;
        double zone = defaultZone();
        putMessage(did, "md", now - 3 * 3600 - 600, zone);
        putMessage(did, "hmshp", now - 2 * 3600 - 300, zone);
        putMessage(did, "db", now - 3600, zone);
        putMessage(did, "md", now - 600, zone);
    }

    private static long putMessage(String did, String type, long utc, double zone) {
        List<Map<String, Object>> l = messages.computeIfAbsent(did, k -> new ArrayList<>());
        long id = nextMessageId++;
        String z = zone == Math.rint(zone) ? String.valueOf((long) zone) : String.valueOf(zone);
        String dt = fmt("yyyyMMdd HHmmss", utc, 0);
        String local = fmt("yyyyMMdd/HH/mm/ss", utc, zone);
        // All values are strings: DatabaseUtil.addMessages reads every key with getString.
        Map<String, Object> m = map("id", String.valueOf(id), "createTime", String.valueOf(utc),
                "dataSeq", String.valueOf(l.size() + 1), "date", dt.substring(0, 8),
                "time", String.valueOf(Long.parseLong(dt.substring(9)) * 1000), "msgType", type, "did", did,
                "picRes", "/mnt/sdcard/alarm/" + local + "_0.md.jpg",
                "recRes", "/mnt/sdcard/record/" + local + "_0.md.mp4", "zone", z);
        l.add(m);
        if (type.equals("db")) {
            media.computeIfAbsent(did, k -> new ArrayList<>()).add(map("id", nextMediaId++, "did", did,
                    "fileType", 0, "label", 4, "startTime", utc, "endTime", utc + 10, "zone", zone));
        }
        return id;
    }

    private static Map<String, Object> withUrl(Map<String, Object> m, String base) {
        Map<String, Object> c = new LinkedHashMap<>(m);
        c.put("url", base + "/media/alarm/" + m.get("id") + ".jpg");
        return c;
    }

    /** fileType matches exactly, label 0 means any label, and the time range must overlap. */
    private static List<Map<String, Object>> matchingMedia(String did, Map<String, String> f) {
        List<Map<String, Object>> out = new ArrayList<>();
        long type = lng(f, "fileType", 0), label = lng(f, "label", 0);
        long from = lng(f, "startTime", 0), to = lng(f, "endTime", Long.MAX_VALUE);
        for (Map<String, Object> m : media.getOrDefault(did, new ArrayList<>())) {
            if (lng(m, "fileType", -1) == type && (label == 0 || lng(m, "label", -1) == label)
                    && lng(m, "startTime", 0) <= to && lng(m, "endTime", 0) >= from) out.add(m);
        }
        return out;
    }

    private static void mediaFile(HttpExchange ex, String path) throws IOException {
        byte[] data = null;
        synchronized (LOCK) {
            if (path.matches("/media/alarm/\\d+\\.jpg")) {
                String id = path.substring(13, path.length() - 4);
                for (List<Map<String, Object>> l : messages.values()) for (Map<String, Object> m : l) if (id.equals(m.get("id"))) data = CloudMedia.jpeg();
            } else if (path.matches("/media/file/\\d+")) {
                long id = Long.parseLong(path.substring(12));
                for (List<Map<String, Object>> l : media.values())
                    for (Map<String, Object> m : l)
                        if (lng(m, "id", -1) == id) data = CloudMedia.doorbellFile(lng(m, "startTime", 0), ((Number) m.get("zone")).doubleValue());
            }
        }
        reply(ex, "GET " + path, path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", data);
    }

    // ---- firmware, docs ----

    private static void firmwareFile(HttpExchange ex, String path) throws IOException {
        String[] p = path.split("/");   // "", comdownload, ipc_firmware, pid, file
        byte[] data = null;
        String type = "application/octet-stream";
        String json;
        String pid = p.length == 5 && p[1].equals("comdownload") && p[2].equals("ipc_firmware") ? p[3] : null;
        synchronized (LOCK) { json = pid == null ? null : firmware.get(pid); }
        // unless a test stores one, what the firmware host announces (stubs/data/firmware)
        File shipped = new File("stubs/data/firmware", pid + "/update.json");
        if (json == null && pid != null && shipped.isFile()) json = Files.readString(shipped.toPath());
        if (json != null && p[4].equals("update.json")) {
            data = json.getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (json != null && (p[4].equals(str(asMap(Json.parse(json)), "app_name")) || p[4].equals(str(asMap(Json.parse(json)), "sys_name")))) {
            data = ("stand-in firmware image " + p[4] + "\n").getBytes(StandardCharsets.US_ASCII);
        }
        reply(ex, "GET firmware.example" + path, type, data);
    }

    private static void docsPage(HttpExchange ex, String path) throws IOException {
        Map<String, String> titles = Map.of("privacycn", "\u9690\u79c1\u653f\u7b56", "privacyen", "Privacy Policy",
                "useragreementcn", "\u7528\u6237\u534f\u8bae", "useragreementen", "User Agreement");
        String name = path.startsWith("/download/loadstr/") ? path.substring(18) : "";
        String title = titles.get(name);
        reply(ex, "GET www.docs-portal.example" + path, "text/html;charset=utf-8", title == null ? null
                : ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>Stand-in page of the camera cloud test server.</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ---- small helpers ----

    /** Sends data with 200, or a plain 404 when data is null, and logs the line. */
    private static void reply(HttpExchange ex, String what, String type, byte[] data) throws IOException {
        log(what + " -> " + (data == null ? 404 : 200));
        if (data == null) send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.US_ASCII));
        else send(ex, 200, type, data);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) ex.getResponseBody().write(data);
        ex.close();
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> m = map("code", 200, "message", "success");
        if (data != null) m.put("data", data);
        return m;
    }

    private static Map<String, Object> err(int code, String message) {
        return map("code", code, "message", message);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("JSON object expected");
        return (Map<String, Object>) o;
    }

    private static String str(Map<String, ?> m, String k) {
        return m.get(k) == null ? null : String.valueOf(m.get(k));
    }

    private static long lng(Map<String, ?> m, String k, long def) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v == null ? def : (long) Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (part.isEmpty()) continue;
            q.put(URLDecoder.decode(i < 0 ? part : part.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String fmt(String pattern, long utcSeconds, double zoneHours) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date((utcSeconds + (long) (zoneHours * 3600)) * 1000));
    }

    private static double defaultZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
    }

    /** Lower-case hex MD5, as the app sends passwords. */
    static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static void log(String s) {
        System.out.println("[cloud] " + s);
    }
}
