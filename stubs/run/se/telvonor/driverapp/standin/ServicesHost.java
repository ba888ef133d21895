// Stand-in host of the card reader SDK's backend services, for runs and tests: one HTTP server on 127.0.0.1 that the
// SDK's service setting (the system property torlatro.services.base, read by BackendEnvironment) points every service
// at, each service keeping its own path (LOGIN_WEB and OAUTH2_SERVICE at /, API at /api, CARD_PAYMENT at /mobile).
// The sign-in service and the payment backend stand-ins answer on it.
package se.telvonor.driverapp.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServicesHost implements AutoCloseable {
    public static final String SERVICES_BASE_PROPERTY = "torlatro.services.base";

    private final HttpServer http;

    /** Serves on a free port of 127.0.0.1 and points the SDK's services at it. */
    public ServicesHost() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.start();
        System.setProperty(SERVICES_BASE_PROPERTY, base());
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void handle(String path, HttpHandler handler) {
        http.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
    }

    @Override
    public void close() {
        System.clearProperty(SERVICES_BASE_PROPERTY);
        http.stop(0);
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** The fields of a form body or a query string. */
    static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    static void reply(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
