// Stand-in for the app's REST backend (ApiUrls: form posts to <baseUrl>/apis/*), which cannot be
// had here, and for the text-recognition (Project Oxford vision) service's REST endpoints that
// the served VisionServiceRestClient calls. A small JDK-only HTTP server
// (com.sun.net.httpserver) keeping its state in memory, seeded from seed.json; it also serves the
// photos it hands out (drawn placeholders for seed users, uploaded bytes for the rest) and the
// terms and privacy pages. Start: java -cp target/classes:<gson jar> backend.BackendServer [port]
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Routes every request through one handler to the form API, stored media, the vision handwriting
 * calls or two fixed HTML pages, and answers 404 JSON for anything else; an exception in a handler
 * becomes a 500 JSON reply, and every exchange is closed afterwards. Handwriting operations live
 * in a shared map from the POST that creates them to the GETs that read them. The text is captured
 * when the POST arrives, so a later setHandwritingText leaves existing operations unchanged.
 */
public final class BackendServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** System property holding the handwriting text the vision stand-in reports by default. */
    public static final String HANDWRITING_PROPERTY = "backend.handwritingText";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Backend backend;
    /** Handwriting operations: id → the text lines read at creation. */
    private final Map<String, List<String>> operations = new ConcurrentHashMap<String, List<String>>();
    private volatile String handwritingText;
    private final boolean log;

    private BackendServer(int port, JsonObject seed, boolean log) throws IOException {
        this.backend = new Backend(seed);
        this.log = log;
        String host = System.getProperty("backend.host", "127.0.0.1");
        this.http = HttpServer.create(new InetSocketAddress(host, port), 0);
        this.pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendJson(exchange, 500, Backend.res(0, "Server error: " + e));
                } finally {
                    exchange.close();
                }
            }
        });
        http.start();
    }

    /** Starts a server on the port (0 = any free one) with the seed data; returns it running. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port, loadSeed(), Boolean.getBoolean("backend.log"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>", without a trailing slash (ApiUrls appends "/apis/..."). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The text the vision stand-in reports for handwriting; null falls back to the property. */
    public void setHandwritingText(String text) {
        handwritingText = text;
    }

    /** The version code getVersionCode reports (seed: version_code). */
    public void setVersionCode(String code) {
        backend.setVersionCode(code);
    }

    /** One key of the getSettings answer, e.g. is_free_subscription or is_profile_verification. */
    public void setSetting(String key, String value) {
        backend.setSetting(key, value);
    }

    /** The id of the (not deleted) user with this email, or null. */
    public String userIdOf(String email) {
        return backend.userIdOf(email);
    }

    /** The plan the app last reported for this user (addSubscription) as "plan/months"; "" for none. */
    public String planOf(String userId) {
        return backend.planOf(userId);
    }

    /**
     * The push messages the backend would have sent this user through Firebase, oldest first:
     * for a match, {pushType: "match", title, body, data: MatchRes JSON of the other user}.
     */
    public List<Map<String, String>> pushesFor(String userId) {
        return backend.pushesFor(userId);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server;
        try {
            server = new BackendServer(port, loadSeed(), !"false".equals(System.getProperty("backend.log")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println(server.baseUrl());
        // The handler threads are daemons; keep the JVM alive until it is killed.
        synchronized (BackendServer.class) {
            while (true) {
                try {
                    BackendServer.class.wait();
                } catch (InterruptedException e) {
                    server.stop();
                    return;
                }
            }
        }
    }

    // ---------------------------------------------------------------- routing

    private void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        if (log) {
            System.out.println(method + " " + ex.getRequestURI());
        }
        String base = "http://" + hostOf(ex);
        if (path.startsWith("/apis/")) {
            String name = path.substring("/apis/".length());
            Form form = Form.parse(ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
            Map<String, Object> answer = backend.call(name, form, base);
            if (answer == null) {
                sendJson(ex, 404, Backend.res(0, "Unknown endpoint " + name));
            } else {
                sendJson(ex, 200, answer);
            }
        } else if (path.startsWith("/media/") && ("GET".equals(method) || "HEAD".equals(method))) {
            Backend.Media m = backend.media(path.substring("/media/".length()));
            if (m == null) {
                sendJson(ex, 404, Backend.res(0, "No such file"));
            } else {
                send(ex, 200, m.contentType, m.data);
            }
        } else if (path.startsWith("/vision/")) {
            vision(ex, method, path, base);
        } else if ("/terms-and-conditions".equals(path) || "/privacy-policy".equals(path)) {
            String title = path.equals("/privacy-policy") ? "Privacy Policy" : "Terms of Service";
            String html = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>"
                    + title + "</h1><p>Served by the backend stand-in.</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
        } else {
            sendJson(ex, 404, Backend.res(0, "Not found"));
        }
    }

    /**
     * The vision service's handwriting recognition: POST {root}/RecognizeText?handwriting=true
     * with the image bytes answers 202 and an Operation-Location header; GET on that URL answers
     * the HandwritingRecognitionOperationResult JSON.
     */
    private void vision(HttpExchange ex, String method, String path, String base) throws IOException {
        String key = ex.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
        // Any non-empty key is accepted here, while the real vision service answers 401 for a key
        // it does not recognise.
        if (key == null || key.trim().isEmpty()) {
            sendJson(ex, 401, visionError("Unspecified", "Access denied due to invalid subscription key."));
            return;
        }
        int recognize = path.indexOf("/RecognizeText");
        int ops = path.indexOf("/textOperations/");
        if (recognize >= 0 && "POST".equals(method)) {
            byte[] image = Form.readAll(ex.getRequestBody());
            if (!isImage(image)) {
                sendJson(ex, 400, visionError("InvalidImageFormat", "Input data is not a valid image."));
                return;
            }
            String id = UUID.randomUUID().toString();
            // The reported text is the configured handwriting (setHandwritingText, else the
            // backend.handwritingText property) split into non-blank lines, and the image's
            // content is never read beyond its leading bytes, unlike the real service, which
            // recognises the text in the photo; with neither set, the operation has no lines.
            operations.put(id, lines(currentHandwriting()));
            ex.getResponseHeaders().set("Operation-Location", base + path.substring(0, recognize) + "/textOperations/" + id);
            ex.sendResponseHeaders(202, -1);
        } else if (ops >= 0 && "GET".equals(method)) {
            List<String> found = operations.get(path.substring(ops + "/textOperations/".length()));
            if (found == null) {
                sendJson(ex, 404, visionError("NotFound", "The requested operation was not found."));
                return;
            }
            List<Object> lines = new ArrayList<Object>();
            int y = 10;
            for (String text : found) {
                List<Object> words = new ArrayList<Object>();
                int x = 10;
                for (String word : text.trim().split("\\s+")) {
                    Map<String, Object> w = new LinkedHashMap<String, Object>();
                    w.put("boundingBox", box(x, y, word.length() * 20, 30));
                    w.put("text", word);
                    words.add(w);
                    x += word.length() * 20 + 10;
                }
                Map<String, Object> line = new LinkedHashMap<String, Object>();
                line.put("boundingBox", box(10, y, x - 20, 30));
                line.put("text", text.trim());
                line.put("words", words);
                lines.add(line);
                y += 40;
            }
            Map<String, Object> recognition = new LinkedHashMap<String, Object>();
            recognition.put("lines", lines);
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("status", "Succeeded");
            result.put("recognitionResult", recognition);
            sendJson(ex, 200, result);
        } else {
            sendJson(ex, 404, visionError("NotFound", "Resource not found"));
        }
    }

    private String currentHandwriting() {
        String text = handwritingText;
        return text != null ? text : System.getProperty(HANDWRITING_PROPERTY);
    }

    private static List<String> lines(String text) {
        List<String> lines = new ArrayList<String>();
        if (text != null) {
            for (String line : text.split("\\r?\\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    private static List<Integer> box(int x, int y, int w, int h) {
        List<Integer> box = new ArrayList<Integer>();
        int[] corners = {x, y, x + w, y, x + w, y + h, x, y + h};
        for (int c : corners) {
            box.add(c);
        }
        return box;
    }

    /** JPEG, PNG, GIF or BMP by their first bytes. */
    private static boolean isImage(byte[] b) {
        if (b.length < 4) {
            return false;
        }
        return (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8
                || (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G'
                || b[0] == 'G' && b[1] == 'I' && b[2] == 'F'
                || b[0] == 'B' && b[1] == 'M';
    }

    private static Map<String, Object> visionError(String code, String message) {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("code", code);
        error.put("message", message);
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("error", error);
        return body;
    }

    private String hostOf(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.trim().isEmpty() ? "127.0.0.1:" + port() : host.trim();
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    // ---------------------------------------------------------------- seed

    /**
     * Reads seed.json: the classpath resource next to this class, else the file named by the
     * system property backend.seed, else stubs/backend/seed.json under the working directory or
     * under the project that holds the compiled classes (target/classes → ../../stubs).
     */
    static JsonObject loadSeed() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            List<File> candidates = new ArrayList<File>();
            String property = System.getProperty("backend.seed");
            if (property != null) {
                candidates.add(new File(property));
            }
            candidates.add(new File("stubs/backend/seed.json"));
            try {
                File classes = new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                candidates.add(new File(classes, "../../stubs/backend/seed.json"));
            } catch (Exception ignored) {
                // no code source location (unusual class loader): the other candidates remain
            }
            for (File f : candidates) {
                if (f.isFile()) {
                    in = new FileInputStream(f);
                    break;
                }
            }
        }
        if (in == null) {
            throw new IOException("seed.json not found (set -Dbackend.seed=<path>)");
        }
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        try {
            return GSON.fromJson(reader, JsonObject.class);
        } finally {
            reader.close();
        }
    }
}
