/*
 * Starts one in-process host server for the whole class, then seeds a manual source, a catalog MCP
 * server and two of its tools under a random environment, saving them straight through
 * repositories taken from the server's context. Each test creates a studio by POSTing to the REST
 * endpoint with basic auth and checks the outcome through use cases and the proxy repository from
 * the same context. The static server, ENV and the two tool ids are shared by all tests, so
 * start() must run before any bean() call and stop() closes the server after the last test.
 */
package com.mineza.gamma.module.aim.mcp;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyListCriteria;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.port.repository.ApimMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.use_case.GetMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.GetMcpStudioUnavailableItemsUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.ListMcpProxiesUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.UpdateMcpStudioSpecificationUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerDefinition;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerExtensions;
import com.mineza.gamma.module.aim.core.mcp_server.port.repository.McpServerRepository;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpTool;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolDefinition;
import com.mineza.gamma.module.aim.core.mcp_tool.port.repository.McpToolRepository;
import com.mineza.gamma.module.aim.core.source.model.ManualSourceDef;
import com.mineza.gamma.module.aim.core.source.model.Source;
import com.mineza.gamma.module.aim.core.source.port.repository.SourceRepository;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.UpdateMcpStudioSpecificationRequest;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.GraviteeContext;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The MCP studio jobs on catalog MCP servers and their tools: creation over HTTP, the rest with the use cases from the host server's context. */
class McpStudioJobsTest {

    /**
     * A new environment id each time the class loads, so listings and lookups that take ENV or CTX
     * are not mixed with data saved under other environment ids.
     */
    private static final String ENV = "env-" + UUID.randomUUID();
    private static final ExecutionContext CTX = new ExecutionContext("DEFAULT", ENV);
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Pins HTTP/1.1 so the JDK client does not try its default HTTP/2 upgrade against the local
     * server.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static HostServer server;
    /**
     * Ids of the two tools saved in start(); tests put them in studio specifications.
     */
    private static String forecast;
    private static String alerts;

    @BeforeAll
    static void start() {
        // Must come first, since bean() reads this server's context.
        server = HostServer.start(HostSettings.forTests());
        Instant now = Instant.now();
        String sourceId = UUID.randomUUID().toString();
        bean(SourceRepository.class).save(new Source(sourceId, "manual", ENV, "DEFAULT", now, now, new ManualSourceDef("Manual")));
        // Eight random characters that make the server and tool slugs differ between runs, for
        // example "weather-1a2b3c4d".
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        // The server declares a tools capability and the same protocol version that postStudio's
        // body lists as supported.
        var weather = bean(McpServerRepository.class).save(
            McpServer.builder().id(UUID.randomUUID().toString()).slug("weather-" + suffix).sourceId(sourceId).sourceKind("manual")
                .environmentId(ENV).organizationId("DEFAULT").creationDate(now).updateDate(now)
                .definition(new McpServerDefinition(null, "2025-06-18", Map.of("tools", Map.of()), null))
                .extensions(new McpServerExtensions("Weather", "http", "http://127.0.0.1:9/mcp", null, null, null, null, null, null, null, null, List.of("2025-06-18")))
                .build()
        );
        forecast = tool(weather, sourceId, "forecast-" + suffix, now);
        alerts = tool(weather, sourceId, "alerts-" + suffix, now);
    }

    /**
     * Saves a tool under the given server (parentId is the server's id), using the name as both
     * slug and definition name. It returns the id of the entity the repository hands back.
     */
    private static String tool(McpServer server, String sourceId, String name, Instant now) {
        return bean(McpToolRepository.class).save(
            McpTool.builder().id(UUID.randomUUID().toString()).slug(name).sourceId(sourceId).sourceKind("manual").parentId(server.id())
                .environmentId(ENV).organizationId("DEFAULT").creationDate(now).updateDate(now)
                .definition(new McpToolDefinition(name, "Answers " + name, Map.of("type", "object"), null, null))
                .build()
        ).id();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Puts the same organization and environment as CTX into GraviteeContext before every test.
     */
    @BeforeEach
    void context() {
        GraviteeContext.setCurrentOrganization("DEFAULT");
        GraviteeContext.setCurrentEnvironment(ENV);
    }

    /**
     * Only usable between start() and stop(), while the server and its context exist.
     */
    private static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }

    /**
     * Posts a studio with a single KEYLESS plan and fails with the response body as the message
     * unless the status is 201. It then returns the "id" field of the JSON answer.
     */
    private static String createStudio(String toolId) throws Exception {
        HttpResponse<String> response = postStudio(toolId, "{\"name\":\"Keyless\",\"security\":{\"type\":\"KEYLESS\"}}");
        assertThat(response.statusCode()).as(response.body()).isEqualTo(201);
        return JSON.readTree(response.body()).get("id").asText();
    }

    /**
     * The plan is spliced raw into the plans array, so callers pass a complete JSON object. A
     * random contextPath such as "/studio-9f3c2e1a" gives each posted studio its own path, and the
     * specification serves the one given tool.
     */
    private static HttpResponse<String> postStudio(String toolId, String plan) throws Exception {
        String body = """
            {"name":"Studio","contextPath":"/studio-%s","supportedProtocolVersions":["2025-06-18"],
             "specification":{"tools":[{"id":"%s"}]},"plans":[%s]}
            """.formatted(UUID.randomUUID().toString().substring(0, 8), toolId, plan);
        HttpRequest request = HttpRequest
            .newBuilder(URI.create(server.baseUrl() + "/organizations/DEFAULT/environments/" + ENV + "/aim/mcp-studios"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void refuses_a_studio_whose_plan_has_no_security() throws Exception {
        // A plan with only a name and no security block must be rejected with 400.
        assertThat(postStudio(forecast, "{\"name\":\"Open\"}").statusCode()).isEqualTo(400);
    }

    @Test
    void creates_a_studio_from_a_catalog_server_and_lists_and_reads_it() throws Exception {
        String id = createStudio(forecast);

        // Lists studios only (mode STUDIO), first page of up to 50, which must include the new
        // one.
        var studios = bean(ListMcpProxiesUseCase.class)
            .execute(new ListMcpProxiesUseCase.Input(CTX, "admin", true, 0, 50, new McpProxyListCriteria(null, null, McpProxyMode.STUDIO, null)))
            .proxies().getContent();
        var read = bean(GetMcpProxyUseCase.class).execute(new GetMcpProxyUseCase.Input(CTX, "admin", true, id)).detail();

        assertThat(studios).extracting(McpProxy::id).contains(id);
        assertThat(read.mode()).isEqualTo(McpProxyMode.STUDIO);
        // The deployed items must hold exactly the single tool from creation.
        assertThat(bean(ApimMcpProxyRepository.class).findDeployedStudioItems(id, ENV).tools()).extracting(t -> t.id()).containsExactly(forecast);
    }

    @Test
    void updates_the_tools_a_studio_serves() throws Exception {
        String id = createStudio(forecast);
        // The new specification replaces the tool list with both tools and gives alerts the alias
        // "warnings".
        var update = JSON.readValue("{\"specification\":{\"tools\":[{\"id\":\"%s\"},{\"id\":\"%s\",\"alias\":\"warnings\"}]}}".formatted(forecast, alerts), UpdateMcpStudioSpecificationRequest.class);

        bean(UpdateMcpStudioSpecificationUseCase.class).execute(new UpdateMcpStudioSpecificationUseCase.Input(CTX, "admin", id, update));

        var served = bean(ApimMcpProxyRepository.class).findDeployedStudioItems(id, ENV).tools();
        // Order is not checked, only that both tools are served.
        assertThat(served).extracting(t -> t.id()).containsExactlyInAnyOrder(forecast, alerts);
        assertThat(served).extracting(t -> t.alias()).contains("warnings");
        // Both referenced tools exist in the catalog, so no item is reported unavailable.
        assertThat(bean(GetMcpStudioUnavailableItemsUseCase.class).execute(new GetMcpStudioUnavailableItemsUseCase.Input(ENV, id)).items()).isEmpty();
    }
}
