// Stand-in for an A2A agent on 127.0.0.1: serves its agent card (GET /.well-known/agent-card.json) and, for imports, any JSON file it is given.
package io.gravitee.apim.host.a2a;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AgentCardServer implements AutoCloseable {

    public static final String CARD_PATH = "/.well-known/agent-card.json";

    private final HttpServer server;
    private final Map<String, String> documents = new ConcurrentHashMap<>();

    private AgentCardServer(int port, String name) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Every method and path is answered from the documents map, with a 404 when absent; unlike
        // an A2A agent, which takes JSON-RPC requests by POST at its card's url, a POST to the
        // base URL here gets a 404 unless a document was served at /.
        server.createContext("/", exchange -> {
            String document = documents.get(exchange.getRequestURI().getPath());
            byte[] body = (document == null ? "{\"error\":\"not found\"}" : document).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(document == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        documents.put(CARD_PATH, "{\"name\":\"" + name.replace("\"", "") + "\",\"description\":\"Stand-in agent\",\"version\":\"1.0.0\",\"url\":\""
            + baseUrl() + "\",\"capabilities\":{},\"skills\":[]}");
    }

    /** An agent named {@code name} on a free port (0) or the given one. */
    public static AgentCardServer start(int port, String name) {
        return new AgentCardServer(port, name);
    }

    /** The agent's base URL, e.g. {@code http://127.0.0.1:1234/}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Serves {@code json} at {@code path} (e.g. an export file to import from its URL). */
    public void serve(String path, String json) {
        documents.put(path, json);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** For runs: {@code AgentCardServer <port> <name> [card.json]} serves the card until stopped. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        AgentCardServer agent = start(port, args.length > 1 ? args[1] : "Stand-in agent");
        if (args.length > 2) {
            agent.serve(CARD_PATH, Files.readString(Path.of(args[2])));
        }
        System.out.println("Agent card at " + agent.baseUrl() + CARD_PATH.substring(1));
    }
}
