// Events API stand-in (see README).
package events;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EventsApi {
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public EventsApi(int port, String apiKey, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(), "HmacSHA256"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean accepted = ("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                    && HexFormat.of().formatHex(mac.doFinal(body)).equals(exchange.getRequestHeaders().getFirst("X-Signature"));
            if (accepted) {
                String text = new String(body);
                bodies.add(text);
                System.out.println(text);
            }
            exchange.sendResponseHeaders(accepted ? 202 : 401, -1);
            exchange.close();
        });
        server.start();
    }

    public static void main(String[] args) throws Exception { new EventsApi(Integer.parseInt(args[0]), args[1], args[2]); }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }
}
