/*
 * Drives the LLM proxy use cases directly from the HostServer's context, and adds a few raw HTTP
 * POSTs to check status codes and Location headers. Every proxy comes from the JSON template in
 * body: request parses it into CreateLlmProxyRequest, and create passes it to
 * CreateLlmProxyUseCase as ADMIN and returns the new id. Each context path gets a random suffix,
 * so only proxy names can collide between tests. The import tests fetch from a local HttpServer
 * that returns whatever string the static field served holds when the request arrives. Before each
 * test, GraviteeContext is set to the same organization and environment as CTX.
 */
package com.mineza.gamma.module.aim.llm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.deployable.model.PathToVerify;
import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.deployable.use_case.VerifyDeployablePathsUseCase;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyAlreadyExistsException;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyListCriteria;
import com.mineza.gamma.module.aim.core.llm.use_case.CreateLlmProxyUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.ExportLlmProxyUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetLlmProxyConfigurationSchemaUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetLlmProxyEndpointGroupsUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetLlmProxyEntrypointsUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetLlmProxyFlowsUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetLlmProxyUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.ImportLlmProxyFromUrlUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.ImportLlmProxyUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.ListLlmProxiesUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.ListLlmProxyPlansUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.LlmClosePlanUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.LlmCreatePlanUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.LlmDeprecatePlanUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.LlmPublishPlanUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.UpdateLlmProxyEntrypointsUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.VerifyLlmProxyEntityIdUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.DuplicateLlmProxyUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetLlmProxyStatsUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.LlmReorderPlanUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.LlmUpdatePlanUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.UpdateLlmProxyEndpointGroupUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.UpdateLlmProxyFlowsUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.UpdateLlmProxyFromImportUrlUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.UpdateLlmProxyFromImportUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.UpdateLlmProxyProvidersUseCase;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionStatus;
import com.mineza.gamma.module.aim.core.subscription.use_case.AcceptSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CloseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CreateSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.GetSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.LlmSubscriptionUseCases;
import com.mineza.gamma.module.aim.core.subscription.use_case.RejectSubscriptionUseCase;
import com.mineza.gamma.module.aim.infra.initializer.PromotedLlmProxySweep;
import com.mineza.gamma.module.aim.rest.resource.dto.AcceptSubscriptionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.CreateSubscriptionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.DuplicateLlmProxyRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.RejectSubscriptionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.UpdateLlmProvidersRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.UpdateLlmProxyEndpointGroupRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.UpdateLlmProxyFlowsRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.UpdatePlanRequest;
import io.gravitee.node.api.license.LicenseManager;
import io.gravitee.rest.api.model.NewApplicationEntity;
import io.gravitee.rest.api.model.NewExternalUserEntity;
import io.gravitee.rest.api.model.NewSubscriptionEntity;
import io.gravitee.rest.api.service.ApplicationService;
import io.gravitee.rest.api.service.SubscriptionService;
import io.gravitee.rest.api.service.UserService;
import com.mineza.gamma.module.aim.rest.resource.dto.CreateLlmProxyRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.CreatePlanRequest;
import com.sun.net.httpserver.HttpServer;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.host.service.InMemoryEndpointConnectorPluginService;
import io.gravitee.apim.host.service.InMemoryEntrypointConnectorPluginService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.GraviteeContext;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The LLM proxy jobs, with the use cases taken from the host server's context (the module's root resource waits for other areas). */
class LlmProxyJobsTest {

    /**
     * A random environment per class load, so listings, name checks and path checks only ever see
     * proxies made by this run.
     */
    private static final String ENV = "env-" + UUID.randomUUID();
    /**
     * Uses the same organization and environment that post puts into its URLs.
     */
    private static final ExecutionContext CTX = new ExecutionContext("DEFAULT", ENV);
    /**
     * Passed as the acting user to every use case that takes one.
     */
    private static final User ADMIN = new User.Admin("admin");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static HostServer server;
    private static HttpServer files;
    /**
     * Written by the test thread and read by the file server's handler thread, so it is volatile
     * to make the new value visible there. It starts as "", which serves an empty body.
     */
    private static volatile String served = "";

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS choose a free port; tests read it back through
        // getAddress().getPort().
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/export.json", exchange -> {
            // served is read on each request, so a test must assign it before triggering the
            // fetch.
            byte[] body = served.getBytes(StandardCharsets.UTF_8);
            // The length goes into the headers before the body is written, as HttpExchange
            // requires.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        server = HostServer.start(
            HostSettings.forTests()
                .withProperty("import.allow-from-private", "true")
        );
    }

    @AfterAll
    static void stop() {
        server.close();
        files.stop(0);
    }

    @BeforeEach
    void context() {
        GraviteeContext.setCurrentOrganization("DEFAULT");
        GraviteeContext.setCurrentEnvironment(ENV);
    }

    private static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }

    /**
     * Going through Jackson also runs the DTO's JSON mapping, as a request over HTTP would.
     */
    private static CreateLlmProxyRequest request(String name, String format, String target) throws Exception {
        return JSON.readValue(body(name, format, target), CreateLlmProxyRequest.class);
    }

    /**
     * The placeholders take the name twice, then format as provider, then target, then the
     * lower-cased name plus the first 8 characters of a random UUID. For example, ("Chat",
     * "OPEN_AI", t) gives provider "Chat provider" and contextPath "/chat-" followed by 8 hex
     * digits. It always sets deploy to false.
     */
    private static String body(String name, String format, String target) {
        return """
            {"name":"%s","version":"1.0","type":"UNIVERSAL",
             "providers":[{"kind":"inline","name":"%s provider","provider":"%s","target":"%s",
                           "authentication":{"type":"NONE"},"models":[{"name":"model-a","inputPrice":1.0,"outputPrice":2.0}]}],
             "entrypointConfig":{"contextPath":"/%s-%s","enforceUsage":true,"injectTokenHeaders":false},
             "plans":[{"name":"Open","validation":"AUTO","commentRequired":false,"security":{"type":"KEY_LESS"}}],
             "deploy":false}
            """.formatted(name, name, format, target, name.toLowerCase(), UUID.randomUUID().toString().substring(0, 8));
    }

    /**
     * An empty path posts to the llm-proxies collection itself, the create endpoint.
     */
    private static HttpResponse<String> post(String body) throws Exception {
        return post("", body);
    }

    /**
     * Sends as admin under the same organization and environment as CTX, on a fresh HTTP/1.1
     * client each time.
     */
    private static HttpResponse<String> post(String path, String body) throws Exception {
        HttpRequest request = HttpRequest
            .newBuilder(URI.create(server.baseUrl() + "/organizations/DEFAULT/environments/" + ENV + "/aim/llm-proxies" + path))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build();
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Always targets the same local URL; a second call with a name already in use throws
     * LlmProxyAlreadyExistsException.
     */
    private static String create(String name, String format) throws Exception {
        return bean(CreateLlmProxyUseCase.class)
            .execute(new CreateLlmProxyUseCase.Input(CTX, ADMIN, request(name, format, "http://127.0.0.1:9/v1")))
            .detail()
            .id();
    }

    @Test
    void creates_two_proxies_with_different_providers_and_reads_them() throws Exception {
        String openAi = create("Chat", "OPEN_AI");
        String anthropic = create("Claude", "ANTHROPIC");

        var chat = bean(GetLlmProxyUseCase.class).execute(new GetLlmProxyUseCase.Input(CTX, ADMIN, openAi)).detail();
        var claude = bean(GetLlmProxyUseCase.class).execute(new GetLlmProxyUseCase.Input(CTX, ADMIN, anthropic)).detail();
        assertThat(chat.name()).isEqualTo("Chat");
        // The provider is checked through its toString, which must name the ANTHROPIC format given
        // to create.
        assertThat(claude.providers()).singleElement().satisfies(provider -> assertThat(provider.toString()).contains("ANTHROPIC"));
    }

    @Test
    void answers_400_over_http_to_a_create_without_entrypoint_config_or_plan_security() throws Exception {
        // This body has no entrypointConfig block at all.
        String body = """
            {"name":"Unrouted","version":"1.0","type":"UNIVERSAL",
             "providers":[{"kind":"inline","name":"Unrouted provider","provider":"OPEN_AI","target":"http://127.0.0.1:9/v1",
                           "authentication":{"type":"NONE"},"models":[{"name":"model-a"}]}],
             "plans":[{"name":"Open","validation":"AUTO","security":{"type":"KEY_LESS"}}],"deploy":false}
            """;
        var response = post(body);

        assertThat(response.statusCode()).isEqualTo(400);
        // The replace removes the plan's security block, and it only matches while the template
        // keeps that exact text with no spaces.
        assertThat(post(body("Unsecured", "OPEN_AI", "http://127.0.0.1:9/v1").replace(",\"security\":{\"type\":\"KEY_LESS\"}", "")).statusCode())
            .isEqualTo(400);
    }

    @Test
    void lists_the_proxies_filtered_by_name_a_page_at_a_time() throws Exception {
        String first = create("Searchable one", "OPEN_AI");
        String second = create("Searchable two", "OPEN_AI");
        var list = bean(ListLlmProxiesUseCase.class);
        // Filters on the name alone; the two other criteria are null.
        var criteria = new LlmProxyListCriteria("Searchable", null, null);

        // Page 0 and page 1, each of size 1; the random ENV guarantees only the two "Searchable"
        // proxies can match, which is why the total is exactly 2.
        var page1 = list.execute(new ListLlmProxiesUseCase.Input(CTX, ADMIN, 0, 1, criteria)).proxies();
        var page2 = list.execute(new ListLlmProxiesUseCase.Input(CTX, ADMIN, 1, 1, criteria)).proxies();

        assertThat(page1.getTotalElements()).isEqualTo(2);
        // Compared in any order, since the test does not rely on the list's sort.
        assertThat(List.of(page1.getContent().getFirst().id(), page2.getContent().getFirst().id())).containsExactlyInAnyOrder(first, second);
    }

    @Test
    void reads_flows_endpoint_groups_and_entrypoints() throws Exception {
        String id = create("Parts", "OPEN_AI");

        assertThat(bean(GetLlmProxyFlowsUseCase.class).execute(new GetLlmProxyFlowsUseCase.Input(CTX, ADMIN, id))).isNotNull();
        // "Parts provider" is the provider name the template derives from "Parts".
        assertThat(bean(GetLlmProxyEndpointGroupsUseCase.class).execute(new GetLlmProxyEndpointGroupsUseCase.Input(CTX, ADMIN, id)).toString())
            .contains("Parts provider");
        var entrypoints = bean(GetLlmProxyEntrypointsUseCase.class).execute(new GetLlmProxyEntrypointsUseCase.Input(CTX, ADMIN, id));
        // The template lower-cases the name, giving a context path that starts with "/parts-".
        assertThat(entrypoints.toString()).contains("/parts-");
    }

    @Test
    void updates_the_entrypoints() throws Exception {
        String id = create("Moving", "OPEN_AI");
        // A random suffix keeps the new path clear of every other proxy's path.
        String path = "/moved-" + UUID.randomUUID().toString().substring(0, 8);

        bean(UpdateLlmProxyEntrypointsUseCase.class)
            .execute(new UpdateLlmProxyEntrypointsUseCase.Input(CTX, ADMIN, id, new LlmEntrypointConfig(path, true, true)));

        assertThat(bean(GetLlmProxyEntrypointsUseCase.class).execute(new GetLlmProxyEntrypointsUseCase.Input(CTX, ADMIN, id)).toString())
            .contains(path);
    }

    @Test
    void runs_the_plan_lifecycle() throws Exception {
        String id = create("Planned", "OPEN_AI");
        // A second plan beside the template's "Open" plan.
        var planRequest = JSON.readValue("{\"name\":\"Keys\",\"validation\":\"MANUAL\",\"security\":{\"type\":\"KEY_LESS\"}}", CreatePlanRequest.class);

        // The plan is created, then published, deprecated and closed in that order.
        var plan = bean(LlmCreatePlanUseCase.class).execute(new LlmCreatePlanUseCase.Input(CTX, ADMIN, id, planRequest)).plan();
        bean(LlmPublishPlanUseCase.class).execute(new LlmPublishPlanUseCase.Input(CTX, ADMIN, id, plan.id()));
        bean(LlmDeprecatePlanUseCase.class).execute(new LlmDeprecatePlanUseCase.Input(CTX, ADMIN, id, plan.id()));
        bean(LlmClosePlanUseCase.class).execute(new LlmClosePlanUseCase.Input(CTX, ADMIN, id, plan.id()));

        var plans = bean(ListLlmProxyPlansUseCase.class).execute(new ListLlmProxyPlansUseCase.Input(CTX, ADMIN, id)).plans();
        // anySatisfy, because the proxy also keeps the "Open" plan from the template.
        assertThat(plans).anySatisfy(p -> assertThat(p.toString()).contains("Keys").contains(PlanStatus.CLOSED.name()));
    }

    @Test
    void exports_then_imports_from_a_file_and_from_a_url() throws Exception {
        String id = create("Exported", "OPEN_AI");
        // Exported with an empty set as the last input.
        String file = bean(ExportLlmProxyUseCase.class).execute(new ExportLlmProxyUseCase.Input(CTX, ADMIN, id, Set.of())).file().content();

        // The import creates a copy: it needs another name and path than the source.
        var envelope = JSON.readTree(file);
        ((com.fasterxml.jackson.databind.node.ObjectNode) envelope.path("api")).put("name", "Imported");
        // Turns "/exported-xxxxxxxx" into "/imported-xxxxxxxx", keeping the suffix but freeing the
        // path.
        String copy = envelope.toString().replace("/exported-", "/imported-");
        var imported = bean(ImportLlmProxyUseCase.class).execute(new ImportLlmProxyUseCase.Input(CTX, ADMIN, copy)).detail();
        assertThat(imported.name()).isEqualTo("Imported");

        // Every "Imported" and "/imported-" in the copy is replaced, so the fetched import carries
        // a third name and a third path.
        served = copy.replace("Imported", "Fetched").replace("/imported-", "/fetched-");
        var fetched = bean(ImportLlmProxyFromUrlUseCase.class)
            .execute(new ImportLlmProxyFromUrlUseCase.Input(CTX, ADMIN, "http://127.0.0.1:" + files.getAddress().getPort() + "/export.json"))
            .detail();
        assertThat(fetched.name()).isEqualTo("Fetched");
    }

    @Test
    void verifies_a_name_against_the_entity_ids_in_use() throws Exception {
        create("Taken", "OPEN_AI");

        var verdict = bean(VerifyLlmProxyEntityIdUseCase.class).execute(new VerifyLlmProxyEntityIdUseCase.Input(CTX, "Taken"));

        // A name used by an existing proxy comes back with an unavailability reason instead of
        // null.
        assertThat(verdict.unavailableReason()).isNotNull();
    }

    @Test
    void verifies_the_paths_a_proxy_would_take() throws Exception {
        String id = create("Pathed", "OPEN_AI");
        // The context path create produced, read back so the check uses the exact string in use.
        String taken = bean(GetLlmProxyEntrypointsUseCase.class).execute(new GetLlmProxyEntrypointsUseCase.Input(CTX, ADMIN, id)).entrypointConfig().contextPath();
        var verify = bean(VerifyDeployablePathsUseCase.class);

        // Without an owner id, the path already taken is reported as not ok.
        assertThat(verify.execute(new VerifyDeployablePathsUseCase.Input(null, List.of(new PathToVerify(taken, null, false)))).ok()).isFalse();
        // With the proxy's own id the same path passes, so a proxy never conflicts with itself.
        assertThat(verify.execute(new VerifyDeployablePathsUseCase.Input(id, List.of(new PathToVerify(taken, null, false)))).ok()).isTrue();
        // A random path no proxy uses passes.
        assertThat(verify.execute(new VerifyDeployablePathsUseCase.Input(null, List.of(new PathToVerify("/free-" + UUID.randomUUID(), null, false)))).ok()).isTrue();
    }

    @Test
    void answers_a_conflict_for_a_name_already_taken() throws Exception {
        create("Twice", "OPEN_AI");

        // The use case throws LlmProxyAlreadyExistsException, and the same conflict over HTTP
        // answers 409.
        assertThatThrownBy(() -> create("Twice", "OPEN_AI")).isInstanceOf(LlmProxyAlreadyExistsException.class);
        assertThat(post(body("Twice", "OPEN_AI", "http://127.0.0.1:9/v1")).statusCode()).isEqualTo(409);
    }

    @Test
    void serves_the_connector_schemas_of_the_installed_plugin() {
        // The endpoint service takes two schemas, the second titled "shared", and the entrypoint
        // service takes one titled "entrypoint", both under "llm-proxy".
        bean(InMemoryEndpointConnectorPluginService.class).install("llm-proxy", "{\"type\":\"object\"}", "{\"type\":\"object\",\"title\":\"shared\"}");
        bean(InMemoryEntrypointConnectorPluginService.class).install("llm-proxy", "{\"type\":\"object\",\"title\":\"entrypoint\"}");

        var schema = bean(GetLlmProxyConfigurationSchemaUseCase.class).execute();

        // The combined schema must carry both titles, so it draws on both installed plugins.
        assertThat(schema.toString()).contains("shared").contains("entrypoint");
    }

    @Test
    void reads_the_stats_of_a_proxy_without_traffic() throws Exception {
        String id = create("Quiet", "OPEN_AI");

        var stats = bean(GetLlmProxyStatsUseCase.class).execute(new GetLlmProxyStatsUseCase.Input(CTX, ADMIN, id)).stats();

        // With no traffic sent, the request count is zero.
        assertThat(stats.requests()).isZero();
    }

    @Test
    void updates_the_flows() throws Exception {
        String id = create("Flowing", "OPEN_AI");
        // One enabled common flow matching every path that starts with "/".
        var flows = JSON.readValue(
            "{\"commonFlows\":[{\"name\":\"Everything\",\"enabled\":true,\"selectors\":[{\"type\":\"HTTP\",\"path\":\"/\",\"pathOperator\":\"STARTS_WITH\"}],\"request\":[],\"response\":[]}]}",
            UpdateLlmProxyFlowsRequest.class
        );

        bean(UpdateLlmProxyFlowsUseCase.class).execute(new UpdateLlmProxyFlowsUseCase.Input(CTX, ADMIN, id, flows));

        assertThat(bean(GetLlmProxyFlowsUseCase.class).execute(new GetLlmProxyFlowsUseCase.Input(CTX, ADMIN, id)).toString()).contains("Everything");
    }

    @Test
    void replaces_the_providers_and_renames_the_endpoint_group() throws Exception {
        String id = create("Switching", "OPEN_AI");
        var providers = JSON.readValue(
            """
            {"providers":[{"kind":"inline","name":"Claude","provider":"ANTHROPIC","target":"http://127.0.0.1:9/anthropic",
                           "authentication":{"type":"NONE"},"models":[{"name":"model-b"}]}]}
            """,
            UpdateLlmProvidersRequest.class
        );

        // The one OPEN_AI provider from create is replaced by a single ANTHROPIC one.
        var detail = bean(UpdateLlmProxyProvidersUseCase.class).execute(new UpdateLlmProxyProvidersUseCase.Input(CTX, ADMIN, id, providers)).detail();
        assertThat(detail.providers()).singleElement().satisfies(provider -> assertThat(provider.toString()).contains("ANTHROPIC"));

        // The current name is read first, because the rename addresses the group by its existing
        // name.
        String group = bean(GetLlmProxyEndpointGroupsUseCase.class).execute(new GetLlmProxyEndpointGroupsUseCase.Input(CTX, ADMIN, id)).endpointGroups().getFirst().name();
        var renamed = bean(UpdateLlmProxyEndpointGroupUseCase.class)
            .execute(new UpdateLlmProxyEndpointGroupUseCase.Input(CTX, ADMIN, id, group, new UpdateLlmProxyEndpointGroupRequest("llm-proxy.renamed", null).toCommand()))
            .endpointGroup();
        assertThat(renamed.name()).isEqualTo("llm-proxy.renamed");
    }

    @Test
    void updates_a_proxy_from_its_export_given_as_a_file_and_as_a_url() throws Exception {
        String id = create("Refreshed", "OPEN_AI");
        String file = bean(ExportLlmProxyUseCase.class).execute(new ExportLlmProxyUseCase.Input(CTX, ADMIN, id, Set.of())).file().content();

        var updated = bean(UpdateLlmProxyFromImportUseCase.class)
            .execute(new UpdateLlmProxyFromImportUseCase.Input(CTX, ADMIN, id, file.replace("\"Refreshed\"", "\"Refreshed twice\"")))
            .detail();

        assertThat(updated.name()).isEqualTo("Refreshed twice");

        // Built from the original export, not the first update, so the name goes straight from
        // "Refreshed" to "Refreshed from a URL".
        served = file.replace("\"Refreshed\"", "\"Refreshed from a URL\"");
        var fromUrl = bean(UpdateLlmProxyFromImportUrlUseCase.class)
            .execute(new UpdateLlmProxyFromImportUrlUseCase.Input(CTX, ADMIN, id, "http://127.0.0.1:" + files.getAddress().getPort() + "/export.json"))
            .detail();
        assertThat(fromUrl.name()).isEqualTo("Refreshed from a URL");
    }

    @Test
    void duplicates_a_proxy() throws Exception {
        String id = create("Twin", "OPEN_AI");
        String path = "/twin-copy-" + UUID.randomUUID().toString().substring(0, 8);
        // Only a new version and a new random context path are given for the copy.
        var request = JSON.readValue("{\"version\":\"2.0\",\"contextPath\":\"" + path + "\"}", DuplicateLlmProxyRequest.class);

        var copy = bean(DuplicateLlmProxyUseCase.class).execute(new DuplicateLlmProxyUseCase.Input(CTX, ADMIN, id, request.toCommand())).detail();

        assertThat(copy.id()).isNotEqualTo(id);
        // The copy gets a new id and the requested path.
        assertThat(copy.contextPath()).isEqualTo(path);
    }

    @Test
    void edits_and_reorders_a_plan() throws Exception {
        String id = create("Ordered", "OPEN_AI");
        // A second plan beside the template's "Open" plan, created with AUTO validation.
        var planRequest = JSON.readValue("{\"name\":\"Second\",\"validation\":\"AUTO\",\"security\":{\"type\":\"KEY_LESS\"}}", CreatePlanRequest.class);
        var plan = bean(LlmCreatePlanUseCase.class).execute(new LlmCreatePlanUseCase.Input(CTX, ADMIN, id, planRequest)).plan();

        var edit = JSON.readValue("{\"name\":\"Second\",\"description\":\"Edited\",\"security\":{\"type\":\"KEY_LESS\"}}", UpdatePlanRequest.class);
        // The edit repeats the name and security and adds a description, which comes back as
        // "Edited".
        assertThat(bean(LlmUpdatePlanUseCase.class).execute(new LlmUpdatePlanUseCase.Input(CTX, ADMIN, id, plan.id(), edit)).plan().description())
            .isEqualTo("Edited");
        // Only published plans are ordered: the new plan moves ahead of the proxy's first one.
        bean(LlmPublishPlanUseCase.class).execute(new LlmPublishPlanUseCase.Input(CTX, ADMIN, id, plan.id()));
        // Asks for position 1, and the returned plan must report order 1.
        var moved = bean(LlmReorderPlanUseCase.class).execute(new LlmReorderPlanUseCase.Input(CTX, ADMIN, id, plan.id(), 1)).plan();

        assertThat(moved.details().order()).isEqualTo(1);
    }

    @Test
    void subscribes_and_decides_on_the_requests_of_a_manual_api_key_plan() throws Exception {
        String id = create("Subscribed", "OPEN_AI");
        // MANUAL validation, so a subscription made through SubscriptionService waits for a
        // decision; the API key is read from a header.
        var keysPlan = JSON.readValue("{\"name\":\"Keys\",\"validation\":\"MANUAL\",\"security\":{\"type\":\"API_KEY\",\"configuration\":{\"source\":\"HEADER\"}}}", CreatePlanRequest.class);
        String planId = bean(LlmCreatePlanUseCase.class).execute(new LlmCreatePlanUseCase.Input(CTX, ADMIN, id, keysPlan)).plan().id();
        bean(LlmPublishPlanUseCase.class).execute(new LlmPublishPlanUseCase.Input(CTX, ADMIN, id, planId));
        var user = new NewExternalUserEntity();
        user.setFirstname("Katherine");
        user.setLastname("Johnson");
        // A random address so every run creates a distinct user.
        user.setEmail("katherine-" + UUID.randomUUID() + "@example.test");
        // The new user owns the applications and the subscriptions made below.
        String owner = bean(UserService.class).create(CTX, user, false).getId();
        var app = new NewApplicationEntity();
        app.setName("Assistant");
        String appId = bean(ApplicationService.class).create(CTX, app, owner).getId();
        var subscriptions = bean(LlmSubscriptionUseCases.class);

        // Created through the platform SubscriptionService, then accepted through the proxy's use
        // case with an all-null accept request.
        String requested = bean(SubscriptionService.class).create(CTX, new NewSubscriptionEntity(planId, appId), owner).getId();
        var accepted = subscriptions.accept()
            .execute(new AcceptSubscriptionUseCase.Input(CTX, "admin", true, id, requested, new AcceptSubscriptionRequest(null, null, null, null)))
            .detail();
        assertThat(accepted.subscription().status()).isEqualTo(SubscriptionStatus.ACCEPTED);
        // The accepted subscription is then closed.
        assertThat(subscriptions.close().execute(new CloseSubscriptionUseCase.Input(CTX, "admin", true, id, requested)).detail().subscription().status())
            .isEqualTo(SubscriptionStatus.CLOSED);
        // A second request on the same plan and application is rejected with a reason.
        String refused = bean(SubscriptionService.class).create(CTX, new NewSubscriptionEntity(planId, appId), owner).getId();
        assertThat(subscriptions.reject()
            .execute(new RejectSubscriptionUseCase.Input(CTX, "admin", true, id, refused, new RejectSubscriptionRequest("not now")))
            .detail().subscription().status()).isEqualTo(SubscriptionStatus.REJECTED);
        // Made through the proxy's own create use case; the read-back reports it ACCEPTED at once,
        // although the plan is MANUAL.
        var own = subscriptions.create().execute(new CreateSubscriptionUseCase.Input(CTX, "admin", true, id, new CreateSubscriptionRequest(appId, planId))).subscription();
        assertThat(subscriptions.get().execute(new GetSubscriptionUseCase.Input(CTX, "admin", true, id, own.id())).detail().subscription().status())
            .isEqualTo(SubscriptionStatus.ACCEPTED);
        // A separate application is used for the HTTP create below.
        var planner = new NewApplicationEntity();
        planner.setName("Planner");
        String plannerId = bean(ApplicationService.class).create(CTX, planner, owner).getId();
        var created = post("/" + id + "/subscriptions", "{\"applicationId\":\"" + plannerId + "\",\"planId\":\"" + planId + "\"}");
        assertThat(created.statusCode()).isEqualTo(201);
        // The Location header must end with the proxy's subscriptions path plus the id in the
        // response body.
        assertThat(created.headers().firstValue("Location").orElseThrow())
            .endsWith("/aim/llm-proxies/" + id + "/subscriptions/" + JSON.readTree(created.body()).get("id").asText());
    }

    @Test
    void the_promotion_sweep_is_refused_by_the_licence_and_finds_nothing_to_repoint_behind_it() {
        var license = bean(LicenseManager.class).getPlatformLicense();
        // The platform licence is absent or lacks the "gamma-aim-module" feature, which is the
        // premise of this test.
        assertThat(license == null || !license.isFeatureEnabled("gamma-aim-module")).isTrue();

        // The sweep still returns an outcome while the licence refuses it, and that outcome
        // reports nothing repointed and nothing failed.
        var outcome = bean(PromotedLlmProxySweep.class).sweep();

        assertThat(outcome.repointed()).isZero();
        assertThat(outcome.failed()).isZero();
    }
}
