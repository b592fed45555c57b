/*
 * Starts one host server for the whole class and registers two HTTP proxy APIs in a fresh
 * environment: one with a published OpenAPI page and one without. It then drives the catalog REST
 * endpoints over HTTP. The static fields `server`, `documented` and `undocumented` are filled in
 * `start`, so every test depends on `@BeforeAll` having run first. The tests expect only the API
 * with a page to be listed as a tool source, to yield generated capabilities, and to accept
 * imported MCP tools. The API without a page is expected to be refused.
 */
package com.mineza.gamma.module.aim.catalog;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.host.service.InMemoryPageRepository;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.repository.management.model.Page;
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

/** API tool sources, capabilities generated from an API's OpenAPI document and MCP tools imported from it, over HTTP. */
class ApiToolsJobsTest {

    /**
     * A random environment per class run holds only the APIs created here, so the exact-match
     * assertion on the source list sees just these two candidates.
     */
    static final String ENV = "env-" + UUID.randomUUID();
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Holds one GET operation with `operationId` getWeather and a required query parameter `city`.
     * The generated tool name and query parameter asserted below trace back to these two values.
     */
    static final String OPENAPI = """
        openapi: 3.0.3
        info: {title: Weather, version: "1"}
        paths:
          /weather:
            get:
              operationId: getWeather
              parameters:
                - {name: city, in: query, required: true, schema: {type: string}}
              responses:
                "200": {description: ok}
        """;
    static HostServer server;
    static String documented;
    static String undocumented;

    @BeforeAll
    static void start() {
        server = HostServer.start(HostSettings.forTests());
        // Only this API gets a page. `undocumented` has none, which is what the tests expect to
        // keep it out of the sources and to make its import fail.
        documented = httpProxy("Weather", OPENAPI);
        undocumented = httpProxy("Weather without a document", null);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Creates the API through the API CRUD bean and returns its random id. When `openApi` is
     * non-null, it also saves a published SWAGGER page whose reference id is that API id. A null
     * `openApi` skips the page entirely.
     */
    static String httpProxy(String name, String openApi) {
        String id = UUID.randomUUID().toString();
        server.context().getBean(ApiCrudService.class).create(Api.builder().id(id).environmentId(ENV).name(name).type(ApiType.HTTP_PROXY).build());
        if (openApi != null) {
            server.context().getBean(InMemoryPageRepository.class)
                .save(Page.builder().id(UUID.randomUUID().toString()).referenceId(id).referenceType("API").type("SWAGGER").content(openApi).published(true).build());
        }
        return id;
    }

    static HttpResponse<String> call(String method, String path, String body) throws Exception {
        // Every path is placed under organization DEFAULT and this class's environment, and basic
        // credentials are sent with each call. A null body becomes `noBody()`, so the GET calls
        // send no content.
        var request = HttpRequest.newBuilder(URI.create(server.baseUrl() + "/organizations/DEFAULT/environments/" + ENV + "/aim/catalog" + path))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void the_documented_http_proxy_is_a_source_and_its_capabilities_are_generated() throws Exception {
        var sources = call("GET", "/api-tools/sources", null);
        assertThat(sources.statusCode()).isEqualTo(200);
        // `findValuesAsText` collects every `id` field at any depth under `data`. With
        // `containsExactly`, this passes only if the documented API's id is the single id found;
        // the API without a page must not appear.
        assertThat(JSON.readTree(sources.body()).path("data").findValuesAsText("id")).containsExactly(documented);

        // Sends `{"apiIds":["<documented id>"]}` and reads the first tool of the first result.
        var generated = call("POST", "/api-tools/_generateCapabilities", "{\"apiIds\":[\"" + documented + "\"]}");
        assertThat(generated.statusCode()).isEqualTo(200);
        JsonNode tool = JSON.readTree(generated.body()).path("data").get(0).path("tools").get(0);
        assertThat(tool.path("toolDefinition").path("name").asText()).isEqualTo("getWeather");
        assertThat(tool.path("gatewayMapping").path("http").path("queryParams").get(0).asText()).isEqualTo("city");
    }

    @Test
    void mcp_tools_are_imported_from_a_documented_api_and_refused_from_an_undocumented_one() throws Exception {
        // The text block's outer brace is left open on purpose. `substring(1)` drops that leading
        // brace, and the template's `{"apiId":"…",%s}` supplies both braces. The result is a
        // single tool object: `{"apiId":"<id>","definition":{…},"gatewayMapping":{…}}`.
        String tool = """
            {"definition":{"name":"getWeather","inputSchema":{"type":"object","properties":{"city":{"type":"string"}}}},
             "gatewayMapping":{"http":{"method":"GET","path":"/weather","pathParams":[],"queryParams":["city"],"headers":[]}}""";
        // Both the `sources` entry and the tool carry the same API id. The third placeholder
        // receives the tool's definition and mapping fields.
        String body = "{\"sources\":[{\"apiId\":\"%s\",\"apiName\":\"Weather\"}],\"tools\":[{\"apiId\":\"%s\",%s}]}";

        var imported = call("POST", "/mcp-tools/_importFromApis", body.formatted(documented, documented, tool.substring(1)));
        // A successful import answers 201, and the first created tool keeps the name from the
        // definition.
        assertThat(imported.statusCode()).isEqualTo(201);
        assertThat(JSON.readTree(imported.body()).path("data").get(0).path("definition").path("name").asText()).isEqualTo("getWeather");

        // The same body, naming the API without a page, is expected to be rejected with 400 and
        // the code `api.not-importable`.
        var refused = call("POST", "/mcp-tools/_importFromApis", body.formatted(undocumented, undocumented, tool.substring(1)));
        assertThat(refused.statusCode()).isEqualTo(400);
        assertThat(refused.body()).contains("api.not-importable");
    }
}
