// Stand-in for the card service's partner API, which can't be had here: a small HTTPS server on
// 127.0.0.1:443 serving getToken, statEvent and getClusterData as the library calls them, with the
// services and clusters of a data file. Run it as its own process:
//   java stubs/PartnerApi.java stubs/partner-api.properties stubs/partner-api.p12 partner-api
// It prints one line per request: host, method, path, parameters and the Token, Locale and
// Country headers.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a TLS server on loopback that imitates three partner API calls, using service keys and
 * cluster JSON loaded from a properties file and a PKCS12 key. Each request is printed before it
 * is dispatched by path and method. getToken checks the key against the service and stores a
 * random token in the shared map for an hour. getClusterData returns a cluster only while its
 * Token header names an unexpired token, so getToken must come first; a stale token is reported
 * ahead of an unknown cluster. statEvent stores nothing: it checks the event name and service and
 * always answers 200 with a success flag.
 */
public class PartnerApi {

    private static final int TOKEN_TTL_S = 3600;
    private static final List<String> EVENTS =
            Arrays.asList("USER_SEE_DS_OFFERS", "USER_GOTO_WEB", "USER_GOTO_DS", "PARTNER_APP_START");

    /** service.ID = secret key; cluster.ID = the cluster's JSON, empty for a cluster with no data. */
    private final Properties data = new Properties();
    /** Issued token to the time it expires, in epoch milliseconds. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        PartnerApi api = new PartnerApi();
        try (FileReader reader = new FileReader(args[0], StandardCharsets.UTF_8)) {
            api.data.load(reader);
        }
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/partnerapi/", api::handle);
        server.start();
        System.out.println("partner API stand-in listening on https://127.0.0.1:443");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String token = exchange.getRequestHeaders().getFirst("Token");
        System.out.println(exchange.getRequestHeaders().getFirst("Host") + " " + exchange.getRequestMethod() + " " + path
                + " " + params + " Token=" + token
                + " Locale=" + exchange.getRequestHeaders().getFirst("Locale")
                + " Country=" + exchange.getRequestHeaders().getFirst("Country"));

        String[] parts = path.split("/");
        if (path.equals("/partnerapi/getToken") && exchange.getRequestMethod().equals("POST")) {
            getToken(exchange, params);
        } else if (path.equals("/partnerapi/statEvent") && exchange.getRequestMethod().equals("POST")) {
            statEvent(exchange, params);
        } else if (parts.length >= 5 && parts[2].equals("getClusterData") && parts[3].equals("clusterId")) {
            getClusterData(exchange, parts[4], token);
        } else {
            send(exchange, 404, error("unknown method " + path));
        }
    }

    private void getToken(HttpExchange exchange, Map<String, String> params) throws IOException {
        String key = data.getProperty("service." + params.get("serviceId"));
        if (key == null || !key.equals(params.get("key"))) {
            send(exchange, 400, error("unknown service or wrong key"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + TOKEN_TTL_S * 1000L);
        send(exchange, 200, "{\"token\":\"" + token + "\",\"ttl\":" + TOKEN_TTL_S
                + ",\"clientId\":\"" + UUID.randomUUID() + "\"}");
    }

    private void statEvent(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!EVENTS.contains(params.get("event"))) {
            send(exchange, 200, "{\"success\":0,\"error\":\"unknown event\"}");
        } else if (data.getProperty("service." + params.get("serviceId")) == null) {
            send(exchange, 200, "{\"success\":0,\"error\":\"unknown service\"}");
        } else {
            send(exchange, 200, "{\"success\":1}");
        }
    }

    private void getClusterData(HttpExchange exchange, String clusterID, String token) throws IOException {
        Long expires = token == null ? null : tokens.get(token);
        String cluster = data.getProperty("cluster." + clusterID);
        if (expires == null || expires < System.currentTimeMillis()) {
            send(exchange, 400, error("no live token"));
        } else if (cluster == null) {
            send(exchange, 400, error("unknown cluster " + clusterID));
        } else {
            send(exchange, 200, cluster);
        }
    }

    private static String error(String message) {
        return "{\"error\":\"" + message + "\"}";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
