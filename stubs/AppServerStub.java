// Stand-in for the application server: form login, then a page for the session.
// Run: java stubs/AppServerStub.java <port> <user> <password>
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.util.*;

public class AppServerStub {

    public static void main(String[] args) throws IOException {
        Map<String, String> sessions = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("POST") && path.endsWith("/j_security_check")) {
                List<String> form = Arrays.stream(new String(exchange.getRequestBody().readAllBytes(), UTF_8)
                        .split("&")).map(field -> URLDecoder.decode(field, UTF_8)).toList();
                if (!form.contains("j_username=" + args[1]) || !form.contains("j_password=" + args[2])) {
                    send(exchange, 401, "login failed");
                    return;
                }
                String id = UUID.randomUUID().toString();
                sessions.put(id, args[1]);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
                send(exchange, 200, "logged in");
                return;
            }
            String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            String user = sessions.get(cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1"));
            send(exchange, user == null ? 401 : 200, user == null ? "login required" : "Welcome " + user + " to " + path);
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
