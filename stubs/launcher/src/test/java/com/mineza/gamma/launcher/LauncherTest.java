/*
 * Starts the host server once for the whole class with test settings. It then calls it over
 * HTTP/1.1 with admin basic credentials, under the DEFAULT organization and a random environment
 * id made per run. The test first saves an edge configuration, expecting any 2xx status, then
 * creates an LLM proxy and expects 201.
 */
package com.mineza.gamma.launcher;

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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The host server as the launcher starts it, with all four modules on the class path, over HTTP. */
class LauncherTest {

    private static final String ENV = "env-" + UUID.randomUUID();
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static HostServer server;

    @BeforeAll
    static void start() {
        server = HostServer.start(HostSettings.forTests());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void an_llm_proxy_is_created_in_an_environment_with_a_saved_edge_configuration() throws Exception {
        assertThat(call("PUT", "/edge/configuration", """
            {"gatewayUrl": "https://gateway.example.test", "reactorUrl": "https://reactor.example.test",
             "proxy": {"dnsDomains": [{"name": "api.example.test"}],
                       "routes": [{"pathPrefix": "/openai", "apiPath": "/llm/openai", "provider": "openai"}]},
             "shadowAi": {"domains": [{"name": "chat.example.test"}], "reportInterval": "PT5M"}}
            """).statusCode()).isBetween(200, 299);

        HttpResponse<String> created = call("POST", "/aim/llm-proxies", """
            {"name":"Chat","version":"1.0","type":"UNIVERSAL",
             "providers":[{"kind":"inline","name":"Chat provider","provider":"OPEN_AI","target":"http://127.0.0.1:9/v1",
                           "authentication":{"type":"NONE"},"models":[{"name":"model-a","inputPrice":1.0,"outputPrice":2.0}]}],
             "entrypointConfig":{"contextPath":"/chat","enforceUsage":true,"injectTokenHeaders":false},
             "plans":[{"name":"Open","validation":"AUTO","commentRequired":false,"security":{"type":"KEY_LESS"}}],
             "deploy":false}
            """);

        assertThat(created.statusCode()).as(created.body()).isEqualTo(201);
    }

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest
            .newBuilder(URI.create(server.baseUrl() + "/organizations/DEFAULT/environments/" + ENV + path))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json")
            .method(method, HttpRequest.BodyPublishers.ofString(body))
            .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }
}
