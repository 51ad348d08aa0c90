// Stand-in for the Rapid Rabbit VPN API server, for runs and tests on this machine (not the real
// service). Serves, from the data files beside it:
//   GET  /motd.json              the MOTD file (motd.txt)
//   GET  /config/servers.json    a config whose one cluster holds every server (servers.csv)
//   GET  /config/<country>.json  a config with that location's servers; 404 for an unknown one
//   POST /auth                   code, mac, key as a form; 403 for an ID not in accounts.txt,
//                                else success with a client address allotted to that ID
// Run: java stubs/VpnApiStub.java PORT   (from the project root; listens on 127.0.0.1)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VpnApiStub {
    static final Path DIR = Path.of("stubs");
    static final Map<String, String> allotted = new HashMap<>();

    public static void main(String[] args) throws IOException {
        List<String> ids = Files.readAllLines(DIR.resolve("accounts.txt"));
        List<String[]> servers = new ArrayList<>();
        for (String line : Files.readAllLines(DIR.resolve("servers.csv"))) {
            if (!line.isBlank()) servers.add(line.split(","));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/motd.json", ex -> send(ex, 200, Files.readString(DIR.resolve("motd.txt"))));
        server.createContext("/config/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/config/".length()).replaceFirst("\\.json$", "");
            StringBuilder list = new StringBuilder();
            for (String[] s : servers) {
                if (!name.equals("servers") && !name.equals(s[0].toLowerCase())) continue;
                if (list.length() > 0) list.append(',');
                list.append(String.format("{\"location\":\"%s\",\"endpoint\":\"%s\",\"publicKey\":\"%s\"}", s[0], s[1], s[2]));
            }
            if (list.length() == 0) { send(ex, 404, "{\"error\":\"unknown location\"}"); return; }
            String auth = "http://" + ex.getRequestHeaders().getFirst("Host") + "/auth";
            send(ex, 200, String.format("{\"auth\":\"%s\",\"clusters\":[{\"name\":\"%s\",\"servers\":[%s]}]}", auth, name, list));
        });
        server.createContext("/auth", ex -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String code = form.getOrDefault("code", "");
            if (!ex.getRequestMethod().equals("POST") || !ids.contains(code)) {
                send(ex, 403, "{\"success\":false}");
                return;
            }
            String clientIp;
            synchronized (allotted) {
                clientIp = allotted.computeIfAbsent(code, c -> "10.66.0." + (allotted.size() + 2) + "/32");
            }
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            send(ex, 200, String.format("{\"success\":true,\"clientIp\":\"%s\",\"privateKey\":\"%s\"}",
                    clientIp, Base64.getEncoder().encodeToString(key)));
        });
        server.start();
        System.out.println("VPN API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
