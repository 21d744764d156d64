package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the gym's PHP backend, which can't be had here: a small HTTP server on 127.0.0.1 that answers
 * "<script>.php?method=<name>" with the JSON the app parses. Its state lives in memory, seeded from
 * gym-backend-seed.json (stubs/backend/data); writes change what later reads return. A call that needs a token and
 * brings none that this server handed out gets {"status":401}, the body the app treats as an expired token.
 */
public class GymBackend {

    /** One endpoint: reads the call, answers the JSON object that goes back. */
    public interface Endpoint {
        JsonObject handle(Call call);
    }

    private final HttpServer server;
    private JsonObject data;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, Boolean> needsToken = new HashMap<>();
    private volatile long lastAnswerAt;

    private GymBackend() throws IOException {
        data = seed();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        SignInEndpoints.register(this);
        // one class a job area
        AccountEndpoints.register(this);
        PlanEndpoints.register(this);
        AppointmentEndpoints.register(this);
        BookingEndpoints.register(this);
        GoalEndpoints.register(this);
        NutritionEndpoints.register(this);
        ContentEndpoints.register(this);
    }

    /** Starts a server seeded from the data file, on a free port of 127.0.0.1. */
    public static GymBackend start() throws IOException {
        GymBackend backend = new GymBackend();
        backend.server.start();
        return backend;
    }

    /** Puts the state back to the data file's and forgets every token handed out. */
    public synchronized void reset() throws IOException {
        data = seed();
        tokens.clear();
    }

    private static JsonObject seed() throws IOException {
        try (InputStream in = GymBackend.class.getResourceAsStream("/gym-backend-seed.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The base URL to hand to the app's RestClient setting (fitnessfactory.base_url). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's state; read it under synchronized (backend). */
    public synchronized JsonObject data() {
        return data;
    }

    /** Forgets every token handed out, as the real server does when they expire. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    synchronized String newToken(String numSocio) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, numSocio);
        return token;
    }

    void on(String script, String method, boolean withToken, Endpoint endpoint) {
        endpoints.put(script + "?method=" + method, endpoint);
        needsToken.put(script + "?method=" + method, withToken);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String script = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String key = script + "?method=" + query.get("method");
        byte[] body = exchange.getRequestBody().readAllBytes();
        JsonObject json = new JsonObject();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            // a plain form (the profile form without a photo): its fields read as parameters
            query.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
        } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
            // a form with a file (the profile photo): text fields as parameters, a file field as its file name
            query.putAll(parseMultipart(contentType, body));
        } else if (body.length > 0) {
            JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (element.isJsonObject()) {
                json = element.getAsJsonObject();
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        int code = 200;
        String answer;
        synchronized (this) {
            Endpoint endpoint = endpoints.get(key);
            if (endpoint == null) {
                code = 404;
                answer = "{\"error\":\"no such method: " + key + "\"}";
            } else if (needsToken.get(key) && !tokens.containsKey(token)) {
                answer = "{\"status\":401}";
            } else {
                answer = endpoint.handle(new Call(this, query, json, tokens.get(token))).toString();
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
        lastAnswerAt = System.currentTimeMillis();
    }

    /** Whether the server has answered nothing for the given time (the app has what it asked for). */
    public boolean quietFor(long millis) {
        return System.currentTimeMillis() - lastAnswerAt >= millis;
    }

    /** The fields of a multipart/form-data body: a text field's value, or a file field's file name. */
    private static Map<String, String> parseMultipart(String contentType, byte[] body) {
        Map<String, String> fields = new HashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 keeps one char a byte, so a file's bytes don't disturb the split
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String headers = part.substring(0, end);
            String value = part.substring(end + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            fields.put(name.group(1), file.find() ? file.group(1)
                    : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
