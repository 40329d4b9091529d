// Stand-in for the cloud-sync server the app's CloudSession and CloudSync talk to (accounts and
// the synced documents: symbol groups, feeds, links, trades, notes). Routes under /sync/:
//   POST login.php                    form username, password: log in (session cookie)
//   POST login.php?action=register    form username, password: create the account and log in
//   GET  login.php?action=logout      end the session
//   POST login.php?action=deregister  form username: delete the logged-in account and its documents
//   GET  document.php?action=version&docs=a,b  {name:{"version":n}}, -1 for a document not stored
//   GET  document.php?action=get&doc=NAME      the stored document text
//   POST document.php?action=post     form doc, versiondevice, value: store, answer {"version":n}
// Document calls without a valid session answer 403. Accounts, sessions and documents live in this
// process's memory.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudRoutes {
    /** A stored document: its text and version. */
    public static final class Doc {
        public final String value;
        public final int version;

        Doc(String value, int version) {
            this.value = value;
            this.version = version;
        }
    }

    /** Account name -> password. */
    private static final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Account name -> document name -> document. */
    private static final Map<String, Map<String, Doc>> documents = new ConcurrentHashMap<>();
    /** Session id (cookie) -> account name. */
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();

    private static final String COOKIE = "SSCLOUDSESSION";

    private CloudRoutes() {
    }

    public static boolean hasAccount(String user) {
        return accounts.containsKey(user);
    }

    /** The documents stored for an account (empty when none). */
    public static Map<String, Doc> documentsOf(String user) {
        return documents.getOrDefault(user, new LinkedHashMap<>());
    }

    static void handle(StandInServer server, HttpExchange ex, String path, String query) throws IOException {
        Map<String, String> params = StandInServer.parseForm(query);
        Map<String, String> form = "POST".equals(ex.getRequestMethod())
                ? StandInServer.parseForm(new String(StandInServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8))
                : new LinkedHashMap<>();
        String action = params.getOrDefault("action", "");
        String user = sessions.get(sessionId(ex) == null ? "" : sessionId(ex));
        int status = 200;
        Object out;
        if (path.endsWith("/login.php")) {
            String name = form.getOrDefault("username", "");
            String password = form.get("password");
            switch (action) {
                case "register":
                    if (name.isEmpty() || password == null || password.isEmpty()) {
                        out = result("FAILURE", "Username and password required");
                    } else if (accounts.putIfAbsent(name, password) != null) {
                        out = result("FAILURE", "An account " + name + " already exists");
                    } else {
                        documents.put(name, new ConcurrentHashMap<>());
                        startSession(ex, name);
                        out = result("SUCCESS", "Registered " + name);
                    }
                    break;
                case "logout":
                    String id = sessionId(ex);
                    if (id != null) {
                        sessions.remove(id);
                    }
                    out = result("SUCCESS", "Logged out");
                    break;
                case "deregister":
                    if (user == null || !user.equals(name)) {
                        status = 403;
                        out = result("FAILURE", "Not logged in as " + name);
                    } else {
                        accounts.remove(name);
                        documents.remove(name);
                        sessions.values().removeIf(name::equals);
                        out = result("SUCCESS", "Deleted " + name);
                    }
                    break;
                default:
                    if (password != null && password.equals(accounts.get(name))) {
                        startSession(ex, name);
                        out = result("SUCCESS", "Logged in as " + name);
                    } else {
                        out = result("FAILURE", "Wrong username or password");
                    }
            }
        } else if (path.endsWith("/document.php")) {
            Map<String, Doc> docs = user == null ? null : documents.get(user);
            if (docs == null) {
                status = 403;
                out = result("FAILURE", "Not logged in");
            } else if ("version".equals(action)) {
                Map<String, Object> versions = new LinkedHashMap<>();
                for (String name : params.getOrDefault("docs", "").split(",")) {
                    if (!name.isEmpty()) {
                        Doc doc = docs.get(name);
                        Map<String, Object> v = new LinkedHashMap<>();
                        v.put("version", doc == null ? -1 : doc.version);
                        versions.put(name, v);
                    }
                }
                out = versions;
            } else if ("get".equals(action)) {
                Doc doc = docs.get(params.getOrDefault("doc", ""));
                if (doc == null) {
                    status = 404;
                    out = result("FAILURE", "No document " + params.get("doc"));
                } else {
                    send(ex, 200, "text/plain", doc.value);
                    return;
                }
            } else if ("post".equals(action)) {
                String name = form.getOrDefault("doc", "");
                Doc old = docs.get(name);
                Doc doc = new Doc(form.getOrDefault("value", ""), old == null ? 1 : old.version + 1);
                docs.put(name, doc);
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("version", doc.version);
                out = v;
            } else {
                status = 400;
                out = result("FAILURE", "Unknown action " + action);
            }
        } else {
            status = 404;
            out = result("FAILURE", "no route for " + path);
        }
        send(ex, status, "application/json", StandInServer.json(out));
    }

    private static Map<String, Object> result(String result, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", result);
        out.put("message", message);
        return out;
    }

    private static void startSession(HttpExchange ex, String name) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, name);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
    }

    private static String sessionId(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(COOKIE + "=")) {
                return p.substring(COOKIE.length() + 1);
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        StandInServer.log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " (" + bytes.length + " bytes)");
    }
}
