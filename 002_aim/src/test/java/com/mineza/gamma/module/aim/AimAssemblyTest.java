/*
 * Boots the whole host with test settings and checks that the module is wired in. The module's
 * changelog table must list the catalog, LLM and MCP changesets. An authenticated GET on the
 * applications endpoint of a fresh, randomly named environment must answer 200 with an empty JSON
 * array.
 */
package com.mineza.gamma.module.aim;

import static org.assertj.core.api.Assertions.assertThat;

import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class AimAssemblyTest {

    @Test
    void the_module_starts_in_the_host_migrates_its_tables_and_answers() throws Exception {
        // try-with-resources closes the host even when an assertion fails.
        try (HostServer server = HostServer.start(HostSettings.forTests())) {
            JdbcTemplate jdbc = server.context().getBean("aimJdbcTemplate", JdbcTemplate.class);
            // contains, not containsExactly, so further changesets may also be present.
            assertThat(jdbc.queryForList("SELECT id FROM aim_databasechangelog", String.class)).contains("aim-catalog-1", "aim-llm-1", "aim-mcp-1");

            // The random environment id means the environment holds no earlier data, which is why
            // the body must be exactly [].
            HttpRequest request = HttpRequest
                .newBuilder(URI.create(server.baseUrl() + "/organizations/DEFAULT/environments/env-" + UUID.randomUUID() + "/aim/applications"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
                .GET()
                .build();
            // Sent over real HTTP with Basic credentials, so the host's authentication runs in
            // front of the module.
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            assertThat(response.statusCode()).isEqualTo(200);
            assertThat(response.body()).isEqualTo("[]");
        }
    }
}
