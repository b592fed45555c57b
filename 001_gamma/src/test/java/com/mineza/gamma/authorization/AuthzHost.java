/*
 * Starts a host server with test settings and sends calls as admin to one environment named at
 * random. Each instance owns its server, so every test class that builds one gets its own server
 * and environment. Replies come back as a status and a parsed JSON tree.
 */
package com.mineza.gamma.authorization;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.plugin.gamma.api.GammaModule;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ServiceLoader;
import java.util.UUID;

/** The host server with the authorization module, and calls to one fresh environment of it as admin. */
final class AuthzHost implements AutoCloseable {

    record Reply(int status, JsonNode json) {}

    /**
     * The server starts as soon as the instance is built and stops only in close.
     */
    final HostServer server = HostServer.start(HostSettings.forTests());
    /**
     * The random environment id keeps one class's data apart from any other.
     */
    final String env = "env-" + UUID.randomUUID();
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final ObjectMapper mapper = new ObjectMapper();

    Reply call(String method, String path, String body) throws Exception {
        // Every path is placed under /organizations/DEFAULT/environments/{env}/authz and sent with
        // Basic admin credentials and a JSON content type.
        HttpRequest request = HttpRequest
            .newBuilder(URI.create(server.baseUrl() + "/organizations/DEFAULT/environments/" + env + "/authz" + path))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // An empty body, as in a 204, gives a NullNode, so json() is never null.
        return new Reply(response.statusCode(), response.body().isEmpty() ? mapper.nullNode() : mapper.readTree(response.body()));
    }

    /** Single quotes stand for double quotes, to keep JSON bodies readable. */
    /** The module is mounted once its root resource compiles (it waits for the SCIM and AM sync pieces). */
    static boolean mounted() {
        // True only if ServiceLoader finds a GammaModule whose type is the authorization module
        // class. Tests use this through @EnabledIf.
        return ServiceLoader.load(GammaModule.class).stream().anyMatch(m -> m.type().getName().equals("com.mineza.gamma.module.authz.AuthorizationModule"));
    }

    static String json(String text) {
        // Every single quote becomes a double quote, so a body cannot hold a literal single quote.
        // A source \' turns into the JSON escape \".
        return text.replace('\'', '"');
    }

    @Override
    public void close() {
        server.close();
    }
}
