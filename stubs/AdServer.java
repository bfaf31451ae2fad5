// A plain stand-in for the ad server, which is an outside ad service and is not rebuilt here.
// It answers the SDK's protocol on 127.0.0.1 only, from stubs/inventory.tsv, and prints what comes in.
// Run from the project's root: java stubs/AdServer.java PORT [paused]
// (PORT 0 takes a free port; the first line printed gives the address. "paused" makes every
// check-in answer paused.)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
    private static final Path STUBS = Path.of("stubs");
    private static final Pattern STRING = Pattern.compile(",?\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Map<String, List<String[]>> inventory = new HashMap<>();
    private final Map<String, Integer> rotation = new HashMap<>();
    private final Set<String> devices = new HashSet<>();
    private final Map<String, String> served = new HashMap<>();
    private final boolean paused;
    private String base;

    AdServer(boolean paused) throws IOException {
        this.paused = paused;
        for (String line : Files.readAllLines(STUBS.resolve("inventory.tsv"))) {
            String[] ad = line.split("\t");
            if (!line.startsWith("#") && ad.length == 3) {
                inventory.computeIfAbsent(ad[0], k -> new ArrayList<>()).add(ad);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        AdServer adServer = new AdServer(args.length > 1 && args[1].equals("paused"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        adServer.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", adServer::handle);
        server.start();
        System.out.println("Stand-in ad server listening on " + adServer.base);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                get(exchange, path);
            } else if (path.equals("check-in")) {
                String device = field(body, "android_id") + "/" + field(body, "package");
                boolean created = devices.add(device);
                System.out.println("check-in from " + device + (created ? " (new)" : ""));
                send(exchange, 200, "{\"extra\":{\"created\":" + created + ",\"paused\":" + paused + "}}");
            } else if (inventory.containsKey(path)) {
                send(exchange, 200, ads(path));
            } else if (path.equals("impressions")) {
                List<String> ids = strings(body, "impression_ids");
                if (ids.isEmpty() || !served.keySet().containsAll(ids)) {
                    send(exchange, 404, "{\"error\":\"unknown impression ids " + ids + "\"}");
                    return;
                }
                for (String id : ids) {
                    System.out.println("impression " + id + " of " + served.get(id));
                }
                send(exchange, 200, "{}");
            } else if (path.startsWith("tap/")) {
                String id = path.substring(4);
                if (!served.containsKey(id)) {
                    send(exchange, 404, "{\"error\":\"unknown impression id " + id + "\"}");
                    return;
                }
                System.out.println("tap on " + id + " at " + field(body, "coordinates") + " for " + served.get(id));
                send(exchange, 200, "{}");
            } else if (path.equals("events")) {
                List<String> events = strings(body, "events");
                System.out.println(events.size() + " events" + (events.isEmpty() ? "" : ": " + events));
                send(exchange, 200, "{}");
            } else {
                send(exchange, 404, "{\"error\":\"no ads or route for " + path + "\"}");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    // The app wall gets all of its ads; the other paths one at a time, in turn.
    private String ads(String path) {
        List<String[]> ads = inventory.get(path);
        if (!path.equals("ad/app-wall")) {
            int next = rotation.merge(path, 1, Integer::sum) % ads.size();
            ads = ads.subList(next, next + 1);
        }
        List<String> json = new ArrayList<>();
        for (String[] ad : ads) {
            String id = UUID.randomUUID().toString();
            served.put(id, ad[1]);
            json.add("{\"impression_id\":\"" + id + "\",\"url\":\"" + ad[1] + "\",\"file_url\":\"" + base
                    + "images/" + ad[2] + "\"}");
        }
        System.out.println(path + " served " + json.size() + " ad(s)");
        return "{\"ads\":[" + String.join(",", json) + "]}";
    }

    private void get(HttpExchange exchange, String path) throws IOException {
        Path file = null;
        if (path.matches("assets/[^/]+/(interstitial|app-wall)\\.html")) {
            file = STUBS.resolve("creative.html");
        } else if (path.matches("images/[a-z-]+\\.png")) {
            file = STUBS.resolve(path);
        }
        if (file == null || !Files.exists(file)) {
            send(exchange, 404, "not found: " + path);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/html");
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The string value of "name" in the JSON body, or null.
    private static String field(String body, String name) {
        List<String> values = strings(body, name);
        return values.isEmpty() ? null : values.get(0);
    }

    // The string after "name": or, for an array, each string in it, unescaped once.
    private static List<String> strings(String body, String name) {
        List<String> values = new ArrayList<>();
        Matcher key = Pattern.compile("\"" + name + "\":(\\[?)").matcher(body);
        if (key.find()) {
            Matcher value = STRING.matcher(body).region(key.end(), body.length());
            while (value.lookingAt()) {
                values.add(value.group(1).replaceAll("\\\\(.)", "$1"));
                if (key.group(1).isEmpty()) {
                    break;
                }
                value.region(value.end(), body.length());
            }
        }
        return values;
    }
}
