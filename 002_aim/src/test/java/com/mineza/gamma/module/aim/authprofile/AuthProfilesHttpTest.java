package com.mineza.gamma.module.aim.authprofile;

import static org.assertj.core.api.Assertions.assertThat;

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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

/** The auth-profile resource over HTTP (enabled once the module is mounted). */
@EnabledIf("mounted")
class AuthProfilesHttpTest {

    private static final String ENV = "env-" + UUID.randomUUID();
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final ObjectMapper JSON = new ObjectMapper();

    private static HostServer server;

    record Reply(int status, JsonNode json) {}

    static boolean mounted() {
        return ServiceLoader.load(GammaModule.class).stream().anyMatch(m -> m.type().getName().endsWith(".AIManagementModule"));
    }

    @BeforeAll
    static void start() {
        server = HostServer.start(HostSettings.forTests());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void credential_lifecycle_over_http() throws Exception {
        Reply created = call("POST", "/auth-profiles",
            "{\"name\":\"OpenAI\",\"strategy\":\"API_KEY\",\"credentials\":{\"type\":\"api-key\",\"headerName\":\"X-Api-Key\",\"value\":\"sk-1\"}}");
        assertThat(created.status()).isEqualTo(201);
        String profile = "/auth-profiles/" + created.json().get("id").asText();

        Reply read = call("GET", profile, null);
        assertThat(read.json().get("credentialContext").get("headerName").asText()).isEqualTo("X-Api-Key");
        assertThat(read.json().get("manageable").asBoolean()).isTrue();
        assertThat(read.json().toString()).doesNotContain("sk-1");
        assertThat(call("GET", "/auth-profiles?q=openai", null).json().get("data").findValuesAsText("name")).containsExactly("OpenAI");
        assertThat(call("PUT", profile, "{\"name\":\"OpenAI prod\"}").json().get("name").asText()).isEqualTo("OpenAI prod");
        assertThat(call("GET", profile + "/usages", null).json().get("usages")).isEmpty();
        assertThat(call("GET", "/auth-profiles/_gateway-sync", null).status()).isEqualTo(200);
        assertThat(call("DELETE", profile, null).status()).isEqualTo(204);
        assertThat(call("GET", profile, null).status()).isEqualTo(404);
    }

    @Test
    void credentials_that_do_not_fit_the_strategy_answer_400() throws Exception {
        Reply refused = call("POST", "/auth-profiles", "{\"name\":\"x\",\"strategy\":\"BEARER\",\"credentials\":{\"type\":\"basic\",\"username\":\"u\",\"password\":\"p\"}}");
        assertThat(refused.status()).isEqualTo(400);
    }

    private static Reply call(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest
            .newBuilder(URI.create(server.baseUrl() + "/organizations/DEFAULT/environments/" + ENV + "/aim" + path))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        return new Reply(response.statusCode(), response.body().isEmpty() ? JSON.nullNode() : JSON.readTree(response.body()));
    }
}
