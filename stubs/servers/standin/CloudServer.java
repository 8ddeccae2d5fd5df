// Stand-in for the cloud HTTPS API that api/ApiClient calls (https://api.example/v2/...): accounts,
// one-time codes, sessions by cookie, device bindings, shares, roles, messages, help, e-mail settings,
// agreements, app version status and site-survey reports, all in memory. Starting data comes from
// stubs/servers/standin/cloud.json. The one-time codes stand in for SMS and e-mail delivery: the server
// logs each code it issues, which is how a user of this machine receives one.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudServer {

    static final int OK = 200;
    // Error codes as the app's texts for them read (api/ErrorCodes and the error_code_* strings).
    /** Not signed in, or the session is gone: the app treats it as a forced logout. */
    static final int NO_SESSION = 601;
    static final int BAD_CODE = 603;
    static final int NO_ACCOUNT = 605;
    static final int NOT_ALLOWED = 610;
    static final int NO_MESH = 608;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> meshes = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, JsonArray> reports = new HashMap<>();
    private final JsonObject settings;
    private final String brokerHost;
    private final int brokerPort;
    private final String caPem;
    private final Map<String, String> brokerLogins = new HashMap<>();
    /** Web sign-ins (the token a QR code shows) approved by a signed-in app, by token. */
    private final Map<String, String> qrSignIns = new HashMap<>();
    private HttpsServer server;
    /** The router of the network, which the server reaches over its broker link (stop-control frees its holder). */
    private Router router;

    public CloudServer(Path data, String brokerHost, int brokerPort, String caPem) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        for (JsonElement account : seed.getAsJsonArray("accounts")) {
            JsonObject a = account.getAsJsonObject();
            if (!a.has("children")) a.add("children", new JsonArray());
            if (!a.has("messages")) a.add("messages", new JsonArray());
            accounts.put(a.get("userId").getAsString(), a);
        }
        for (JsonElement mesh : seed.getAsJsonArray("meshes")) {
            JsonObject m = mesh.getAsJsonObject();
            if (!m.has("shares")) m.add("shares", new JsonArray());
            if (!m.has("deviceSns")) m.add("deviceSns", new JsonArray());
            meshes.put(m.get("meshId").getAsString(), m);
        }
        settings = seed.getAsJsonObject("settings");
        if (seed.has("reports")) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("reports").entrySet()) {
                reports.put(e.getKey(), e.getValue().getAsJsonArray());
            }
        }
        this.brokerHost = brokerHost;
        this.brokerPort = brokerPort;
        this.caPem = caPem;
    }

    public void start(int port, javax.net.ssl.SSLContext tls) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(StandIns.ADDRESS, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The last one-time code issued to the user, as the log shows it. */
    public synchronized String lastCode(String userId, String type) {
        return codes.get(userId + "/" + type);
    }

    /** The account as the server holds it now, as JSON text. */
    public synchronized String account(String userId) {
        return String.valueOf(accounts.get(userId));
    }

    /** The network as the server holds it now, as JSON text. */
    public synchronized String mesh(String meshId) {
        return String.valueOf(meshes.get(meshId));
    }

    /** The network's site-survey reports as the server holds them now (the last one uploaded last), as JSON text. */
    public synchronized String reports(String meshId) {
        return String.valueOf(reports.get(meshId));
    }

    /** The account that approved the web sign-in with this token, or null. */
    public synchronized String qrSignIn(String token) {
        return qrSignIns.get(token);
    }

    /** A value of the e-mail settings that support/getEmailInfo hands out. */
    public synchronized String emailSetting(String key) {
        return str(settings.getAsJsonObject("email"), key);
    }

    /** Ends every session of the account, as a sign-out elsewhere or an expiry does. */
    public synchronized void endSessions(String userId) {
        sessions.values().removeIf(userId::equals);
    }

    /** The router the server reaches, as the device's own link to the cloud does. */
    public synchronized void reach(Router router) {
        this.router = router;
    }

    /** The owner ends a user's control of a network (role/stopControl), on the cloud and on the router. */
    public synchronized JsonObject stopControl(String meshId, String userId) {
        JsonObject mesh = meshes.get(meshId);
        if (mesh == null) return error(NO_MESH, "no such network");
        mesh.remove("controlUserId");
        // The router lets the holder go too (a user signed in on its own page, or an app user).
        if (router != null && router.meshId().equals(meshId)) router.release(userId);
        return ok(null);
    }

    /** Whether the cloud broker's login is one the server handed out in auth/getAuthInfoV2. */
    public synchronized boolean brokerLoginValid(String userName, String password) {
        return password != null && password.equals(brokerLogins.get(userName));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[cloud] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        if (path.startsWith("/pages/") || path.startsWith("/v2/support/page")) {
            send(exchange, "text/html", "<html><body><h1>" + path.substring(path.lastIndexOf('/') + 1)
                    + "</h1></body></html>", null);
            return;
        }
        if (path.equals("/v2/support/help.xml")) {
            send(exchange, "text/xml", helpXml(), null);
            return;
        }
        JsonObject reply;
        String cookie = null;
        synchronized (this) {
            String user = sessions.get(sessionOf(exchange));
            JsonElement request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body);
            String endpoint = path.startsWith("/v2/") ? path.substring(4) : path;
            if (endpoint.equals("auth/signIn")) {
                reply = signIn(request.getAsJsonObject());
                if (reply.get("code").getAsInt() == OK) {
                    String session = Long.toHexString(random.nextLong());
                    sessions.put(session, reply.getAsJsonObject("data").get("userId").getAsString());
                    cookie = "SESSION=" + session + "; Path=/";
                }
            } else if (endpoint.equals("captcha/sendSms") || endpoint.equals("captcha/sendEmail")) {
                reply = sendCode(request.getAsJsonObject());
            } else if (endpoint.startsWith("support/getUserAgreements") && !endpoint.endsWith("Status")) {
                JsonObject data = new JsonObject();
                data.addProperty("serviceAgreement", "https://api.example/pages/service-agreement");
                data.addProperty("privacyPolicy", "https://api.example/pages/privacy-policy");
                reply = ok(data);
            } else if (user == null) {
                reply = error(NO_SESSION, "not signed in");
            } else {
                reply = route(endpoint, user, request, query);
                if (endpoint.equals("auth/signOut")) sessions.remove(sessionOf(exchange));
            }
        }
        send(exchange, "application/json", reply.toString(), cookie);
    }

    private JsonObject route(String endpoint, String user, JsonElement request, Map<String, String> query) {
        JsonObject account = accounts.get(user);
        JsonObject in = request.isJsonObject() ? request.getAsJsonObject() : new JsonObject();
        switch (endpoint) {
            case "auth/signOut":
                return ok(null);
            case "auth/qrSignIn": {
                // The web page's QR code carries this URL; the scanning app's session approves it.
                String token = query.get("token");
                if (token == null || token.isEmpty()) return error(BAD_CODE, "no token");
                qrSignIns.put(token, user);
                return ok(null);
            }
            case "auth/getAuthInfoV2": {
                String password = Long.toHexString(random.nextLong());
                brokerLogins.put(user, password);
                JsonObject data = new JsonObject();
                data.addProperty("cert", caPem);
                data.addProperty("broker", brokerHost);
                data.addProperty("port", brokerPort);
                data.addProperty("userName", user);
                data.addProperty("passWd", password);
                return ok(data);
            }
            case "device/getDevList": {
                JsonArray list = new JsonArray();
                for (JsonObject mesh : meshes.values()) {
                    JsonObject entry = meshFor(mesh, user);
                    if (entry != null) list.add(entry);
                }
                return ok(list);
            }
            case "device/setDevAlias": {
                JsonObject mesh = ownMesh(in, user);
                if (mesh == null) return error(NO_MESH, "no such network");
                mesh.addProperty("alias", in.get("alias").getAsString());
                return ok(null);
            }
            case "device/addDeviceV2":
                return addDevices(in, user);
            case "device/shareDev": {
                JsonObject mesh = ownMesh(in, user);
                String other = in.get("userId").getAsString();
                if (mesh == null) return error(NO_MESH, "no such network");
                if (!accounts.containsKey(other) || other.equals(user)) return error(NO_ACCOUNT, "no such account");
                removeShare(mesh, other);
                JsonObject share = new JsonObject();
                share.addProperty("userId", other);
                share.addProperty("alias", in.has("alias") ? in.get("alias").getAsString() : "");
                mesh.getAsJsonArray("shares").add(share);
                return ok(null);
            }
            case "device/delSharedUser": {
                JsonObject mesh = ownMesh(in, user);
                if (mesh == null) return error(NO_MESH, "no such network");
                return removeShare(mesh, in.get("userId").getAsString()) ? ok(null) : error(NO_ACCOUNT, "not shared");
            }
            case "device/userListOfShared": {
                JsonObject mesh = meshes.get(query.get("meshId"));
                if (mesh == null || !user.equals(str(mesh, "masterUserId"))) return error(NO_MESH, "no such network");
                return ok(mesh.getAsJsonArray("shares").deepCopy());
            }
            case "device/deleteMesh": {
                for (JsonElement id : in.getAsJsonArray("meshIds")) {
                    JsonObject mesh = meshes.get(id.getAsString());
                    if (mesh == null) continue;
                    if (user.equals(str(mesh, "masterUserId"))) meshes.remove(id.getAsString());
                    else removeShare(mesh, user);
                }
                return ok(null);
            }
            case "device/revoke": {
                for (JsonElement id : in.getAsJsonArray("meshId")) {
                    JsonObject mesh = meshes.get(id.getAsString());
                    // A controlling integrator gives up its own control of the owner's network.
                    if (mesh != null && user.equals(str(mesh, "controlUserId"))
                            && in.get("userId").getAsString().equals(str(mesh, "masterUserId"))) mesh.remove("controlUserId");
                    else if (mesh != null && user.equals(str(mesh, "masterUserId"))) {
                        removeShare(mesh, in.get("userId").getAsString());
                        if (in.get("userId").getAsString().equals(str(mesh, "controlUserId"))) mesh.remove("controlUserId");
                    }
                }
                return ok(null);
            }
            case "device/netSpeedSync":
                for (JsonElement record : request.getAsJsonArray()) {
                    JsonObject mesh = meshes.get(str(record.getAsJsonObject(), "meshId"));
                    if (mesh == null) continue;
                    if (!mesh.has("speedHistory")) mesh.add("speedHistory", new JsonArray());
                    mesh.getAsJsonArray("speedHistory").addAll(record.getAsJsonObject().getAsJsonArray("data"));
                }
                return ok(null);
            case "role/getChildList":
                return ok(account.getAsJsonArray("children").deepCopy());
            case "role/addChild": {
                String child = in.get("userId").getAsString();
                if (!isIntegrator(account)) return error(NOT_ALLOWED, "not an integrator");
                removeChild(account, child);
                JsonObject entry = new JsonObject();
                entry.addProperty("userId", child);
                entry.addProperty("alias", in.has("alias") ? in.get("alias").getAsString() : "");
                account.getAsJsonArray("children").add(entry);
                JsonObject childAccount = accounts.computeIfAbsent(child, id -> newAccount(id));
                childAccount.addProperty("type", in.has("type") ? in.get("type").getAsString() : "12");
                return ok(null);
            }
            case "role/delChild":
                return removeChild(account, in.get("userId").getAsString()) ? ok(null) : error(NO_ACCOUNT, "no such child");
            case "role/authorityFromSI": {
                JsonObject mesh = meshes.get(str(in, "meshId"));
                String owner = str(in, "userId");
                if (mesh == null || !user.equals(str(mesh, "masterUserId"))) return error(NO_MESH, "no such network");
                if (!useCode(owner, "authority", str(in, "authCode"))) return error(BAD_CODE, "wrong code");
                accounts.computeIfAbsent(owner, id -> newAccount(id));
                mesh.addProperty("masterUserId", owner);
                mesh.addProperty("controlUserId", user);
                return ok(null);
            }
            case "role/authorizeRequests": {
                JsonObject mesh = meshes.get(str(in, "meshId"));
                if (mesh == null) return error(NO_MESH, "no such network");
                if (!useCode(str(mesh, "masterUserId"), "authorize", str(in, "authCode"))) return error(BAD_CODE, "wrong code");
                mesh.addProperty("controlUserId", user);
                return ok(null);
            }
            case "role/stopControl":
                return stopControl(str(in, "meshId"), str(in, "userId"));
            case "role/getScores": {
                JsonObject data = new JsonObject();
                int networks = 0, devices = 0;
                for (JsonObject mesh : meshes.values()) {
                    if (user.equals(str(mesh, "controlUserId")) || user.equals(str(mesh, "masterUserId"))) {
                        networks++;
                        devices += mesh.getAsJsonArray("deviceSns").size();
                    }
                }
                int consumed = 0;
                JsonArray history = account.has("scoreHistory") ? account.getAsJsonArray("scoreHistory") : new JsonArray();
                for (JsonElement h : history) {
                    int change = h.getAsJsonObject().get("score").getAsInt();
                    if (change < 0) consumed -= change;
                }
                data.addProperty("networks", networks);
                data.addProperty("devices", devices);
                data.addProperty("scores", account.has("scores") ? account.get("scores").getAsInt() : 0);
                data.addProperty("consumed", consumed);
                data.addProperty("shopUrl", "https://api.example/pages/shop");
                return ok(data);
            }
            case "role/getScoreHistory":
                return ok(account.has("scoreHistory") ? account.getAsJsonArray("scoreHistory").deepCopy() : new JsonArray());
            case "message/getMessages": {
                JsonArray page = new JsonArray();
                JsonArray messages = account.getAsJsonArray("messages");
                int size = 20, from = Math.max(0, parseInt(query.get("page"), 0) * size);
                for (int i = from; i < Math.min(messages.size(), from + size); i++) page.add(messages.get(i).deepCopy());
                return ok(page);
            }
            case "message/getMessageCounts": {
                int unread = 0;
                for (JsonElement m : account.getAsJsonArray("messages")) {
                    if (m.getAsJsonObject().get("isRead").getAsInt() == 0) unread++;
                }
                JsonObject data = new JsonObject();
                data.addProperty("count", unread);
                return ok(data);
            }
            case "message/readMessage":
                for (JsonElement m : account.getAsJsonArray("messages")) {
                    if (m.getAsJsonObject().get("id").getAsInt() == in.get("msgId").getAsInt()) {
                        m.getAsJsonObject().addProperty("isRead", 1);
                        return ok(null);
                    }
                }
                return error(NO_ACCOUNT, "no such message");
            case "support/getHelp": {
                JsonObject data = new JsonObject();
                data.addProperty("url", "https://api.example/v2/support/help.xml?lang=" + query.getOrDefault("lang", "en"));
                return ok(data);
            }
            case "support/getEmailInfo":
                return ok(settings.getAsJsonObject("email").deepCopy());
            case "support/getUserAgreementsStatus": {
                JsonObject data = new JsonObject();
                data.addProperty("status", account.has("agreementStatus") ? account.get("agreementStatus").getAsInt() : 0);
                return ok(data);
            }
            case "support/setUserAgreementsStatus": {
                account.addProperty("agreementStatus", in.get("status").getAsInt());
                JsonObject data = new JsonObject();
                data.addProperty("status", in.get("status").getAsInt());
                return ok(data);
            }
            case "upgrade/getVersionStatus": {
                JsonObject latest = settings.getAsJsonObject("appVersion");
                JsonObject data = latest.deepCopy();
                data.addProperty("upgrade", compareVersions(str(in, "version"), str(latest, "newVersion")) < 0 ? 1 : 0);
                return ok(data);
            }
            case "device/uploadReport":
            case "device/insertReport":
                for (JsonElement entry : request.getAsJsonArray()) {
                    JsonObject e = entry.getAsJsonObject();
                    JsonObject stored = new JsonObject();
                    stored.add("report", e.get("report"));
                    stored.addProperty("createTime", System.currentTimeMillis() / 1000);
                    reports.computeIfAbsent(str(e, "meshId"), id -> new JsonArray()).add(stored);
                    // A site-survey report (not a test-list entry) is the network's open issue report.
                    if (endpoint.equals("device/uploadReport") && meshes.containsKey(str(e, "meshId"))) {
                        meshes.get(str(e, "meshId")).addProperty("report", 1);
                    }
                }
                return ok(null);
            case "device/getReport": {
                JsonArray list = reports.get(query.get("meshId"));
                if (list == null || list.isEmpty()) return error(NO_MESH, "no report");
                return ok(list.get(list.size() - 1).getAsJsonObject().get("report").deepCopy());
            }
            case "device/getReportDataList":
                return ok(reports.containsKey(query.get("meshId")) ? reports.get(query.get("meshId")).deepCopy() : new JsonArray());
            default:
                return error(404, "unknown endpoint " + endpoint);
        }
    }

    private JsonObject signIn(JsonObject in) {
        String userId = str(in, "userId");
        JsonObject account = accounts.get(userId);
        if (account == null) return error(NO_ACCOUNT, "no such account");
        if (!useCode(userId, "signIn", str(in, "authCode"))) return error(BAD_CODE, "wrong code");
        JsonObject data = new JsonObject();
        data.addProperty("userId", userId);
        data.addProperty("nickName", str(account, "nickName"));
        data.addProperty("type", str(account, "type"));
        return ok(data);
    }

    private JsonObject sendCode(JsonObject in) {
        String userId = str(in, "userId");
        String type = in.has("type") ? str(in, "type") : "";
        if (userId.isEmpty()) return error(NO_ACCOUNT, "no user");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(userId + "/" + type, code);
        System.out.println("[cloud] one-time code for " + userId + " (" + type + "): " + code);
        return ok(null);
    }

    private JsonObject addDevices(JsonObject in, String user) {
        String meshId = str(in, "meshId");
        JsonObject mesh = meshes.get(meshId);
        if (mesh == null) {
            mesh = new JsonObject();
            mesh.addProperty("meshId", meshId);
            mesh.addProperty("alias", in.has("ssid") ? str(in, "ssid") : meshId);
            mesh.addProperty("ssid", in.has("ssid") ? str(in, "ssid") : "");
            mesh.addProperty("masterUserId", user);
            mesh.addProperty("state", 1);
            mesh.addProperty("mode", in.has("mode") ? in.get("mode").getAsInt() : 0);
            mesh.add("shares", new JsonArray());
            mesh.add("deviceSns", new JsonArray());
            meshes.put(meshId, mesh);
        } else if (!user.equals(str(mesh, "masterUserId")) && !user.equals(str(mesh, "controlUserId"))) {
            return error(NOT_ALLOWED, "network belongs to another account");
        }
        mesh.addProperty("lastStateTime", System.currentTimeMillis() / 1000);
        if (in.has("ssid")) mesh.addProperty("ssid", str(in, "ssid"));
        JsonArray known = mesh.getAsJsonArray("deviceSns");
        if (in.has("deviceSns")) {
            for (JsonElement device : in.getAsJsonArray("deviceSns")) {
                String sn = str(device.getAsJsonObject(), "deviceSn");
                boolean present = false;
                for (JsonElement k : known) present |= sn.equals(k.getAsString());
                if (!present) known.add(sn);
            }
        }
        return ok(null);
    }

    /** The MeshEntity the device list shows to this user, or null when the mesh isn't theirs. */
    private JsonObject meshFor(JsonObject mesh, String user) {
        int authority;
        if (user.equals(str(mesh, "masterUserId")) || user.equals(str(mesh, "controlUserId"))) authority = 0;
        else if (findShare(mesh, user) != null) authority = 1;
        else return null;
        JsonObject entry = new JsonObject();
        for (String key : new String[]{"meshId", "alias", "ssid", "masterUserId", "state", "mode", "lastStateTime", "report"}) {
            if (mesh.has(key)) entry.add(key, mesh.get(key).deepCopy());
        }
        entry.addProperty("userId", user);
        entry.addProperty("authority", authority);
        entry.addProperty("control", user.equals(str(mesh, "controlUserId")) ? 1 : 0);
        JsonObject share = findShare(mesh, user);
        if (share != null && !str(share, "alias").isEmpty()) entry.addProperty("alias", str(share, "alias"));
        return entry;
    }

    private JsonObject ownMesh(JsonObject in, String user) {
        JsonObject mesh = meshes.get(str(in, "meshId"));
        return mesh != null && (user.equals(str(mesh, "masterUserId")) || user.equals(str(mesh, "controlUserId"))) ? mesh : null;
    }

    private static JsonObject findShare(JsonObject mesh, String user) {
        for (JsonElement s : mesh.getAsJsonArray("shares")) {
            if (user.equals(str(s.getAsJsonObject(), "userId"))) return s.getAsJsonObject();
        }
        return null;
    }

    private static boolean removeShare(JsonObject mesh, String user) {
        JsonObject share = findShare(mesh, user);
        return share != null && mesh.getAsJsonArray("shares").remove(share);
    }

    private static boolean removeChild(JsonObject account, String child) {
        JsonArray children = account.getAsJsonArray("children");
        for (JsonElement c : children) {
            if (child.equals(str(c.getAsJsonObject(), "userId"))) return children.remove(c);
        }
        return false;
    }

    private static boolean isIntegrator(JsonObject account) {
        String type = str(account, "type");
        return type.equals("11") || type.equals("100");
    }

    private JsonObject newAccount(String userId) {
        JsonObject account = new JsonObject();
        account.addProperty("userId", userId);
        account.addProperty("nickName", userId);
        account.addProperty("type", "0");
        account.add("children", new JsonArray());
        account.add("messages", new JsonArray());
        accounts.put(userId, account);
        return account;
    }

    private boolean useCode(String userId, String type, String code) {
        String key = userId + "/" + type;
        if (code == null || code.isEmpty() || !code.equals(codes.get(key))) return false;
        codes.remove(key);
        return true;
    }

    private String helpXml() {
        StringBuilder xml = new StringBuilder("<help version=\"1\">");
        int index = 0;
        for (JsonElement e : settings.getAsJsonArray("help")) {
            JsonObject item = e.getAsJsonObject();
            xml.append("<message index=\"").append(index++).append("\"><question>").append(str(item, "question"))
                    .append("</question><answer>").append(str(item, "answer")).append("</answer></message>");
        }
        return xml.append("</help>").toString();
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseInt(x[i], 0) : 0, q = i < y.length ? parseInt(y[i], 0) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.replaceAll("[^0-9]", ""));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", OK);
        reply.addProperty("status", "success");
        reply.addProperty("detail", "");
        reply.add("data", data == null ? JsonNull.INSTANCE : data);
        return reply;
    }

    private static JsonObject error(int code, String detail) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("status", "fail");
        reply.addProperty("detail", detail);
        return reply;
    }

    private static String sessionOf(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>());
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("SESSION")) return kv[1];
            }
        }
        return "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static void send(HttpExchange exchange, String type, String body, String cookie) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        if (cookie != null) exchange.getResponseHeaders().add("Set-Cookie", cookie);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
