/*
 * Runs an HTTPS server on the loopback address, using a key loaded from the PKCS12 keystore, and
 * sends every request through handle. handle logs the method, path, body and any x-app- headers,
 * answers the GET page, the locale list and the language files itself, and hands each POST body,
 * parsed as JSON, to post. Registration, sync and push-token calls share the devices and
 * pushTokens maps. The handler's thread pool can reach these maps at the same time, so they are
 * only touched under the object's lock, as are pair, events and pushToken, which a caller uses to
 * preset or inspect that state. A device is keyed by serial number and holds the owning session
 * token, a random device token that mobile-init issues and sync must present, and its events by
 * index. A JSONException while answering becomes a 400 reply, and the constructor starts serving
 * before it returns.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN: a small working replacement of the BetaCONNECT server, which can't be had here. It serves
 * https on localhost, with a certificate made on this machine during the build (target/stub-server.p12),
 * only the endpoints the app calls, and keeps its state in memory. The server's sign-in is not rebuilt:
 * any non-empty session token names an account. Its mobile web app is not rebuilt either: GET / is a
 * plain page whose links are the app's betaconnect: calls.
 */
public class BetaConnectServer {

    public static final String KEYSTORE = "target/stub-server.p12";
    public static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final Path DATA = Paths.get("stubs/server/data");

    /** Answers /betaconnect/check-client-version: a client below this version needs an update. */
    public volatile String minimumClientVersion = "01.31.00";
    /** The locale answered when none of the client's locales is served; null leaves it out. */
    public volatile String fallbackLocale = "en_US";

    private final HttpsServer server;
    private final Consumer<String> requestLog;
    private final Map<String, DeviceRecord> devices = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();

    private static class DeviceRecord {
        String account;
        String deviceToken;
        final TreeMap<Integer, JSONObject> events = new TreeMap<>();
    }

    /** Serves on localhost at port (0: any free port); each request is written to requestLog. */
    public BetaConnectServer(int port, Consumer<String> requestLog) throws Exception {
        this.requestLog = requestLog;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value of the app's SERVER setting that points it at this server. */
    public String serverSetting() {
        return serverSetting(getPort());
    }

    /** The value of the app's SERVER setting that points it at port of this machine. */
    public static String serverSetting(int port) {
        String domain = "localhost:" + port;
        return "{\"desktop_domain\":\"" + domain + "\",\"mobile_domain\":\"" + domain + "\"}";
    }

    public void stop() {
        server.stop(0);
    }

    /** The events held for a serial number, by their index. */
    public synchronized List<JSONObject> events(String serialNumber) {
        DeviceRecord record = devices.get(serialNumber);
        return record == null ? Collections.emptyList() : new ArrayList<>(record.events.values());
    }

    /**
     * Registers serialNumber to the account of sessionToken, as an earlier pairing did; returns the
     * device token.
     */
    public synchronized String pair(String serialNumber, String sessionToken) {
        DeviceRecord record = new DeviceRecord();
        record.account = sessionToken;
        record.deviceToken = UUID.randomUUID().toString();
        devices.put(serialNumber, record);
        return record.deviceToken;
    }

    /** The push device tokens registered for a session token. */
    public synchronized String pushToken(String sessionToken) {
        return pushTokens.get(sessionToken);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder headers = new StringBuilder();
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-app-")) headers.append(' ').append(name).append('=').append(values.get(0));
        });
        requestLog.accept(method + " " + path + (body.isEmpty() ? "" : " " + body) + (headers.length() > 0 ? " |" + headers : ""));
        try {
            if ("GET".equals(method) && "/".equals(path)) {
                reply(exchange, 200, "text/html; charset=utf-8", page());
            } else if ("GET".equals(method) && "/betaconnect/locales".equals(path)) {
                JSONArray locales = new JSONArray();
                for (String locale : servedLocales()) locales.put(new JSONObject().put("locale", locale));
                JSONObject answer = new JSONObject().put("success", true).put("locales", locales);
                if (fallbackLocale != null) answer.put("fallback_locale", fallbackLocale);
                json(exchange, answer);
            } else if ("GET".equals(method) && path.startsWith("/betaconnect/language/")) {
                Path file = languageFile(path.substring("/betaconnect/language/".length()));
                if (file == null) reply(exchange, 404, "text/plain", "not found");
                else reply(exchange, 200, "text/plain; charset=utf-8", Files.readString(file));
            } else if ("POST".equals(method)) {
                json(exchange, post(path, new JSONObject(body)));
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            reply(exchange, 400, "text/plain", "bad request: " + e.getMessage());
        }
    }

    private JSONObject post(String path, JSONObject request) throws JSONException {
        switch (path) {
            case "/betaconnect/locale-mobile-copy": {
                String locale = request.optString("locale");
                JSONObject answer = new JSONObject().put("success", true);
                if (languageFile(locale + ".txt") != null) {
                    answer.put("app_language_file", "/betaconnect/language/" + locale + ".txt");
                    answer.put("locale_right_to_left", isRightToLeft(locale));
                }
                return answer;
            }
            case "/betaconnect/check-client-version":
                return new JSONObject().put("success", true).put("new_client_needed", needsNewClient(request) ? "yes" : "no");
            case "/betaconnect/mobile-init":
                return register(request);
            case "/betaconnect/sync":
                return sync(request);
            case "/betaconnect/notification/token":
                synchronized (this) {
                    pushTokens.put(request.getString("session_token"), request.getString("push_device_token"));
                }
                return new JSONObject().put("success", true);
            default:
                return error(404, "Unknown endpoint " + path);
        }
    }

    private synchronized JSONObject register(JSONObject request) throws JSONException {
        String serialNumber = request.getString("serial_number");
        String sessionToken = request.isNull("session_token") ? "" : request.getString("session_token");
        String deviceToken = request.optString("device_token");
        DeviceRecord record = devices.get(serialNumber);
        if (!deviceToken.isEmpty()) {
            if (record == null || !deviceToken.equals(record.deviceToken)) {
                return error(1002, "The device token is not valid.");
            }
        } else if (sessionToken.isEmpty()) {
            return error(1002, "The session has expired. Please log in again.");
        } else if (record != null && !sessionToken.equals(record.account)) {
            return error(2001, "This autoinjector is already registered to another account.");
        } else if (record == null) {
            record = new DeviceRecord();
            record.account = sessionToken;
            record.deviceToken = UUID.randomUUID().toString();
            devices.put(serialNumber, record);
        }
        return new JSONObject().put("success", true)
                .put("device_token", record.deviceToken)
                .put("index", record.events.size())
                .put("server_datetime", System.currentTimeMillis() / 1000)
                .put("new_client_needed", needsNewClient(request) ? "yes" : "no");
    }

    private synchronized JSONObject sync(JSONObject request) throws JSONException {
        DeviceRecord record = devices.get(request.optString("serial_number"));
        if (record == null || !record.deviceToken.equals(request.optString("device_token"))) {
            return error(1002, "The device token is not valid.");
        }
        JSONArray events = request.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            record.events.put(event.getInt("index"), event);
        }
        return new JSONObject().put("success", true).put("index", record.events.size());
    }

    private boolean needsNewClient(JSONObject request) {
        String[] client = request.optString("client_version", "0").split("\\.");
        String[] minimum = minimumClientVersion.split("\\.");
        for (int i = 0; i < Math.max(client.length, minimum.length); i++) {
            int c = i < client.length ? Integer.parseInt(client[i]) : 0;
            int m = i < minimum.length ? Integer.parseInt(minimum[i]) : 0;
            if (c != m) return c < m;
        }
        return false;
    }

    private static JSONObject error(int code, String message) throws JSONException {
        JSONObject error = new JSONObject().put("error_code", code).put("message", message);
        return new JSONObject().put("success", false).put("errors", new JSONArray().put(error));
    }

    private static List<String> servedLocales() {
        List<String> locales = new ArrayList<>();
        try (var files = Files.list(DATA)) {
            files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".txt")).sorted()
                    .forEach(name -> locales.add(name.substring(0, name.length() - 4)));
        } catch (IOException e) {
            throw new IllegalStateException("no language files in " + DATA, e);
        }
        return locales;
    }

    private static Path languageFile(String name) {
        Path file = DATA.resolve(name).normalize();
        return file.startsWith(DATA) && name.endsWith(".txt") && Files.isRegularFile(file) ? file : null;
    }

    private static boolean isRightToLeft(String locale) {
        String language = locale.split("_")[0];
        return language.equals("ar") || language.equals("he") || language.equals("fa") || language.equals("ur");
    }

    private static String page() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>BetaCONNECT</title></head><body>\n"
                + "<h1>BetaCONNECT</h1>\n"
                + "<p><a href=\"betaconnect:updateUserSession?locale=en_US&session_token=demo-session\">Log in</a></p>\n"
                + "<p><a href=\"betaconnect:bluetoothSetup?back=continue\">Set up autoinjector</a></p>\n"
                + "<p><a href=\"betaconnect:browser?url=https%3A%2F%2Flocalhost%2F\">Open in browser</a></p>\n"
                + "<p><a href=\"tel:+10000000000\">Call support</a> <a href=\"mailto:support@localhost\">Write to support</a></p>\n"
                + "<script>window.userDeviceInfo = function () {"
                + " return { success: true, session_token: 'demo-session', devices: [] }; };</script>\n"
                + "</body></html>\n";
    }

    private static void json(HttpExchange exchange, JSONObject answer) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // No keep-alive: a later server on the same port must not get a stale connection.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
