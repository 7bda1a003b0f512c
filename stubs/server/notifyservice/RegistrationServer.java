// Stand-in for the notification registration server behind notify-service.example, which can't be had here:
// an HTTP server on loopback (test sources only) that serves /WNoti/App_reg/register, keeps each
// registration's IM, PC, FB and PN, and answers {"success":1} when IM and PN are given, else {"success":0}.
package notifyservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegistrationServer {
    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public RegistrationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/WNoti/App_reg/register", exchange -> {
            Map<String, String> fields = new LinkedHashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
            Map<String, String> registration = new LinkedHashMap<>();
            for (String key : new String[]{"IM", "PC", "FB", "PN"}) {
                registration.put(key, fields.get(key));
            }
            registrations.add(registration);
            boolean ok = !fields.getOrDefault("IM", "").isEmpty() && !fields.getOrDefault("PN", "").isEmpty();
            byte[] body = ("{\"success\":" + (ok ? 1 : 0) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
