/*
 * Starts a full host server for SCIM tests and sends admin calls to it. The constructor adds three
 * properties to whatever settings it is given. call() builds each URL from the mutable env field,
 * so changing env sends every later call to another environment. await() repeats GETs through
 * call(), and jdbc() gives direct SQL access to the server's data source so tests can check stored
 * rows.
 */
package com.mineza.gamma.authorization.scim;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import java.util.function.Predicate;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/** The host server with the authorization module, allowed to reach directories on 127.0.0.1, and calls to one fresh environment as admin. */
final class ScimHost implements AutoCloseable {

    /**
     * json is a null node when the response body is empty, as with 204, so path lookups on it give
     * missing nodes instead of throwing.
     */
    record Reply(int status, JsonNode json) {}

    final HostServer server;
    /** The environment the calls go to; a test may move to a fresh one. */
    String env = "env-" + UUID.randomUUID();
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final ObjectMapper mapper = new ObjectMapper();

    ScimHost(HostSettings settings) {
        // Local and private addresses are allowed so the server can reach directories on loopback.
        // The one-second scheduler tick lets scheduled syncs start well within await's 20-second
        // limit.
        server = HostServer.start(
            settings
                .withProperty("gravitee.authz.scim.allow-local-address", "true")
                .withProperty("gravitee.authz.scim.allow-private-address", "true")
                .withProperty("gravitee.authz.scim.scheduler.tick-seconds", "1")
        );
    }

    ScimHost() {
        this(HostSettings.forTests());
    }

    /** Single quotes in the body stand for double quotes. */
    Reply call(String method, String path, String body) throws Exception {
        // Each call uses the organization DEFAULT and fixed admin Basic credentials.
        HttpRequest request = HttpRequest
            .newBuilder(URI.create(server.baseUrl() + "/organizations/DEFAULT/environments/" + env + "/authz" + path))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.replace('\'', '"')))
            .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        return new Reply(response.statusCode(), response.body().isEmpty() ? mapper.nullNode() : mapper.readTree(response.body()));
    }

    /** Calls GET until the answer passes, for at most 20 seconds. */
    Reply await(String path, Predicate<Reply> done) throws Exception {
        Instant until = Instant.now().plus(Duration.ofSeconds(20));
        // One call is made before the loop, so a reply always exists. If the predicate never
        // passes, the last reply is returned and the caller's assertion reports it.
        Reply reply = call("GET", path, null);
        while (!done.test(reply) && Instant.now().isBefore(until)) {
            // Polling every 100 ms makes at most about 200 calls in the 20-second window.
            Thread.sleep(100);
            reply = call("GET", path, null);
        }
        return reply;
    }

    JdbcTemplate jdbc() {
        // A new JdbcTemplate is built on each call, over the server's data source bean looked up
        // by name.
        return new JdbcTemplate(server.context().getBean("graviteeDataSource", DataSource.class));
    }

    @Override
    public void close() {
        server.close();
    }
}
