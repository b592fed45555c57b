/*
 * Checks an API's dynamic property provider through the module's HTTP endpoints. It covers saving
 * the settings, how they are stored, validation of the schedule and URL, and one poll run through
 * the poll use case. A local HTTP server, started before the host, plays the provider's proxy: it
 * always answers the same regions JSON and records what it was asked. update builds the settings
 * body pointing at that proxy, and call sends it as the admin account. api creates a fresh API per
 * test, so no provider settings carry over between tests.
 */
package com.mineza.gamma.module.aim.deployable;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.deployable.model.DynamicPropertyProviderConfig;
import com.mineza.gamma.module.aim.core.deployable.use_case.PollDynamicPropertyProviderUseCase;
import com.sun.net.httpserver.HttpServer;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api.model.NewHttpApi;
import io.gravitee.apim.core.api.use_case.CreateHttpApiUseCase;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The dynamic property provider of an API over HTTP: its settings (stored in PostgreSQL) and a poll transformed with Jolt. */
class DynamicPropertyJobsTest {

    /**
     * A random environment keeps this class's APIs apart from those of other classes.
     */
    private static final String ENV = "env-" + UUID.randomUUID();
    /** A public documentation address the validation accepts; no run reaches it, the provider's proxy on 127.0.0.1 answers. */
    private static final String PROVIDER = "http://203.0.113.10";
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * One mapper both serializes request bodies and parses replies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * A shift spec that turns each entry of the regions object into an array element holding the
     * entry's name as key and its value as value, so {"eu":"Frankfurt","us":"Ohio"} becomes
     * [{"key":"eu","value":"Frankfurt"},{"key":"us","value":"Ohio"}].
     */
    private static final String JOLT = "[{\"operation\":\"shift\",\"spec\":{\"regions\":{\"*\":{\"$\":\"[#2].key\",\"@\":\"[#2].value\"}}}}]";

    private static HostServer server;
    private static HttpServer proxy;
    /**
     * Holds the last request seen by the proxy, which the poll test reads after the run.
     */
    private static final AtomicReference<String> requested = new AtomicReference<>();

    record Reply(int status, JsonNode json) {}

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when
        // settings are built.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            // A request sent to an HTTP proxy carries the absolute URL as its target, so the
            // recorded URI is the full provider address, followed by the X-Token header value.
            requested.set(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Token"));
            byte[] body = "{\"regions\":{\"eu\":\"Frankfurt\",\"us\":\"Ohio\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The declared length is the byte length of the UTF-8 body, and it must be sent before
            // the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        server = HostServer.start(HostSettings.forTests());
    }

    @AfterAll
    static void stop() {
        // The host closes before the proxy it may still be calling.
        server.close();
        proxy.stop(0);
    }

    @Test
    void the_provider_settings_are_stored_and_a_poll_merges_the_transformed_properties() throws Exception {
        String api = api();
        var saved = update(api, "0 */5 * * * *", PROVIDER + "/config/regions");

        assertThat(saved.status()).isEqualTo(200);
        assertThat(saved.json().path("enabled").asBoolean()).isTrue();
        assertThat(call("GET", "/deployable/" + api + "/properties/dynamic-provider", null).json().path("cronSchedule").asText()).isEqualTo("0 */5 * * * *");
        // The module's own JdbcTemplate is fetched by bean name to read the stored row directly.
        var jdbc = server.context().getBean("aimJdbcTemplate", JdbcTemplate.class);
        assertThat(jdbc.queryForObject("SELECT enabled FROM aim_dynamic_property_providers WHERE api_id = ?", Boolean.class, api)).isTrue();
        // The stored headers keep the header name but not the plain header value.
        assertThat(jdbc.queryForObject("SELECT headers FROM aim_dynamic_property_providers WHERE api_id = ?", String.class, api)).contains("X-Token").doesNotContain("secret-token");

        // The scheduler's job (no endpoint): the fetch goes through the provider's proxy on 127.0.0.1.
        var polled = server.context().getBean(PollDynamicPropertyProviderUseCase.class).execute(new PollDynamicPropertyProviderUseCase.Input(api, new ExecutionContext("DEFAULT", ENV), "scheduler"));

        // Success means the request went through the proxy instead of to the provider address, and
        // it carried the plain stored header value.
        assertThat(polled.status()).isEqualTo(DynamicPropertyProviderConfig.PollStatus.SUCCESS);
        assertThat(requested.get()).isEqualTo(PROVIDER + "/config/regions secret-token");
        // The properties now hold the two entries produced by the spec, each marked dynamic; their
        // order is not asserted.
        assertThat(call("GET", "/deployable/" + api + "/properties", null).json().path("properties"))
            .extracting(p -> p.path("key").asText(), p -> p.path("value").asText(), p -> p.path("dynamic").asBoolean())
            .containsExactlyInAnyOrder(tuple("eu", "Frankfurt", true), tuple("us", "Ohio", true));
        // The provider settings record the run, with SUCCESS as last status and a textual
        // timestamp.
        var after = call("GET", "/deployable/" + api + "/properties/dynamic-provider", null).json();
        assertThat(after.path("lastStatus").asText()).isEqualTo("SUCCESS");
        assertThat(after.path("lastRunAt").isTextual()).isTrue();
    }

    @Test
    void a_provider_polling_too_often_or_a_private_address_is_refused() throws Exception {
        String api = api();
        var tooOften = update(api, "*/10 * * * * *", PROVIDER + "/x");
        assertThat(tooOften.status()).isEqualTo(400);
        assertThat(tooOften.json().path("message").asText()).contains("60 seconds");
        // A loopback URL is refused even with the proxy configured, because the check looks at the
        // target host; the message is compared exactly.
        var loopback = update(api, "0 */5 * * * *", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/x");
        assertThat(loopback.status()).isEqualTo(400);
        assertThat(loopback.json().path("message").asText()).isEqualTo("Dynamic property poll requires a public HTTP or HTTPS host");
    }

    private static Reply update(String api, String cron, String url) throws Exception {
        // The body mirrors the settings read back later: an enabled GET with one X-Token header,
        // the given cron and URL, the Jolt spec, and an HTTP proxy to the local server with the
        // system proxy off.
        var body = Map.of(
            "enabled", true, "url", url, "method", "GET", "headers", List.of(Map.of("name", "X-Token", "value", "secret-token")),
            "cronSchedule", cron, "joltSpecification", JOLT,
            "proxy", Map.of("enabled", true, "useSystemProxy", false, "host", "127.0.0.1", "port", proxy.getAddress().getPort(), "type", "HTTP")
        );
        return call("PUT", "/deployable/" + api + "/properties/dynamic-provider", JSON.writeValueAsString(body));
    }

    /**
     * Same request shape as the other HTTP test, without the Accept header; an empty reply body
     * yields a null json.
     */
    private static Reply call(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest
            .newBuilder(URI.create(server.baseUrl() + "/organizations/DEFAULT/environments/" + ENV + "/aim" + path))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        return new Reply(response.statusCode(), response.body().isEmpty() ? null : JSON.readTree(response.body()));
    }

    private static String api() {
        // An LLM proxy API whose random listener path keeps each created API distinct; it is
        // created with no audit actor.
        var newApi = NewHttpApi.builder()
            .name("Regions")
            .apiVersion("1.0")
            .type(ApiType.LLM_PROXY)
            .visibility(Api.Visibility.PRIVATE)
            .listeners(List.of(HttpListener.builder().paths(List.of(Path.builder().path("/regions-" + UUID.randomUUID() + "/").build())).build()))
            .endpointGroups(List.of())
            .build();
        return server.context().getBean(CreateHttpApiUseCase.class).execute(new CreateHttpApiUseCase.Input(newApi, new AuditInfo("DEFAULT", ENV, null))).api().getId();
    }

}
