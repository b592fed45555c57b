/*
 * Drives the AI module's deployable endpoints end to end over real HTTP against a host server. The
 * class runs only when a module provider of the expected type is found. Each test first creates a
 * fresh API through the core create use case. It then sends JSON requests as the admin account
 * through call, which prefixes the organization and environment path and parses any reply body
 * into a Reply. The server is started once before all tests, with one extra user added to the test
 * settings, and closed after them. The tests share that server and keep their data apart because
 * each uses a new API.
 */
package com.mineza.gamma.module.aim.deployable;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api.model.NewHttpApi;
import io.gravitee.apim.core.api.use_case.CreateHttpApiUseCase;
import io.gravitee.apim.core.audit.model.AuditActor;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.plugin.gamma.api.GammaModule;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.ServiceLoader;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

/** The deployable settings, members and the application list over HTTP (enabled once the module is mounted). */
@EnabledIf("com.mineza.gamma.module.aim.deployable.DeployableHttpTest#mounted")
class DeployableHttpTest {

    /**
     * A random environment id keeps what this class creates apart from the data of other test
     * classes, and every URL built by call carries it.
     */
    private static final String ENV = "env-" + UUID.randomUUID();
    /**
     * HTTP/1.1 is forced on the shared client, so requests to the plain-HTTP host are never
     * offered an HTTP/2 upgrade.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static HostServer server;

    /**
     * Holds the status and parsed body of one response; json is null when the body is empty, as
     * for the 204 answer of a transfer.
     */
    record Reply(int status, JsonNode json) {}

    /**
     * Condition for the class-level EnabledIf, which JUnit finds by the qualified name given
     * there. It scans the GammaModule service providers for one whose type name ends with the AI
     * management module's simple name, so without that module the tests are disabled instead of
     * failing.
     */
    static boolean mounted() {
        return ServiceLoader.load(GammaModule.class).stream().anyMatch(m -> m.type().getName().endsWith(".AIManagementModule"));
    }

    @BeforeAll
    static void start() {
        // Settings are rebuilt from the test defaults with only the user list changed: a USER
        // entry is appended so that a second account exists to receive ownership in the transfer
        // test.
        HostSettings settings = HostSettings.forTests();
        server = HostServer.start(new HostSettings(
            settings.host(), settings.port(), settings.jdbcUrl(), settings.jdbcUsername(), settings.jdbcPassword(), settings.users() + ",bob:bob:USER", settings.properties()
        ));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void general_metadata_and_applications_over_http() throws Exception {
        String api = api();

        // The general settings return the name given in api(); a metadata create answers 201, and
        // its key is the lowercased name, "Team" becoming "team".
        assertThat(call("GET", "/deployable/" + api + "/general", null).json().get("name").asText()).isEqualTo("Agent proxy");
        assertThat(call("POST", "/deployable/" + api + "/metadata", "{\"name\":\"Team\",\"format\":\"STRING\",\"value\":\"AI\"}").status()).isEqualTo(201);
        assertThat(call("GET", "/deployable/" + api + "/metadata", null).json().get("data").findValuesAsText("key")).containsExactly("team");
        // Only the status is checked: a search that matches nothing still answers 200.
        assertThat(call("GET", "/applications?query=none", null).status()).isEqualTo(200);
    }

    @Test
    void a_refused_query_parameter_an_invalid_value_and_a_missing_field_answer_400() throws Exception {
        String api = api();

        // The api query parameter is refused on this route even though it names the same API, so
        // the answer is 400.
        assertThat(call("GET", "/deployable/" + api + "/response-templates?api=" + api, null).status()).isEqualTo(400);
        // "soon" cannot be read as a DATE value, so the create is refused with 400.
        assertThat(call("POST", "/deployable/" + api + "/metadata", "{\"name\":\"Launch\",\"format\":\"DATE\",\"value\":\"soon\"}").status()).isEqualTo(400);
        // The body leaves out userType, and the error body reports that field by request type and
        // property path.
        Reply missing = call("POST", "/deployable/" + api + "/_transfer-ownership", "{\"userId\":\"bob\",\"poRole\":\"OWNER\"}");
        assertThat(missing.status()).isEqualTo(400);
        assertThat(missing.json().findValuesAsText("path")).containsExactly("TransferOwnershipRequest.userType");
    }

    @Test
    void the_ownership_is_transferred_to_another_signed_in_user() throws Exception {
        String api = api();

        // A complete transfer answers 204 with no body; poRole is the role the former primary
        // owner keeps.
        assertThat(call("POST", "/deployable/" + api + "/_transfer-ownership", "{\"userId\":\"bob\",\"userType\":\"USER\",\"poRole\":\"OWNER\"}").status())
            .isEqualTo(204);
        JsonNode members = call("GET", "/deployable/" + api + "/members", null).json().get("members");
        // The new primary owner is listed first, followed by the admin who created the API, who
        // now holds the OWNER role given as poRole.
        assertThat(members.findValuesAsText("id")).containsExactly("bob", "admin");
        assertThat(members.findValuesAsText("roleName")).containsExactly("PRIMARY_OWNER", "OWNER");
    }

    /**
     * Every request carries Basic credentials for the admin account and sends and accepts JSON; a
     * null body sends no body at all, as GET needs.
     */
    private static Reply call(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest
            .newBuilder(URI.create(server.baseUrl() + "/organizations/DEFAULT/environments/" + ENV + "/aim" + path))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // An empty body yields a null json, so callers read json only on responses that carry one.
        return new Reply(response.statusCode(), response.body().isEmpty() ? null : new ObjectMapper().readTree(response.body()));
    }

    private static String api() {
        // A private A2A proxy API with no endpoint groups is enough for the settings endpoints;
        // the random listener path keeps every created API's path distinct.
        var newApi = NewHttpApi.builder()
            .name("Agent proxy")
            .apiVersion("1.0")
            .type(ApiType.A2A_PROXY)
            .visibility(Api.Visibility.PRIVATE)
            .listeners(List.of(HttpListener.builder().paths(List.of(Path.builder().path("/http-" + UUID.randomUUID() + "/").build())).build()))
            .endpointGroups(List.of())
            .build();
        // The API is created through the core use case without going over HTTP, with the admin as
        // audit actor in this class's environment, and the new id is returned for building URLs.
        return server.context().getBean(CreateHttpApiUseCase.class).execute(new CreateHttpApiUseCase.Input(newApi, new AuditInfo("DEFAULT", ENV, AuditActor.builder().userId("admin").build()))).api().getId();
    }
}
