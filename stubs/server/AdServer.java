/*
 * Stand-in of the ads backend for local runs and tests (plain JDK 17, no dependencies).
 *
 *   java stubs/server/AdServer.java PORT [DATA_DIR] [LOG_FILE]
 *
 * PORT 0 takes any free port; the port in use is printed as "listening on PORT". It binds
 * 127.0.0.1 only and runs until killed. DATA_DIR defaults to data/ beside this file, LOG_FILE to
 * target/ad-server-calls.jsonl under the working directory.
 *
 * Protocol (as the library's repo package speaks it):
 *   POST .../INIT_REQUEST, .../VADAPAV, .../REWARDINTERN, .../PAKODA (the last path segment names
 *   the endpoint, so any base path works), form-encoded field "details" holding the request JSON
 *   (plain, or hex of its AES/CBC/NoPadding encryption), headers Token and Secret. The answer is
 *   {"encrypt":"<hex>"}: the reply JSON padded with spaces to 16 bytes and encrypted the same way.
 *   GET /s2s/... records the call and answers {"status":"1"}; GET /creative/... serves the files
 *   in DATA_DIR/creatives or, for a missing *.png, a generated solid-colour PNG; GET /landing/...
 *   serves a small HTML page. "{base}" in the data files becomes http://<Host of the request>.
 *
 * Every call is appended to LOG_FILE as one JSON line: time, endpoint, path, headers, details.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the library's backend endpoints from JSON files that are read again on every request, so
 * edits to apps.json or campaigns.json apply without a restart. Requests run concurrently on a
 * cached thread pool, which is why the per-instance maps are concurrent and record() is
 * synchronized.
 */
public class AdServer {

    // Key and IV of the library's AsyncCipher: the wire format.
    private static final byte[] KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "897qwertfdas346g".getBytes(StandardCharsets.US_ASCII);

    // adsType of a VADAPAV request -> campaign list in campaigns.json and the reply key.
    private static final Map<String, String[]> KINDS = Map.of(
            "1", new String[]{"interstitial", "customInterstitialAd", "customBackupAd"},
            "2", new String[]{"rewarded", "customRewardedAd", "customBackupRewardAd"},
            "3", new String[]{"native", "customNativeAd", null},
            "4", new String[]{"banner", "customBannerAd", null});

    private final Path dataDir;
    private final Path logFile;
    /**
     * Rotation counter for each campaign list name (kind[0]), shared by all requests for as long
     * as the server runs. It starts at 0 and is never reset, even when campaigns.json changes.
     */
    private final Map<String, AtomicInteger> turns = new ConcurrentHashMap<>();
    /**
     * Generated placeholder PNGs keyed by the requested file name, so each name is rendered once
     * and later requests reuse the same bytes.
     */
    private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

    AdServer(Path dataDir, Path logFile) {
        this.dataDir = dataDir;
        this.logFile = logFile;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java AdServer.java PORT [DATA_DIR] [LOG_FILE]");
            System.exit(2);
        }
        // Port 0 lets the OS pick a free port; the port actually bound is read back from
        // getAddress() after start.
        int port = Integer.parseInt(args[0]);
        Path dataDir = args.length > 1 ? Path.of(args[1]) : defaultDataDir();
        Path logFile = args.length > 2 ? Path.of(args[2]) : Path.of("target", "ad-server-calls.jsonl");
        // The log's parent folder is created up front because record() opens the file with CREATE,
        // which makes the file but not any missing folders.
        if (logFile.toAbsolutePath().getParent() != null) Files.createDirectories(logFile.toAbsolutePath().getParent());

        AdServer server = new AdServer(dataDir, logFile);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A single context on "/" receives every path and handle() does all the routing. Any
        // exception becomes a 500 carrying the exception text, and the finally closes the exchange
        // whether or not a response went out.
        http.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        // Without an executor, every request would be handled one at a time on the dispatcher
        // thread; the cached pool lets requests run concurrently.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        // Whoever starts the server with PORT 0 reads this line to learn the port, hence the
        // explicit flush after the second line.
        System.out.println("listening on " + http.getAddress().getPort());
        System.out.println("data " + dataDir.toAbsolutePath() + ", log " + logFile.toAbsolutePath());
        System.out.flush();
    }

    private static Path defaultDataDir() {
        try {
            // Resolves "data" beside the location the class was loaded from. Any failure there,
            // such as a null code source, falls back to stubs/server/data under the working
            // directory.
            Path source = Path.of(AdServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return source.getParent().resolve("data");
        } catch (Exception e) {
            return Path.of("stubs", "server", "data");
        }
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());

        if ("POST".equals(method)) {
            // Only the last path segment selects the endpoint, so "/any/base/VADAPAV" and
            // "/VADAPAV" are the same call.
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object details = decodeDetails(form.get("details"));
            // A missing, undecodable or non-object details field still reaches the endpoint as an
            // empty request map, so init() answers "0" for it.
            Map<String, Object> req = details instanceof Map ? asMap(details) : new LinkedHashMap<>();

            Map<String, Object> reply;
            switch (endpoint) {
                case "INIT_REQUEST": reply = init(req); break;
                case "VADAPAV": reply = customAd(req); break;
                case "REWARDINTERN":
                case "PAKODA": reply = recorded(endpoint); break;
                default:
                    // Unknown endpoints are logged without a status and answered in plain text,
                    // not in the encrypted envelope.
                    record(endpoint, ex, details, null);
                    send(ex, 404, "text/plain", ("unknown endpoint " + endpoint).getBytes(StandardCharsets.UTF_8));
                    return;
            }
            // The substitution runs on the serialized text, so "{base}" is replaced inside any
            // string value of the reply, nested ones included.
            String replyText = Json.write(reply).replace("{base}", base);
            // The log line is written before the response is sent, and it carries the reply's
            // status, "1" or "0".
            record(endpoint, ex, details, reply.get("status"));
            String body = "{\"encrypt\":\"" + encryptToHex(replyText) + "\"}";
            send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(method) && path.startsWith("/s2s/")) {
            // The raw query string, still percent-encoded, is logged as the details; record()
            // files it under "query" for this endpoint.
            record("S2S", ex, ex.getRequestURI().getRawQuery(), "1");
            send(ex, 200, "application/json", "{\"status\":\"1\"}".getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(method) && path.startsWith("/creative/")) {
            creative(ex, path.substring("/creative/".length()));
        } else if ("GET".equals(method) && path.startsWith("/landing/")) {
            // The heading is the rest of the path with every character except letters, digits,
            // underscore, dot and dash removed, so "/landing/a b<c>" shows "abc".
            String page = "<!doctype html><html><head><title>Landing</title></head><body><h1>"
                    + path.substring("/landing/".length()).replaceAll("[^A-Za-z0-9_.-]", "")
                    + "</h1><p>Stand-in landing page.</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- endpoints

    /** INIT_REQUEST: the app's config (defaults overlaid by the app's own fields), or "0". */
    private Map<String, Object> init(Map<String, Object> req) throws IOException {
        // The file is read and parsed on every call. An appId sent as a JSON number is compared
        // through str(), so 7 finds the key "7".
        Map<String, Object> data = asMap(Json.parse(Files.readString(dataDir.resolve("apps.json"))));
        Map<String, Object> apps = asMap(data.get("apps"));
        String appId = str(req.get("appId"));
        Map<String, Object> reply = new LinkedHashMap<>();
        if (appId == null || !apps.containsKey(appId)) {
            reply.put("status", "0");
            reply.put("message", "Unknown app id: " + appId);
            return reply;
        }
        // Defaults go in first and the app's own entry second, so a field present in both takes
        // the app's value.
        Map<String, Object> defaults = data.get("defaults") != null ? asMap(data.get("defaults")) : Map.of();
        reply.putAll(defaults);
        reply.putAll(asMap(apps.get(appId)));
        // The device keeps the UDID it was given; a first request gets one made from its user id.
        String udid = str(req.get("UDID"));
        if (udid == null || udid.isEmpty()) {
            String userId = str(req.get("user_id"));
            // Example: with no UDID and user_id "42", every such request gets "udid-42". With
            // neither field, each request gets a fresh random UDID.
            udid = userId != null && !userId.isEmpty() ? "udid-" + userId : "udid-" + UUID.randomUUID();
        }
        reply.put("UDID", udid);
        // putIfAbsent keeps a message that came from defaults or from the app entry. Status is put
        // last so that no data file can override it.
        reply.putIfAbsent("message", "Initialised " + appId);
        reply.put("status", "1");
        return reply;
    }

    /** VADAPAV: the next campaign of the requested kind in turn, or "0" when there is none. */
    private Map<String, Object> customAd(Map<String, Object> req) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        String adsType = str(req.get("adsType"));
        String[] kind = KINDS.get(adsType);
        Map<String, Object> data = asMap(Json.parse(Files.readString(dataDir.resolve("campaigns.json"))));
        // An adsType missing from KINDS leaves kind null, and a kind with no list in the file
        // gives an empty list; both end in status "0".
        List<Object> campaigns = kind == null || data.get(kind[0]) == null ? List.of() : asList(data.get(kind[0]));
        if (campaigns.isEmpty()) {
            reply.put("status", "0");
            reply.put("message", "No custom ad for adsType " + adsType);
            return reply;
        }
        // getAndIncrement counts calls per list, and floorMod keeps the index in range even if the
        // counter wraps negative or the list shrinks. With 3 campaigns, calls 0, 1, 2, 3 give
        // turns 0, 1, 2, 0.
        int turn = Math.floorMod(turns.computeIfAbsent(kind[0], k -> new AtomicInteger()).getAndIncrement(), campaigns.size());
        Map<String, Object> ad = new LinkedHashMap<>(asMap(campaigns.get(turn)));
        // isRetargeting is taken out of the campaign object and, when present, is put at the top
        // level of the reply instead.
        Object retargeting = ad.remove("isRetargeting");
        reply.put("status", "1");
        reply.put("message", "Campaign " + ad.get("adsid"));
        // Rewarded replies (adsType "2") wrap the campaign in a one-element list; the other kinds
        // send the object itself under kind[1].
        reply.put(kind[1], "2".equals(adsType) ? List.of(ad) : ad);
        // The campaign after this one stands as the backup for an app that is already installed.
        if (kind[2] != null && campaigns.size() > 1) {
            // With 3 campaigns and turn 2, the backup is campaign 0. A single campaign gets no
            // backup, and native and banner never get one because kind[2] is null.
            Map<String, Object> backup = new LinkedHashMap<>(asMap(campaigns.get((turn + 1) % campaigns.size())));
            backup.remove("isRetargeting");
            reply.put(kind[2], "2".equals(adsType) ? List.of(backup) : backup);
        }
        if (retargeting != null) reply.put("isRetargeting", retargeting);
        return reply;
    }

    /** REWARDINTERN and PAKODA: the call is recorded by handle(); the answer is "1". */
    private Map<String, Object> recorded(String endpoint) {
        Map<String, Object> reply = new LinkedHashMap<>();
        // Status "1" is returned whatever the request holds; the request itself only reaches the
        // log.
        reply.put("status", "1");
        reply.put("message", endpoint + " recorded");
        return reply;
    }

    private void creative(HttpExchange ex, String name) throws IOException {
        // normalize() collapses "..", and the startsWith check keeps served files inside the
        // creatives folder. A name that resolves outside it counts as not found or, if it ends in
        // .png, gets a generated image.
        Path file = dataDir.resolve("creatives").resolve(name).normalize();
        if (file.startsWith(dataDir.resolve("creatives").normalize()) && Files.isRegularFile(file)) {
            // The content type comes from the extension alone: .json and .png are named, and
            // anything else is sent as application/octet-stream.
            String type = name.endsWith(".json") ? "application/json" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
            send(ex, 200, type, Files.readAllBytes(file));
        } else if (name.endsWith(".png")) {
            send(ex, 200, "image/png", pngs.computeIfAbsent(name, AdServer::solidPng));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A solid PNG named NAME[-WxH].png: the colour comes from the name (red, green, blue, orange,
     * purple, grey or else a hash of it), the size from the -WxH suffix or 64x64.
     */
    private static byte[] solidPng(String name) {
        // Drops the four-character ".png" suffix; creative() only calls this for names ending in
        // it.
        String stem = name.substring(0, name.length() - 4);
        int w = 64, h = 64;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("-(\\d{1,4})x(\\d{1,4})$").matcher(stem);
        // Example: "blue-320x50.png" gives stem "blue", 320 by 50 pixels and the named blue.
        // "-0x0" becomes 1 by 1 through Math.max. Five or more digits don't match, which leaves 64
        // by 64 and the whole stem.
        if (m.find()) {
            w = Math.max(1, Integer.parseInt(m.group(1)));
            h = Math.max(1, Integer.parseInt(m.group(2)));
            stem = stem.substring(0, m.start());
        }
        Map<String, Color> named = Map.of("red", new Color(0xE53935), "green", new Color(0x43A047),
                "blue", new Color(0x1E88E5), "orange", new Color(0xFB8C00), "purple", new Color(0x8E24AA),
                "grey", new Color(0x757575));
        // A stem without a named colour gets the low 24 bits of its String hash as RGB, so the
        // same name always gets the same colour.
        Color colour = named.getOrDefault(stem, new Color(stem.hashCode() & 0xFFFFFF));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, colour.getRGB());
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked because the computeIfAbsent mapping
            // function in creative() cannot throw checked exceptions.
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------- wire format

    static String encryptToHex(String text) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        // Space padding to the next multiple of 16, a whole block when already aligned.
        byte[] padded = new byte[(plain.length / 16 + 1) * 16];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        for (int i = plain.length; i < padded.length; i++) padded[i] = ' ';
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        StringBuilder hex = new StringBuilder();
        // Each ciphertext byte becomes two lowercase hex digits, so the output has 32 characters
        // per block.
        for (byte b : cipher.doFinal(padded)) hex.append(String.format("%02x", b & 0xFF));
        return hex.toString();
    }

    static String decryptHex(String hex) throws Exception {
        byte[] code = new byte[hex.length() / 2];
        // Two hex digits per byte. decodeDetails only passes text made of whole 32-digit groups,
        // so the byte count always fills whole blocks for NoPadding.
        for (int i = 0; i < code.length; i++) code[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        // After decryption, NUL bytes and surrounding whitespace are removed, including the space
        // padding that encryptToHex adds.
        return new String(cipher.doFinal(code), StandardCharsets.UTF_8).replace("\0", "").trim();
    }

    /** The details field as JSON: parsed as sent, or decrypted first when it is hex text. */
    private static Object decodeDetails(String details) {
        if (details == null) return null;
        String text = details.trim();
        try {
            // Text starting with "{" is taken as plain JSON. Other text is decrypted only when it
            // is non-empty hex in whole 32-digit groups, that is, whole 16-byte blocks.
            if (!text.startsWith("{") && text.matches("([0-9a-fA-F]{32})+")) text = decryptHex(text);
            return Json.parse(text);
        } catch (Exception e) {
            // Any failure, in decryption or in parsing, returns the raw string so the log still
            // shows what was sent; handle() then treats the request as empty.
            return details;
        }
    }

    // ---------------------------------------------------------------- log and helpers

    private synchronized void record(String endpoint, HttpExchange ex, Object details, Object status) throws IOException {
        // Synchronized so that lines from concurrently handled requests are each appended whole,
        // one after another.
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("time", Instant.now().toString());
        line.put("endpoint", endpoint);
        line.put("method", ex.getRequestMethod());
        line.put("path", ex.getRequestURI().getRawPath());
        if (ex.getRequestHeaders().containsKey("Token")) line.put("token", ex.getRequestHeaders().getFirst("Token"));
        if (ex.getRequestHeaders().containsKey("Secret")) line.put("secret", ex.getRequestHeaders().getFirst("Secret"));
        // The S2S call passes its raw query string, which is stored under "query". Every other
        // call stores its parsed details, or the raw string, under "details".
        line.put(details instanceof String && "S2S".equals(endpoint) ? "query" : "details", details);
        if (status != null) line.put("status", status);
        // Each call adds exactly one line. Json.write escapes control characters, so no value can
        // break the one-line-per-call format.
        Files.writeString(logFile, Json.write(line) + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // A pair without "=" gives its key an empty value, and a repeated key keeps its last
            // value. URLDecoder also turns "+" into a space, so plain JSON details must send "+"
            // as %2B.
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The declared length must match the bytes written. A zero-length body makes HttpServer
        // switch to chunked encoding.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        return (List<Object>) o;
    }

    private static String str(Object o) {
        // Numbers from the parser become their BigDecimal text, e.g. 2 gives "2", which is how a
        // numeric adsType still finds its KINDS entry.
        return o == null ? null : o.toString();
    }

    /** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as BigDecimal. */
    static final class Json {
        private final String s;
        /**
         * Cursor shared by all the parsing methods; each one leaves it just past what it consumed.
         */
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            // Rejects anything but whitespace after the first value, so "{}x" fails instead of
            // parsing as an empty object.
            if (p.i != p.s.length()) throw new IllegalArgumentException("trailing text at " + p.i);
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return map; }
                while (true) {
                    ws();
                    String key = string();
                    ws();
                    expect(':');
                    map.put(key, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return map;
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return list; }
                while (true) {
                    list.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return list;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
            return new BigDecimal(s.substring(start, i));
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected '" + c + "' at " + i);
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    // Keys are written through String.valueOf, so a non-string key becomes its
                    // text and a null key becomes the string "null".
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(o, b);
                }
                b.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                // Numbers and booleans use their toString, so BigDecimal values from a data file
                // are written back in BigDecimal form; for example, "1e3" comes out as 1E+3.
                b.append(v);
            } else {
                // Any other object is written as its toString, in quotes.
                String s = v.toString();
                b.append('"');
                for (int k = 0; k < s.length(); k++) {
                    char c = s.charAt(k);
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
