/*
 * Stand-in for the SDK's API server, which can't be had here. It is not an ad server: it answers
 * the four calls the SDK makes, computed from each request, and serves the images and impression
 * URLs of its campaigns. JDK only; start it from the project root:
 *
 *     java stubs/server/ApiServer.java [port] [campaigns file]
 *
 * (default 8080 and stubs/server/campaigns.json). It listens on the loopback address and prints one
 * line per request.
 *
 * - POST init/        {"device":{"id":N}}: a new id for an ifa it has not seen, the same one again
 *                     for one it has.
 * - POST allocation/  the campaigns file for a device id it issued, else {"error":"unknown device"}.
 *                     In the file, "{base}" becomes this server's address as the request names it,
 *                     "{device_id}", "{ifa}", "{unit_device_token}" and "{unit_id}" the request's
 *                     values, and "{yesterday}" and "{next_week}" (quotes included) epoch seconds.
 * - POST impression/  {"code":200,"reward_received":R}: R is the posted reward the first time a
 *                     device reports a click_campaign_id in a slot, else 0.
 * - GET /imp/<id>     200; GET /images/<name> a file from stubs/server/images.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ApiServer {
    static final Path HOME = Path.of("stubs", "server");
    static final Map<String, String[]> LOGGED = Map.of(
            "/init/", new String[] {"ifa", "unit_id", "unit_device_token", "resolution"},
            "/allocation/", new String[] {"device_id", "ifa", "unit_id", "sex", "year_of_birth", "region"},
            "/impression/", new String[] {"device_id", "click_campaign_id", "click_type", "imps", "reward", "base_reward", "slot", "check"});

    static Path campaigns;
    static final Map<String, Integer> devices = new HashMap<>();
    static final Set<String> reported = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        campaigns = args.length > 1 ? Path.of(args[1]) : HOME.resolve("campaigns.json");

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("ApiServer listening on http://127.0.0.1:" + port + "/ with " + campaigns);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (!path.endsWith("/") && LOGGED.containsKey(path + "/")) {
            path += "/";
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));

        int status = 200;
        String type = "application/json";
        byte[] body;
        if (method.equals("POST") && path.equals("/init/")) {
            Integer id = devices.computeIfAbsent(params.getOrDefault("ifa", ""), ifa -> devices.size() + 1);
            body = json("{\"device\":{\"id\":" + id + "}}");
        } else if (method.equals("POST") && path.equals("/allocation/")) {
            body = json(devices.containsValue(number(params.get("device_id")))
                    ? allocation(exchange, params) : "{\"error\":\"unknown device\"}");
        } else if (method.equals("POST") && path.equals("/impression/")) {
            boolean first = reported.add(params.get("device_id") + ":" + params.get("click_campaign_id") + ":" + params.get("slot"));
            int reward = first ? number(params.get("reward")) : 0;
            body = json("{\"code\":200,\"reward_received\":" + reward + "}");
        } else if (method.equals("GET") && path.startsWith("/imp/")) {
            body = new byte[0];
            type = "text/plain";
        } else if (method.equals("GET") && path.startsWith("/images/")) {
            Path image = HOME.resolve("images").resolve(Path.of(path.substring("/images/".length())).getFileName());
            if (Files.isRegularFile(image)) {
                body = Files.readAllBytes(image);
                type = "image/png";
            } else {
                status = 404;
                body = new byte[0];
            }
        } else {
            status = 404;
            body = new byte[0];
        }

        StringBuilder line = new StringBuilder(method).append(' ').append(path);
        for (String key : LOGGED.getOrDefault(path, new String[0])) {
            line.append(' ').append(key).append('=').append(params.get(key));
        }
        line.append(" -> ").append(status);
        if (type.equals("application/json")) {
            line.append(' ').append(body.length < 200 ? new String(body, StandardCharsets.UTF_8) : campaigns.getFileName().toString());
        }
        System.out.println(line);

        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String allocation(HttpExchange exchange, Map<String, String> params) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        String answer = Files.readString(campaigns)
                .replace("\"{yesterday}\"", Long.toString(now - 86400))
                .replace("\"{next_week}\"", Long.toString(now + 7 * 86400))
                .replace("{base}", "http://" + exchange.getRequestHeaders().getFirst("Host"));
        for (String key : new String[] {"device_id", "ifa", "unit_device_token", "unit_id"}) {
            String value = URLEncoder.encode(params.getOrDefault(key, ""), StandardCharsets.UTF_8).replace("+", "%20");
            answer = answer.replace("{" + key + "}", value);
        }
        return answer;
    }

    static Map<String, String> parse(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
