/*
 * Exercises the identity endpoints end to end over HTTP. Start seeds one AmManagementServer with a
 * single domain holding one identity provider, then starts a HostServer pointed at it through the
 * host.am.* properties. Every request goes through call, which adds the organization, environment
 * and /aim prefix and sends Basic admin credentials. The result comes back as a Reply holding the
 * status, the parsed body and the raw response. The class runs only when ServiceLoader finds a
 * GammaModule whose type name ends with ".AIManagementModule". A second HostServer with no AM
 * properties covers the unconfigured case.
 */
package com.mineza.gamma.module.aim.identity;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.host.am.AmManagementServer;
import io.gravitee.apim.plugin.gamma.api.GammaModule;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ServiceLoader;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

/** The identity resources over HTTP, against the AM stand-in (enabled once the module is mounted). */
@EnabledIf("mounted")
class IdentityHttpTest {

    /**
     * A new random environment id for each class load, so every path built by DOMAIN and call
     * changes from run to run.
     */
    private static final String ENV = "env-" + UUID.randomUUID();
    /**
     * One client is shared by every call, pinned to HTTP/1.1 so it never attempts an HTTP/2
     * upgrade on plain http.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The path below the /aim prefix that call adds; "agents" must match the domain registered in
     * start.
     */
    private static final String DOMAIN = "/identity/environments/" + ENV + "/domains/agents";

    private static AmManagementServer am;
    private static HostServer server;

    /**
     * json is a NullNode when the body is empty, and raw is kept so tests can read headers such as
     * Location.
     */
    record Reply(int status, JsonNode json, HttpResponse<String> raw) {}

    static boolean mounted() {
        return ServiceLoader.load(GammaModule.class).stream().anyMatch(m -> m.type().getName().endsWith(".AIManagementModule"));
    }

    @BeforeAll
    static void start() {
        // The token given here must equal the host.am.token property passed to the HostServer
        // below.
        am = AmManagementServer.start("am-token");
        am.addDomain("am-env", "agents", "Agents", "agents", false);
        // "idp-1" is the id bound to the agent by the PUT identity step, and "Corporate LDAP" is
        // the name the listing must return.
        am.addIdentityProvider("am-env", "agents", "idp-1", "Corporate LDAP", "ldap-am-idp");
        // host.am.environment must equal the "am-env" environment used when seeding, or the domain
        // lookups find nothing.
        server = HostServer.start(HostSettings.forTests()
            .withProperty("host.am.url", am.baseUrl()).withProperty("host.am.token", "am-token").withProperty("host.am.environment", "am-env"));
    }

    @AfterAll
    static void stop() {
        // Closes in the reverse order of start: the host first, then the AM server it talks to.
        server.close();
        am.close();
    }

    @Test
    void connection_directory_and_agent_lifecycle_over_http() throws Exception {
        // am-config reports only whether a token is set, as a boolean, and never the token itself.
        assertThat(call(server, "GET", "/identity/am-config", null).json().get("hasAccessToken").asBoolean()).isTrue();
        // findValuesAsText gathers every "name" field at any depth, so containsExactly also fails
        // if another nested field is called name.
        assertThat(call(server, "GET", DOMAIN + "/identity-providers", null).json().findValuesAsText("name")).containsExactly("Corporate LDAP");
        assertThat(call(server, "GET", DOMAIN + "/cimd-status", null).status()).isEqualTo(200);

        Reply created = call(server, "POST", DOMAIN + "/agents", "{\"name\":\"Planner\",\"agentType\":\"USER_EMBEDDED\"}");
        assertThat(created.status()).isEqualTo(201);
        // The Location header must end with the id returned in the body.
        assertThat(created.raw().headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).endsWith(created.json().get("id").asText()));
        assertThat(created.json().get("clientSecret").asText()).isNotBlank();
        String agent = DOMAIN + "/agents/" + created.json().get("id").asText();

        // perPage=500 is asked for but 200 comes back, so the server caps the page size at 200.
        assertThat(call(server, "GET", DOMAIN + "/agents?perPage=500", null).json().get("perPage").asInt()).isEqualTo(200);
        assertThat(call(server, "PATCH", agent, "{\"name\":\"Trip planner\"}").json().get("name").asText()).isEqualTo("Trip planner");
        assertThat(call(server, "PUT", agent + "/identity", "{\"idpId\":\"idp-1\"}").json().findValuesAsText("identity")).containsExactly("idp-1");
        // For this USER_EMBEDDED agent, enabling JWKS with only a jwksUri is refused with 400.
        assertThat(call(server, "PUT", agent + "/jwks", "{\"enabled\":true,\"jwksUri\":\"https://keys.test/jwks\"}").status()).isEqualTo(400);
        assertThat(call(server, "DELETE", agent, null).status()).isEqualTo(204);
        // After the 204 delete, the same agent path answers 404.
        assertThat(call(server, "GET", agent, null).status()).isEqualTo(404);
    }

    @Test
    void without_an_am_connection_the_directory_answers_503() throws Exception {
        // No host.am.* properties are set, and try-with-resources closes this extra host even when
        // an assertion fails.
        try (HostServer bare = HostServer.start(HostSettings.forTests())) {
            assertThat(call(bare, "GET", DOMAIN + "/identity-providers", null).status()).isEqualTo(503);
            // Without a connection, am-config still answers, with an empty baseUrl string.
            assertThat(call(bare, "GET", "/identity/am-config", null).json().get("baseUrl").asText()).isEmpty();
        }
    }

    /**
     * Builds host base + "/organizations/DEFAULT/environments/" + ENV + "/aim" + path. For
     * example, "/identity/am-config" becomes ".../environments/env-<uuid>/aim/identity/am-config".
     */
    private static Reply call(HostServer host, String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest
            .newBuilder(URI.create(host.baseUrl() + "/organizations/DEFAULT/environments/" + ENV + "/aim" + path))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // An empty body, as on the 204 delete, maps to a NullNode instead of being handed to
        // readTree.
        return new Reply(response.statusCode(), response.body().isEmpty() ? JSON.nullNode() : JSON.readTree(response.body()), response);
    }
}
