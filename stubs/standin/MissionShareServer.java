/*
 * Stand-in for the mission share web server (uploadMission.php and getMission.php), which is not
 * reachable from here. A small HTTP server on 127.0.0.1: POST .../uploadMission.php with the
 * multipart body MissionAdapter sends stores the file part under a new 6-character code and answers
 * {"code":"..."}; GET .../getMission.php?code=... answers the stored CSV, 410 once the code has
 * expired, 404 for a code it never gave. Missions are kept in memory only.
 *
 * Start: MissionShareServer.start(port) from a test or a start class (0 takes a free port), then
 * pointAppHere() sets the system properties the app builds both URLs from; or run main([port
 * [lifetime minutes]]), which prints the -D settings to give the app's JVM.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MissionShareServer {

    /** The settings the app reads (WaypointMissionListActivity, MissionAdapter). */
    public static final String DOWNLOAD_URL_KEY = "maven.share.download.url";
    public static final String UPLOAD_URL_KEY = "maven.share.upload.url";
    /** How long a code lasts unless told otherwise; the app reuses a code for 8 minutes. */
    public static final long DEFAULT_LIFETIME_MS = 10 * 60 * 1000;

    private static final String CODE_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static final class Stored {
        final byte[] csv;
        final long expiresAt;

        Stored(byte[] csv, long expiresAt) {
            this.csv = csv;
            this.expiresAt = expiresAt;
        }
    }

    private final HttpServer server;
    private final long lifetimeMs;
    private final Map<String, Stored> missions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private MissionShareServer(int port, long lifetimeMs) throws IOException {
        this.lifetimeMs = lifetimeMs;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static MissionShareServer start(int port) throws IOException {
        return new MissionShareServer(port, DEFAULT_LIFETIME_MS);
    }

    public static MissionShareServer start(int port, long lifetimeMs) throws IOException {
        return new MissionShareServer(port, lifetimeMs);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's upload and download at this server (system properties of this JVM). */
    public void pointAppHere() {
        System.setProperty(DOWNLOAD_URL_KEY, baseUrl());
        System.setProperty(UPLOAD_URL_KEY, baseUrl());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.endsWith("/uploadMission.php") && method.equals("POST")) {
                upload(exchange);
            } else if (path.endsWith("/getMission.php") && method.equals("GET")) {
                download(exchange);
            } else {
                reply(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] csv = type == null ? null : filePart(body, type);
        if (csv == null) {
            reply(exchange, 400, "application/json",
                    "{\"error\":\"no mission file in the upload\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String code;
        Stored stored = new Stored(csv, System.currentTimeMillis() + lifetimeMs);
        do {
            code = newCode();
        } while (missions.putIfAbsent(code, stored) != null);
        reply(exchange, 200, "application/json", ("{\"code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        String code = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("code=")) code = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        Stored stored = code == null ? null : missions.get(code);
        if (stored == null) {
            reply(exchange, 404, "text/plain", "unknown code".getBytes(StandardCharsets.UTF_8));
        } else if (System.currentTimeMillis() > stored.expiresAt) {
            reply(exchange, 410, "text/plain", "expired".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, "text/csv", stored.csv);
        }
    }

    /** The content of the first part with a file name, or of the part named "mission". */
    private static byte[] filePart(byte[] body, String contentType) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) return null;
        String boundary = contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int part = indexOf(body, delimiter, 0);
        while (part >= 0) {
            int headersStart = part + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) return null;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int contentStart = headersEnd + 4;
            int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) return null;
            if (headers.contains("filename=") || headers.contains("name=\"mission\"")) {
                byte[] content = new byte[contentEnd - contentStart];
                System.arraycopy(body, contentStart, content, 0, content.length);
                return content;
            }
            part = contentEnd + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private String newCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
        return code.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        long lifetimeMs = args.length > 1 ? Long.parseLong(args[1]) * 60 * 1000 : DEFAULT_LIFETIME_MS;
        MissionShareServer server = start(port, lifetimeMs);
        System.out.println("Mission share stand-in at " + server.baseUrl()
                + " (codes last " + lifetimeMs / 60000 + " min); give the app -D" + DOWNLOAD_URL_KEY + "="
                + server.baseUrl() + " -D" + UPLOAD_URL_KEY + "=" + server.baseUrl());
    }
}
