/*
 * Backend replacement: a small HTTPS server standing in for the app's backend, which can't be had here.
 * It serves the endpoints of shared/api.md that the app calls, on this machine only, from in-memory
 * state seeded from stubs/server/seed.json; every write changes that state. Each subscriber has its own
 * host and its own data. It checks the login cookie it hands out and the credentials it is given.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    /** One answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String setCookie;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A request as the handlers see it. */
    static final class Call {
        String method;
        String path;
        /** The subscriber whose host (port) the call reached. */
        long subscriberId;
        /** That subscriber's own data. */
        JSONObject state;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        Matcher match;
        /** The signed-in user of the call's login cookie, or -1. */
        long userId = -1;

        JSONObject json() throws JSONException {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        long id(int group) {
            return Long.parseLong(match.group(group));
        }
    }

    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final Pattern pattern;
        final boolean authenticated;
        final Handler handler;

        Route(String regex, boolean authenticated, Handler handler) {
            this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            this.authenticated = authenticated;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, Long> sessionUsers = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    /** The seed: subscribers, users, lookups and the first subscriber's data. */
    public final JSONObject state;
    /** Each subscriber's own data, by its id: the first subscriber's is state itself. */
    private final Map<Long, JSONObject> subscriberStates = new HashMap<>();
    private HttpsServer server;
    private String host;
    /** One more listener for each subscriber after the first, so that each subscriber has its own host. */
    private final List<HttpsServer> subscriberServers = new ArrayList<>();
    private final Map<Integer, Long> portSubscribers = new HashMap<>();

    public BackendServer(String seedPath) throws IOException, JSONException {
        state = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        JSONArray subscribers = state.getJSONArray("subscribers");
        subscriberStates.put(subscribers.getJSONObject(0).getLong("Id"), state);
        for (int i = 1; i < subscribers.length(); i++) {
            long id = subscribers.getJSONObject(i).getLong("Id");
            subscriberStates.put(id, ownState(state.getJSONObject("subscriberData").optJSONObject(String.valueOf(id))));
        }
        Endpoints.register(this);
    }

    /** A subscriber's data: the lists the seed gives it, every other list empty, and the shared lookups. */
    private JSONObject ownState(JSONObject given) throws JSONException {
        JSONObject own = new JSONObject().put("lookups", state.getJSONObject("lookups"));
        for (Iterator<String> keys = state.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (state.get(key) instanceof JSONArray) {
                own.put(key, given != null && given.has(key) ? given.getJSONArray(key) : new JSONArray());
            }
        }
        return own;
    }

    void route(String regex, boolean authenticated, Handler handler) {
        routes.add(new Route(regex, authenticated, handler));
    }

    /** Starts on the given port of this machine (0 for any free one) and returns the port. */
    public int start(int port, String keystorePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve);
        server.start();
        host = "localhost:" + server.getAddress().getPort();
        JSONArray subscribers = state.getJSONArray("subscribers");
        portSubscribers.put(server.getAddress().getPort(), subscribers.getJSONObject(0).getLong("Id"));
        for (int i = 1; i < subscribers.length(); i++) {
            HttpsServer extra = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            extra.setHttpsConfigurator(new HttpsConfigurator(ssl));
            extra.createContext("/", this::serve);
            extra.start();
            subscriberServers.add(extra);
            portSubscribers.put(extra.getAddress().getPort(), subscribers.getJSONObject(i).getLong("Id"));
        }
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        for (HttpsServer extra : subscriberServers) {
            extra.stop(0);
        }
    }

    /** The host:port the app reaches this server under. */
    public String host() {
        return host;
    }

    /** The host:port of the subscriber's own site. */
    public String host(long subscriberId) {
        for (Map.Entry<Integer, Long> entry : portSubscribers.entrySet()) {
            if (entry.getValue() == subscriberId) {
                return "localhost:" + entry.getKey();
            }
        }
        return host;
    }

    /** Method and path of every call served, oldest first. */
    public synchronized List<String> calls() {
        return new ArrayList<>(log);
    }

    /** Forgets every login cookie, so that the next call needs a new login. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    synchronized String newSession() {
        String cookie = "session=" + UUID.randomUUID();
        sessions.add(cookie);
        return cookie;
    }

    /** Remembers whose login cookie this is. */
    synchronized void setSessionUser(String cookie, long userId) {
        sessionUsers.put(cookie, userId);
    }

    private synchronized long sessionUser(String cookieHeader) {
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                Long user = sessionUsers.get(part.trim());
                if (user != null) {
                    return user;
                }
            }
        }
        return -1;
    }

    private synchronized boolean hasSession(String cookieHeader) {
        if (cookieHeader == null) {
            return false;
        }
        for (String part : cookieHeader.split(";")) {
            if (sessions.contains(part.trim())) {
                return true;
            }
        }
        return false;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            String raw = exchange.getRequestURI().getRawPath();
            call.subscriberId = portSubscribers.get(exchange.getLocalAddress().getPort());
            call.state = subscriberStates.get(call.subscriberId);
            if (exchange.getRequestURI().getRawAuthority() != null) {
                // a path that starts with "//" (as Uri.Builder.appendEncodedPath makes) parses as an authority
                raw = "/" + exchange.getRequestURI().getRawAuthority() + raw;
            }
            call.path = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
            call.body = readAll(exchange.getRequestBody());
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    call.query.merge(decode(key).toLowerCase(Locale.US), decode(value), (a, b) -> a + "," + b);
                }
            }
            synchronized (this) {
                log.add(call.method + " " + call.path);
            }
            reply = dispatch(call, exchange.getRequestHeaders().getFirst("Cookie"));
        } catch (Exception e) {
            JSONObject error = new JSONObject();
            try {
                error.put("Message", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
            }
            reply = new Reply(400, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.setCookie != null) {
            exchange.getResponseHeaders().set("Set-Cookie", reply.setCookie);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(Call call, String cookie) throws Exception {
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(call.path);
            if (matcher.matches()) {
                if (route.authenticated && !hasSession(cookie)) {
                    // with a body: HttpURLConnection gives no error stream for an empty one, which Volley can't read
                    return Reply.text(401, "{\"Message\":\"Please sign in.\"}");
                }
                call.match = matcher;
                call.userId = sessionUser(cookie);
                synchronized (this) {
                    return route.handler.handle(call);
                }
            }
        }
        return Reply.text(404, "{\"Message\":\"Not found.\"}");
    }

    private static String decode(String text) throws IOException {
        // '+' stands for a space in the app's query strings; the rest is percent-encoded or plain
        return URLDecoder.decode(text.replace("%27", "'"), "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the server until it is stopped: java backend.BackendServer [port]. */
    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer("stubs/server/seed.json");
        int port = backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 0, "target/localhost.jks", "changeit");
        System.out.println("Backend replacement on https://localhost:" + port);
    }
}
