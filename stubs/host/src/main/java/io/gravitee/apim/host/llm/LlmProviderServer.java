// Stand-in for an OpenAI-compatible LLM provider's model listing (GET .../models) on 127.0.0.1, answering only callers that present its key.
package io.gravitee.apim.host.llm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

public final class LlmProviderServer implements AutoCloseable {

    private final HttpServer server;
    private final String apiKey;
    private final List<String> models;

    private LlmProviderServer(int port, String apiKey, List<String> models) {
        this.apiKey = apiKey;
        this.models = List.copyOf(models);
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** Accepts the key as a bearer token or as an {@code api-key} / {@code x-api-key} header. */
    public static LlmProviderServer start(String apiKey, List<String> models) {
        return new LlmProviderServer(0, apiKey, models);
    }

    /** For runs: port, key, then the model ids it lists. */
    public static void main(String[] args) {
        LlmProviderServer server = new LlmProviderServer(Integer.parseInt(args[0]), args[1], List.of(args).subList(2, args.length));
        System.out.println("LLM provider at " + server.baseUrl());
    }

    /** The base URL an OpenAI-compatible connection targets, e.g. {@code http://127.0.0.1:1234/v1}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        boolean authorized = ("Bearer " + apiKey).equals(bearer)
            || apiKey.equals(exchange.getRequestHeaders().getFirst("api-key"))
            || apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"));
        String body;
        int status;
        // Any GET path that ends in /models lists the models, whatever comes before that suffix.
        // Every other route, chat completions included, gets 404. OpenAI, by contrast, lists
        // models only at /v1/models and also serves completions.
        if (!"GET".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/models")) {
            status = 404;
            body = "{\"error\":{\"message\":\"Not found\"}}";
        } else if (!authorized) {
            status = 401;
            body = "{\"error\":{\"message\":\"Incorrect API key provided\",\"type\":\"invalid_request_error\"}}";
        } else {
            status = 200;
            // Each model entry has only id, object and owned_by. It lacks the created timestamp
            // that OpenAI's model objects carry.
            body = models.stream()
                .map(id -> "{\"id\":\"" + id + "\",\"object\":\"model\",\"owned_by\":\"stand-in\"}")
                .collect(Collectors.joining(",", "{\"object\":\"list\",\"data\":[", "]}"));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
