package bisserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the library's server, which can't be had here: a small HTTP server on a free port
 * of 127.0.0.1, started by the tests and the example. It serves its configuration at GET
 * /configuration and takes event reports as POSTs at /event and /batch, keeping and printing each
 * body. It answers only requests whose Authorization header is its API key; any other path gets
 * 404.
 */
public class BISServerStub {
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    public final AtomicInteger configurationRequests = new AtomicInteger();
    // The configuration JSON that GET /configuration serves; it names URLs of this server.
    public volatile String configuration = "{}";

    private final String apiKey;
    private final HttpServer server;

    public BISServerStub(String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = "";
        int status = 200;
        boolean configurationPath = path.equals("/configuration") && method.equals("GET");
        boolean eventPath = (path.equals("/event") || path.equals("/batch")) && method.equals("POST");
        if (!configurationPath && !eventPath) {
            status = 404;
        } else if (!apiKey.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (configurationPath) {
            configurationRequests.incrementAndGet();
            answer = configuration;
        } else {
            System.out.println("BIS server received at " + path + ": " + body);
            received.add(body);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
