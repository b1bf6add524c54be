/*
 * Stand-in for the school-meal web service, which can't be had here. A small working replacement
 * on the JDK's own HTTP server: it registers clients, logs them in by their user token and shows
 * the web app's page for that session. Its port, paths, header names and API token come from the
 * app's own production.json, so both agree.
 *
 * Start: java stubs/mealservice/MealService.java [path/to/production.json]
 */
package mealservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MealService {

    private final String settings;
    private final Map<String, String> clients = new ConcurrentHashMap<>(); // user token -> client
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // session -> user token
    private final HttpServer server;

    public static MealService start(String settingsFile) throws IOException {
        return new MealService(new String(Files.readAllBytes(Paths.get(settingsFile)), StandardCharsets.UTF_8));
    }

    private MealService(String settings) throws IOException {
        this.settings = settings;
        URI base = URI.create(setting("APP_SERVER_BASE_URL"));
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext(path("API_URL_REGISTER"), this::register);
        server.createContext(path("APP_LOGIN_VIEW_URL"), this::login);
        server.createContext(path("APP_MAIN_VIEW_URL"), this::mainView);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : "src/main/assets/production.json");
        System.out.println("Meal service stand-in is running");
    }

    private void register(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, "application/json", "{\"detail\": \"POST only\"}");
        } else if (!apiTokenGiven(ex)) {
            send(ex, 403, "application/json", "{\"detail\": \"invalid API token\"}");
        } else {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = field(body, "client_type");
            String version = field(body, "client_version");
            String locale = field(body, "client_locale");
            if (type == null || version == null || locale == null) {
                send(ex, 400, "application/json", "{\"detail\": \"client_type, client_version and client_locale are required\"}");
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            clients.put(token, type + " " + version + " (" + locale + ")");
            send(ex, 201, "application/json", "{\"token\": \"" + token + "\"}");
        }
    }

    private void login(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst(setting("USER_AUTH_TOKEN_HEADER_NAME"));
        String token = header != null && header.startsWith("Token ") ? header.substring(6) : null;
        if (!apiTokenGiven(ex) || token == null || !clients.containsKey(token)) {
            send(ex, 401, "text/html", "<p>Unknown token</p>");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, token);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        send(ex, 200, "text/html", "<p>Logged in</p>");
    }

    private void mainView(HttpExchange ex) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("session=([\\w-]+)").matcher(cookie == null ? "" : cookie);
        String token = m.find() ? sessions.get(m.group(1)) : null;
        if (token == null) {
            send(ex, 401, "text/html", "<p>Not logged in</p>");
        } else {
            send(ex, 200, "text/html", "<h1>School meals</h1><p>Client: " + clients.get(token) + "</p>");
        }
    }

    private boolean apiTokenGiven(HttpExchange ex) {
        return setting("APP_SERVER_AUTH_TOKEN").equals(ex.getRequestHeaders().getFirst(setting("API_AUTH_TOKEN_HEADER_NAME")));
    }

    private String setting(String key) {
        return field(settings, key);
    }

    private String path(String key) {
        return URI.create(setting(key)).getPath();
    }

    /** A string field of a flat JSON object, or null. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
