/*
 * Stand-in for the app's own backend API, the weather API and the image hosts: one small HTTP
 * server on a loopback port, written from the app's callers. The app reaches it through the JVM's
 * proxy settings (useAsProxy), so every host the code names arrives here and is routed by its
 * Host header and path. Entries, types, Facebook users, the promo and weather places come from a
 * JSON data file (see README); tokens, profiles, likes, wants and stats live in memory.
 */
package backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class BackendServer {

    private static final int EXPIRES_IN = 3600;
    private static final Pattern ITEM_ACTION = Pattern.compile("items/(\\d+)/(like|unlike|want|unwant)");

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Object> data;
    private final List<Map<String, Object>> entries;
    private final HttpServer server;

    /** Issued token → its owner: the Facebook user's map, or null for an anonymous token. */
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    /** Owner key (the user's Facebook token, else the access token) → liked and wanted ids. */
    private final Map<String, Set<Integer>> likes = new HashMap<>();
    private final Map<String, Set<Integer>> wants = new HashMap<>();
    public final List<Map<String, String>> stats = Collections.synchronizedList(new ArrayList<>());
    private int issued;

    public static BackendServer start(File dataFile) throws IOException {
        return new BackendServer(dataFile);
    }

    @SuppressWarnings("unchecked")
    private BackendServer(File dataFile) throws IOException {
        data = mapper.readValue(dataFile, Map.class);
        entries = list(data.get("entries"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points every plain HTTP connection of this JVM at the server. */
    public BackendServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port()));
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            Map<String, String> params = parse(uri.getRawQuery());
            if (exchange.getRequestBody() != null) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
            }
            String path = uri.getPath();

            if (host.equals("api.openweathermap.org")) {
                reply(exchange, 200, weather(params));
            }
            else if (!path.startsWith("/v1/") && !path.startsWith("/oauth/")) {
                // Every other path gets a 64x64 single-colour PNG whose colour comes from the
                // path's hash. A real image host serves the stored picture, or an error for a path
                // it does not know.
                sendPng(exchange, path);
            }
            else {
                synchronized (this) {
                    api(exchange, exchange.getRequestMethod(), path.substring(path.startsWith("/v1/") ? 4 : 1), params);
                }
            }
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, Map.of("error", String.valueOf(e)));
        }
    }

    private void api(HttpExchange exchange, String method, String route, Map<String, String> params) throws IOException {
        if (method.equals("POST") && route.equals("oauth/token")) {
            if (!"client_credentials".equals(params.get("grant_type"))) {
                reply(exchange, 400, Map.of("error", "unsupported_grant_type"));
            }
            else {
                reply(exchange, 200, issue(null));
            }
            return;
        }

        String token = params.get("access_token");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null && authorization != null && authorization.startsWith("Bearer ")) {
            token = authorization.substring(7);
        }
        if (token == null || !tokens.containsKey(token)) {
            reply(exchange, 401, Map.of("error", "invalid_token"));
            return;
        }
        Map<String, Object> user = tokens.get(token);
        String owner = user != null ? (String) user.get("facebook_token") : token;
        Set<Integer> liked = likes.computeIfAbsent(owner, k -> new HashSet<>());
        Set<Integer> wanted = wants.computeIfAbsent(owner, k -> new LinkedHashSet<>());
        Matcher itemAction = ITEM_ACTION.matcher(route);

        if (method.equals("POST") && route.equals("users/facebook_oauth")) {
            Map<String, Object> known = null;
            for (Map<String, Object> candidate : list(data.get("users"))) {
                if (candidate.get("facebook_token").equals(params.get("oauth_access_token"))) {
                    known = candidate;
                }
            }
            if (known == null) {
                reply(exchange, 401, Map.of("error", "invalid_facebook_token"));
            }
            else {
                reply(exchange, 200, issue(known));
            }
        }
        else if (route.equals("user") && user != null && method.equals("GET")) {
            reply(exchange, 200, Map.of("sex", user.get("sex"), "email", user.get("email"), "name", user.get("name")));
        }
        else if (route.equals("user") && user != null && method.equals("PUT")) {
            if (params.containsKey("sex")) {
                user.put("sex", params.get("sex"));
            }
            reply(exchange, 200, Map.of("status", "updated"));
        }
        else if (method.equals("GET") && route.equals("types/list")) {
            reply(exchange, 200, Map.of("types", data.getOrDefault("types", List.of())));
        }
        else if (method.equals("GET") && (route.equals("feed") || route.equals("items/list"))) {
            String gender = user != null ? ("male".equals(user.get("sex")) ? "m" : "f") : params.get("g");
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> entry : entries) {
                boolean typeMatches = route.equals("feed") || entry.get("type").equals(params.get("t"));
                boolean genderMatches = entry.get("gender") == null || gender == null || entry.get("gender").equals(gender);
                if (typeMatches && genderMatches) {
                    found.add(entry);
                }
            }
            int size = params.containsKey("l") ? Integer.parseInt(params.get("l")) : ((Number) data.getOrDefault("page_size", 10)).intValue();
            int page = params.containsKey("p") ? Integer.parseInt(params.get("p")) : 0;
            List<Object> items = new ArrayList<>();
            for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) {
                items.add(decorate(found.get(i), liked, wanted));
            }
            reply(exchange, 200, Map.of("items", items, "total_count", found.size()));
        }
        else if (itemAction.matches() && entryIds().contains(Integer.parseInt(itemAction.group(1)))) {
            int id = Integer.parseInt(itemAction.group(1));
            String action = itemAction.group(2);
            boolean adds = action.equals("like") || action.equals("want");
            if (!method.equals(adds ? "POST" : "DELETE")) {
                reply(exchange, 405, Map.of("error", "method_not_allowed"));
                return;
            }
            Set<Integer> target = action.endsWith("like") ? liked : wanted;
            if (adds) {
                target.add(id);
            }
            else {
                target.remove(id);
            }
            reply(exchange, 200, Map.of("status", adds ? "created" : "removed"));
        }
        else if (method.equals("POST") && (route.equals("items/want") || route.equals("items/like"))) {
            Set<Integer> target = route.equals("items/want") ? wanted : liked;
            for (String id : params.getOrDefault("ids", "").split(",")) {
                if (!id.isEmpty()) {
                    target.add(Integer.parseInt(id.trim()));
                }
            }
            reply(exchange, 200, Map.of("status", "created"));
        }
        else if (method.equals("GET") && route.equals("my/want")) {
            List<Object> items = new ArrayList<>();
            List<Integer> ids = new ArrayList<>(wanted);
            Collections.reverse(ids);
            for (Integer id : ids) {
                Map<String, Object> entry = findEntry(id);
                if (entry != null) {
                    items.add(decorate(entry, liked, wanted));
                }
            }
            reply(exchange, 200, Map.of("items", items, "total_count", items.size()));
        }
        else if (method.equals("GET") && route.equals("promo")) {
            reply(exchange, 200, data.getOrDefault("promo", Map.of()));
        }
        else if (method.equals("POST") && route.equals("stats")) {
            stats.add(Map.of("subject", params.getOrDefault("subject", ""), "id", params.getOrDefault("id", ""),
                    "event", params.getOrDefault("event", "")));
            reply(exchange, 200, Map.of("status", "created"));
        }
        else {
            reply(exchange, 404, Map.of("error", "not_found"));
        }
    }

    private Map<String, Object> issue(Map<String, Object> user) {
        String token = (user == null ? "anon-" : "user-") + (++issued);
        tokens.put(token, user);
        return Map.of("access_token", token, "token_type", "bearer", "expires_in", EXPIRES_IN);
    }

    private Set<Integer> entryIds() {
        Set<Integer> ids = new HashSet<>();
        for (Map<String, Object> entry : entries) {
            ids.add(((Number) entry.get("id")).intValue());
            for (Map<String, Object> item : list(entry.get("items"))) {
                ids.add(((Number) item.get("id")).intValue());
            }
        }
        return ids;
    }

    private Map<String, Object> findEntry(int id) {
        for (Map<String, Object> entry : entries) {
            if (((Number) entry.get("id")).intValue() == id) {
                return entry;
            }
            for (Map<String, Object> item : list(entry.get("items"))) {
                if (((Number) item.get("id")).intValue() == id) {
                    return item;
                }
            }
        }
        return null;
    }

    /** A copy of the entry with every field the app unboxes, and this owner's likes and wants. */
    private Map<String, Object> decorate(Map<String, Object> entry, Set<Integer> liked, Set<Integer> wanted) {
        Map<String, Object> copy = new LinkedHashMap<>(entry);
        int id = ((Number) entry.get("id")).intValue();
        int count = ((Number) entry.getOrDefault("number_of_likes", 0)).intValue();
        for (Set<Integer> ownerLikes : likes.values()) {
            count += ownerLikes.contains(id) ? 1 : 0;
        }
        copy.put("is_liked", liked.contains(id));
        copy.put("number_of_likes", count);
        copy.put("is_wanted", wanted.contains(id));
        copy.putIfAbsent("is_ads", false);
        copy.putIfAbsent("files", Map.of());
        copy.putIfAbsent("width", 0);
        copy.putIfAbsent("height", 0);
        if (entry.containsKey("items")) {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> item : list(entry.get("items"))) {
                Map<String, Object> decorated = decorate(item, liked, wanted);
                decorated.putIfAbsent("type", "item");
                items.add(decorated);
            }
            copy.put("items", items);
        }
        return copy;
    }

    /**
     * Any API key parameter is ignored, and the answer comes from the configured place nearest the
     * coordinates. OpenWeatherMap itself rejects a request without a valid appid key with 401. It
     * also returns far more fields than the icon and main.temp given here.
     */
    private Map<String, Object> weather(Map<String, String> params) {
        double lon = Double.parseDouble(params.get("lon"));
        double lat = Double.parseDouble(params.get("lat"));
        Map<String, Object> nearest = null;
        double best = Double.MAX_VALUE;
        for (Map<String, Object> place : list(data.get("weather"))) {
            double dLat = ((Number) place.get("lat")).doubleValue() - lat;
            double dLon = ((Number) place.get("lon")).doubleValue() - lon;
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                nearest = place;
            }
        }
        double celsius = ((Number) nearest.get("temp")).doubleValue();
        // Any units value other than imperial yields Celsius here. OpenWeatherMap yields Kelvin
        // when units is absent or standard.
        double temp = "imperial".equals(params.get("units")) ? celsius * 9 / 5 + 32 : celsius;
        return Map.of("weather", List.of(Map.of("icon", nearest.get("icon"))), "main", Map.of("temp", temp));
    }

    private void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, bytes);
    }

    /** A plain one-colour PNG, its colour taken from the path. */
    private void sendPng(HttpExchange exchange, String path) throws IOException {
        int width = 64, height = 64, rgb = path.hashCode() & 0x7f7f7f;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[65536];
        byte[] compressed = Arrays.copyOf(buffer, deflater.deflate(buffer));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", compressed);
        chunk(png, "IEND", new byte[0]);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(body);
        writeInt(out, body.length);
        out.write(type.getBytes("US-ASCII"));
        out.write(body);
        writeInt(out, crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, long value) {
        out.write((int) (value >> 24));
        out.write((int) (value >> 16));
        out.write((int) (value >> 8));
        out.write((int) value);
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value == null ? List.of() : (List<Map<String, Object>>) value;
    }
}
