/*
 * Starts one host server for all tests and drives the edge configuration endpoint over real HTTP
 * with basic auth. It then checks the outcome through beans of the server's Spring context: the
 * migration's changelog row, the stored table row, and the API, plan and primary owner that a save
 * deploys. Each test uses a fresh random environment id, so tests that share the server never see
 * each other's configurations.
 */
package com.mineza.gamma.module.edge;

import static org.assertj.core.api.Assertions.assertThat;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class EdgeConfigurationTest {

    /**
     * A full configuration: gateway and reactor URLs, one proxy DNS domain with one route, and
     * shadow-AI domains with a report interval written as an ISO-8601 duration, where PT5M is five
     * minutes.
     */
    private static final String BODY =
        """
        {"gatewayUrl":"https://gw.test","reactorUrl":"https://reactor.test",
         "proxy":{"dnsDomains":[{"name":"api.test"}],"routes":[{"pathPrefix":"/openai","apiPath":"/llm/openai","provider":"openai"}]},
         "shadowAi":{"domains":[{"name":"chat.test"}],"reportInterval":"PT5M"}}""";

    /**
     * Static because the server is started once in start and closed once in stop, and every test
     * shares it.
     */
    private static HostServer server;
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void start() {
        server = HostServer.start(HostSettings.forTests());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void migration_at_start_creates_the_configuration_table() {
        JdbcTemplate jdbc = server.context().getBean("edgeJdbcTemplate", JdbcTemplate.class);
        // Exactly one changelog row with this id shows the edge migration ran once at start.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM edge_databasechangelog WHERE id = 'edge-1-edge-configurations'", Integer.class))
            .isEqualTo(1);
    }

    @Test
    void reading_an_environment_with_no_configuration_answers_404() throws Exception {
        // A random environment id has no saved configuration, so the GET must take the 404 branch.
        assertThat(call("GET", "env-" + UUID.randomUUID(), null).statusCode()).isEqualTo(404);
    }

    @Test
    void saved_configuration_is_stored_and_read_back() throws Exception {
        String env = "env-" + UUID.randomUUID();
        assertThat(call("PUT", env, BODY).statusCode()).isEqualTo(200);
        // A second save for the same environment replaces the first; the change from PT5M to PT10M
        // is what the reads below look for.
        assertThat(call("PUT", env, BODY.replace("PT5M", "PT10M")).statusCode()).isEqualTo(200);

        HttpResponse<String> read = call("GET", env, null);
        assertThat(read.statusCode()).isEqualTo(200);
        assertThat(read.body()).contains("\"pathPrefix\":\"/openai\"", "\"name\":\"chat.test\"", "\"reportInterval\":\"PT10M\"");
        // Reads the row straight from the database, so the stored columns are checked and not just
        // the JSON round trip.
        Map<String, Object> row = server
            .context()
            .getBean("edgeJdbcTemplate", JdbcTemplate.class)
            .queryForMap("SELECT gateway_url, shadow_ai FROM edge_configurations WHERE env_id = ?", env);
        assertThat(row.get("gateway_url")).isEqualTo("https://gw.test");
        assertThat((String) row.get("shadow_ai")).contains("PT10M");
    }

    @Test
    void saving_deploys_the_configuration_as_an_api_owned_by_the_caller() throws Exception {
        String env = "env-" + UUID.randomUUID();
        call("PUT", env, BODY);

        // The deployed API's id is edge- followed by the environment id, e.g. edge-env-1234 for
        // env-1234.
        String apiId = "edge-" + env;
        assertThat(server.context().getBean(ApiCrudService.class).get(apiId).getEnvironmentId()).isEqualTo(env);
        assertThat(server.context().getBean(PlanCrudService.class).findByApiId(apiId)).hasSize(1);
        // admin is the user of the basic-auth header sent by call, so it must become the primary
        // owner in the DEFAULT organization.
        assertThat(server.context().getBean(ApiPrimaryOwnerDomainService.class).getApiPrimaryOwner("DEFAULT", apiId).id()).isEqualTo("admin");
    }

    /**
     * Every request goes to the DEFAULT organization and the given environment as admin; a null
     * body sends no body, which is how the GETs are made.
     */
    private HttpResponse<String> call(String method, String env, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest
            .newBuilder(URI.create(server.baseUrl() + "/organizations/DEFAULT/environments/" + env + "/edge/configuration"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
