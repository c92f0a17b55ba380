/*
 * Stand-in for the two ground elevation web services ElevationLoader asks, which are not reachable
 * from here and whose elevation data can't be had. A small HTTP server on 127.0.0.1 that answers
 * both request forms from terrain(), a plain synthetic landscape of latitude and longitude:
 * - GET .../api/Elevation?lat=..&lon=..[&dataSet=..]: {"statusCode":200,"message":"OK",
 *   "geoPoints":[{"latitude":..,"longitude":..,"elevation":..}]};
 * - GET .../maps/api/elevation/json?locations=lat,lng|lat,lng|..[&key=..], one point or a batch:
 *   {"status":"OK","results":[{"elevation":..,"location":{"lat":..,"lng":..}},..]}.
 * The coordinates asked for are echoed. It reads requests off a plain socket, because the batch
 * form sends "|" unescaped, which com.sun.net.httpserver refuses.
 *
 * Start: ElevationServer.start(port) from a test or a start class (0 takes a free port), then
 * pointAppHere() sets the system properties the app builds both URLs from; or run main([port]),
 * which prints the -D settings to give the app's JVM.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ElevationServer {

    /** The settings ElevationLoader reads. */
    public static final String GOOGLE_URL_KEY = "maven.elevation.google.url";
    public static final String NASADEM_URL_KEY = "maven.elevation.nasadem.url";

    private final ServerSocket socket;
    private final Thread acceptor;

    private ElevationServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptLoop, "elevation-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static ElevationServer start(int port) throws IOException {
        return new ElevationServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** Points both of the app's elevation services at this server (system properties of this JVM). */
    public void pointAppHere() {
        System.setProperty(GOOGLE_URL_KEY, baseUrl());
        System.setProperty(NASADEM_URL_KEY, baseUrl());
    }

    public void stop() throws IOException {
        socket.close();
    }

    /**
     * Ground height in metres: rolling hills about 2 km apart, 150 m high, with a 40 m ripple about
     * 450 m long on top, round a mean of 300 m.
     */
    public static double terrain(double latitude, double longitude) {
        double phi = Math.toRadians(latitude);
        double lambda = Math.toRadians(longitude);
        double height = 300 + 150 * Math.sin(phi * 20000) * Math.cos(lambda * 20000)
                + 40 * Math.sin((phi + lambda) * 90000);
        return Math.round(height * 100) / 100.0;
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                new Thread(() -> serve(client), "elevation-stand-in-request").start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Answers one connection and closes it; a test may also hand it a connection it has held. */
    public void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String header;
            do {
                header = in.readLine();
            } while (header != null && !header.isEmpty());
            int status;
            String body;
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || !parts[0].equals("GET")) {
                status = 405;
                body = "{\"error\":\"GET only\"}";
            } else {
                String target = parts[1];
                int q = target.indexOf('?');
                String path = q < 0 ? target : target.substring(0, q);
                Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));
                if (path.endsWith("/api/Elevation")) {
                    body = singlePoint(query);
                    status = body.contains("\"statusCode\":200") ? 200 : 400;
                } else if (path.endsWith("/maps/api/elevation/json")) {
                    body = googleForm(query);
                    status = body.contains("\"status\":\"OK\"") ? 200 : 400;
                } else {
                    status = 404;
                    body = "{\"error\":\"not found\"}";
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = c.getOutputStream();
            out.write(("HTTP/1.1 " + status + " " + reason(status) + "\r\n"
                    + "Content-Type: application/json; charset=UTF-8\r\n"
                    + "Content-Length: " + bytes.length + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String singlePoint(Map<String, String> query) {
        try {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            return "{\"statusCode\":200,\"message\":\"OK\",\"geoPoints\":[{\"latitude\":" + lat
                    + ",\"longitude\":" + lon + ",\"elevation\":" + terrain(lat, lon) + "}]}";
        } catch (NullPointerException | NumberFormatException e) {
            return "{\"statusCode\":400,\"message\":\"lat and lon are required\",\"geoPoints\":[]}";
        }
    }

    private static String googleForm(Map<String, String> query) {
        String locations = query.get("locations");
        if (locations == null || locations.isEmpty()) {
            return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
        }
        StringBuilder results = new StringBuilder();
        try {
            for (String point : locations.split("\\|")) {
                String[] latLng = point.split(",");
                double lat = Double.parseDouble(latLng[0].trim());
                double lng = Double.parseDouble(latLng[1].trim());
                if (results.length() > 0) results.append(',');
                results.append("{\"elevation\":").append(terrain(lat, lng))
                        .append(",\"location\":{\"lat\":").append(lat).append(",\"lng\":").append(lng).append("}}");
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
        }
        return "{\"status\":\"OK\",\"results\":[" + results + "]}";
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            default: return "Method Not Allowed";
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ElevationServer server = start(port);
        System.out.println("Elevation stand-in at " + server.baseUrl() + "; give the app -D" + GOOGLE_URL_KEY + "="
                + server.baseUrl() + " -D" + NASADEM_URL_KEY + "=" + server.baseUrl());
        server.acceptor.join();
    }
}
