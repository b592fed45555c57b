// Stand-in for an outside SCIM 2.0 directory (users and groups) that the authorization module syncs from, on 127.0.0.1.
package io.gravitee.apim.host.scim;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A small SCIM 2.0 directory on 127.0.0.1: a public ServiceProviderConfig, and Users and Groups with startIndex/count paging behind a bearer token. */
public final class ScimDirectoryServer implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final String token;
    private final List<ObjectNode> users;
    private final List<ObjectNode> groups;
    /** A pause before each answer, to keep a run busy. */
    public volatile long delayMillis;

    private ScimDirectoryServer(int port, String token, List<ObjectNode> users, List<ObjectNode> groups) throws IOException {
        this.token = token;
        this.users = users;
        this.groups = groups;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/scim/v2", this::handle);
        server.start();
    }

    /** Users as (id, userName, externalId); groups as (id, displayName, member user ids...). */
    public static ScimDirectoryServer start(String token, List<List<String>> users, List<List<String>> groups) throws IOException {
        return start(0, token, users, groups);
    }

    /**
     * For a person: {@code ScimDirectoryServer <port> <token> <data.json>}, the file holding
     * {@code {"users": [[id, userName, externalId], ...], "groups": [[id, displayName, memberId...], ...]}}.
     */
    public static void main(String[] args) throws IOException {
        var data = JSON.readTree(Files.readString(Path.of(args[2])));
        var rows = JSON.getTypeFactory().constructCollectionType(List.class, JSON.getTypeFactory().constructCollectionType(List.class, String.class));
        List<List<String>> users = JSON.convertValue(data.path("users"), rows);
        List<List<String>> groups = JSON.convertValue(data.path("groups"), rows);
        System.out.println("SCIM directory at " + start(Integer.parseInt(args[0]), args[1], users, groups).baseUrl());
    }

    static ScimDirectoryServer start(int port, String token, List<List<String>> users, List<List<String>> groups) throws IOException {
        List<ObjectNode> userNodes = users.stream().map(u -> {
            ObjectNode node = JSON.createObjectNode().put("id", u.get(0)).put("userName", u.get(1)).put("externalId", u.get(2)).put("active", true);
            node.putObject("meta").put("lastModified", "2026-01-01T00:00:00Z");
            return node;
        }).toList();
        List<ObjectNode> groupNodes = groups.stream().map(g -> {
            ObjectNode node = JSON.createObjectNode().put("id", g.get(0)).put("displayName", g.get(1));
            ArrayNode members = node.putArray("members");
            g.subList(2, g.size()).forEach(m -> members.addObject().put("value", m).put("type", "User"));
            return node;
        }).toList();
        return new ScimDirectoryServer(port, token, userNodes, groupNodes);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/scim/v2";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (delayMillis > 0) {
                Thread.sleep(delayMillis);
            }
            String path = exchange.getRequestURI().getPath().substring("/scim/v2".length());
            if (!path.equals("/ServiceProviderConfig") && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                // The error body carries only detail, whereas a SCIM 2.0 error response also
                // carries the urn:ietf:params:scim:api:messages:2.0:Error schema and the status as
                // a string; the 404 body below has the same difference.
                reply(exchange, 401, JSON.createObjectNode().put("detail", "unauthorized"));
                return;
            }
            switch (path) {
                case "/ServiceProviderConfig" -> reply(exchange, 200, config());
                case "/Users" -> reply(exchange, 200, list(users, query(exchange)));
                case "/Groups" -> reply(exchange, 200, list(groups, query(exchange)));
                // Only the three paths above are served, so a single resource such as /Users/{id}
                // gets 404 here, as do /Schemas and /ResourceTypes, all of which a SCIM 2.0
                // service provider answers.
                default -> reply(exchange, 404, JSON.createObjectNode().put("detail", "not found"));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static ObjectNode config() {
        ObjectNode config = JSON.createObjectNode();
        config.putArray("schemas").add("urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig");
        config.putObject("filter").put("supported", false).put("maxResults", 200);
        config.putObject("patch").put("supported", false);
        config.putArray("authenticationSchemes").addObject().put("type", "oauthbearertoken").put("name", "Bearer").put("primary", true);
        return config;
    }

    private static ObjectNode list(List<ObjectNode> all, Map<String, String> query) {
        int start = Math.max(1, Integer.parseInt(query.getOrDefault("startIndex", "1")));
        int count = Math.max(0, Integer.parseInt(query.getOrDefault("count", "100")));
        ObjectNode list = JSON.createObjectNode();
        list.putArray("schemas").add("urn:ietf:params:scim:api:messages:2.0:ListResponse");
        list.put("totalResults", all.size()).put("startIndex", start);
        ArrayNode resources = list.putArray("Resources");
        all.stream().skip(start - 1L).limit(count).forEach(resources::add);
        list.put("itemsPerPage", resources.size());
        return list;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, ObjectNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/scim+json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
