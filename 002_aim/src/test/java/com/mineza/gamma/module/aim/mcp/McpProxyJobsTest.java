package com.mineza.gamma.module.aim.mcp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.deployable.model.DuplicateDeployableCommand;
import com.mineza.gamma.module.aim.core.mcp.exception.McpPlanNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyListCriteria;
import com.mineza.gamma.module.aim.core.mcp.use_case.CreateMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.DeleteMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.DuplicateMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.ExportMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.GetMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.ImportMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.ListMcpProxiesUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.ListMcpProxyPlansUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.McpClosePlanUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.McpCreatePlanUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.McpDeprecatePlanUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.McpPublishPlanUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.McpUpdatePlanUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.UpdateMcpProxyConnectionUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.CreateMcpPlanRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.CreateMcpProxyRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.UpdateMcpPlanRequest;
import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionStatus;
import com.mineza.gamma.module.aim.core.subscription.use_case.AcceptSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CloseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CreateSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.GetSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.McpSubscriptionUseCases;
import com.mineza.gamma.module.aim.core.subscription.use_case.RejectSubscriptionUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.AcceptSubscriptionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.CreateSubscriptionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.RejectSubscriptionRequest;
import io.gravitee.rest.api.model.NewApplicationEntity;
import io.gravitee.rest.api.model.NewExternalUserEntity;
import io.gravitee.rest.api.model.NewSubscriptionEntity;
import io.gravitee.rest.api.service.ApplicationService;
import io.gravitee.rest.api.service.SubscriptionService;
import io.gravitee.rest.api.service.UserService;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.DiscoverMcpServerUseCase;
import io.gravitee.apim.host.mcp.McpServerStandIn;
import java.util.List;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.plugin.gamma.api.automation.AutomationContext;
import io.gravitee.apim.plugin.gamma.api.automation.AutomationIssue;
import io.gravitee.apim.plugin.gamma.api.automation.GammaAutomationPort;
import io.gravitee.apim.host.HostSettings;
import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.GraviteeContext;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/** The MCP proxy jobs, with the use cases taken from the host server's context. */
class McpProxyJobsTest {

    private static final String ENV = "env-" + UUID.randomUUID();
    private static final ExecutionContext CTX = new ExecutionContext("DEFAULT", ENV);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static HostServer server;

    @BeforeAll
    static void start() {
        server = HostServer.start(HostSettings.forTests()
            .withProperty("modules.aim.catalog.mcp-discovery.allow-private-endpoints", "true"));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** What the host's AuthenticationFilter sets on a request's thread (the automation reads the caller from it). */
    @BeforeEach
    void context() {
        GraviteeContext.setCurrentOrganization("DEFAULT");
        GraviteeContext.setCurrentEnvironment(ENV);
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated("admin", null, List.of(new SimpleGrantedAuthority("ROLE_ADMIN"))));
    }

    private static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }

    private static McpProxyDetail create(String name) throws Exception {
        var request = JSON.readValue(
            """
            {"name":"%s","contextPath":"/%s-%s","mode":"PROXY","serverUrl":"http://127.0.0.1:9/mcp",
             "plans":[{"name":"Keyless","security":{"type":"KEYLESS"}}]}
            """.formatted(name, name.toLowerCase(), UUID.randomUUID().toString().substring(0, 8)),
            CreateMcpProxyRequest.class
        );
        return bean(CreateMcpProxyUseCase.class).execute(new CreateMcpProxyUseCase.Input(CTX, "admin", request)).detail();
    }

    private static McpProxyDetail get(String id) {
        return bean(GetMcpProxyUseCase.class).execute(new GetMcpProxyUseCase.Input(CTX, "admin", true, id)).detail();
    }

    @Test
    void creates_two_proxies_and_lists_them() throws Exception {
        var weather = create("Weather");
        var news = create("News");

        var listed = bean(ListMcpProxiesUseCase.class)
            .execute(new ListMcpProxiesUseCase.Input(CTX, "admin", true, 0, 50, McpProxyListCriteria.empty()))
            .proxies()
            .getContent();

        assertThat(listed).extracting(McpProxy::id).contains(weather.id(), news.id());
        var jdbc = server.context().getBean("aimJdbcTemplate", JdbcTemplate.class);
        assertThat(jdbc.queryForObject("SELECT count(*) FROM aim_mcp_proxies WHERE environment_id = ? AND id IN (?, ?)", Integer.class, ENV, weather.id(), news.id()))
            .isEqualTo(2);
    }

    @Test
    void reads_a_proxy_with_its_upstream_server() throws Exception {
        var created = create("Reader");

        var read = get(created.id());

        assertThat(read.name()).isEqualTo("Reader");
        assertThat(read.serverUrl()).isEqualTo("http://127.0.0.1:9/mcp");
    }

    @Test
    void updates_the_upstream_connection() throws Exception {
        var created = create("Mover");

        bean(UpdateMcpProxyConnectionUseCase.class).execute(
            new UpdateMcpProxyConnectionUseCase.Input(CTX, "admin", true, created.id(), "http://127.0.0.1:10/mcp", Map.of("type", "bearer", "token", "t0k"), null)
        );

        assertThat(get(created.id()).serverUrl()).isEqualTo("http://127.0.0.1:10/mcp");
    }

    @Test
    void creates_edits_publishes_deprecates_and_closes_a_plan() throws Exception {
        var proxy = create("Planned");
        var createRequest = JSON.readValue("{\"name\":\"Gold\",\"security\":{\"type\":\"API_KEY\",\"configuration\":{\"source\":\"HEADER\"}}}", CreateMcpPlanRequest.class);
        var plan = bean(McpCreatePlanUseCase.class).execute(new McpCreatePlanUseCase.Input(CTX, "admin", true, proxy.id(), createRequest)).plan();

        var update = JSON.readValue("{\"name\":\"Gold\",\"description\":\"Paying callers\",\"security\":{\"type\":\"API_KEY\",\"configuration\":{\"source\":\"HEADER\"}}}", UpdateMcpPlanRequest.class);
        bean(McpUpdatePlanUseCase.class).execute(new McpUpdatePlanUseCase.Input(CTX, "admin", true, proxy.id(), plan.id(), update));
        bean(McpPublishPlanUseCase.class).execute(new McpPublishPlanUseCase.Input(CTX, "admin", true, proxy.id(), plan.id()));
        var deprecated = bean(McpDeprecatePlanUseCase.class).execute(new McpDeprecatePlanUseCase.Input(CTX, "admin", true, proxy.id(), plan.id())).plan();
        var closed = bean(McpClosePlanUseCase.class).execute(new McpClosePlanUseCase.Input(CTX, "admin", true, proxy.id(), plan.id())).plan();

        assertThat(deprecated.status()).isEqualTo(PlanStatus.DEPRECATED);
        assertThat(closed.status()).isEqualTo(PlanStatus.CLOSED);
        assertThat(closed.description()).isEqualTo("Paying callers");
        assertThat(bean(ListMcpProxyPlansUseCase.class).execute(new ListMcpProxyPlansUseCase.Input(CTX, "admin", true, proxy.id())).plans())
            .extracting(p -> p.name())
            .containsExactlyInAnyOrder("Keyless", "Gold");
    }

    @Test
    void exports_a_proxy_and_imports_it_back_after_its_deletion() throws Exception {
        var source = create("Exported");

        var file = bean(ExportMcpProxyUseCase.class).execute(new ExportMcpProxyUseCase.Input(CTX, "admin", true, source.id(), Set.of())).file();
        bean(DeleteMcpProxyUseCase.class).execute(new DeleteMcpProxyUseCase.Input(CTX, "admin", true, source.id()));
        var imported = bean(ImportMcpProxyUseCase.class).execute(new ImportMcpProxyUseCase.Input(CTX, "admin", file.content())).created();

        assertThat(JSON.readTree(file.content()).path("gamma").path("serverUrl").asText()).isEqualTo("http://127.0.0.1:9/mcp");
        assertThat(get(imported.id()).name()).isEqualTo("Exported");
        assertThat(get(imported.id()).serverUrl()).isEqualTo("http://127.0.0.1:9/mcp");
    }

    @Test
    void duplicates_a_proxy() throws Exception {
        var source = create("Twin");
        var path = "/twin-copy-" + UUID.randomUUID().toString().substring(0, 8);

        var copy = bean(DuplicateMcpProxyUseCase.class)
            .execute(new DuplicateMcpProxyUseCase.Input(CTX, "admin", source.id(), new DuplicateDeployableCommand(path, null, EnumSet.noneOf(DuplicateDeployableCommand.FilteredField.class))))
            .duplicated();

        assertThat(copy.id()).isNotEqualTo(source.id());
        assertThat(copy.contextPath()).isEqualTo(path);
    }

    @Test
    void deletes_a_proxy_and_its_api() throws Exception {
        var created = create("Gone");

        bean(DeleteMcpProxyUseCase.class).execute(new DeleteMcpProxyUseCase.Input(CTX, "admin", true, created.id()));

        assertThat(bean(ApiCrudService.class).existsById(created.id())).isFalse();
        assertThatThrownBy(() -> get(created.id())).isInstanceOf(McpProxyNotFoundException.class);
    }

    @Test
    void an_unknown_plan_is_answered_as_not_found() throws Exception {
        var proxy = create("Planless");

        assertThatThrownBy(() -> bean(McpPublishPlanUseCase.class).execute(new McpPublishPlanUseCase.Input(CTX, "admin", true, proxy.id(), "no-such-plan")))
            .isInstanceOf(McpPlanNotFoundException.class);
    }

    @Test
    void upserts_a_proxy_from_its_declarative_spec_and_reads_its_state() throws Exception {
        var port = bean(GammaAutomationPort.class);
        var context = new AutomationContext("DEFAULT", ENV, (kindPath, hrid) -> hrid);
        var suffix = UUID.randomUUID().toString().substring(0, 8);
        var spec = (ObjectNode) JSON.readTree(
            """
            {"entityId":"mcp-proxy.declared-%s","name":"Declared","contextPath":"/declared-%s","mode":"PROXY",
             "proxy":{"serverUrl":"http://127.0.0.1:9/mcp","upstreamAuth":{"type":"BEARER","token":"s3cret"}},
             "plans":[{"name":"Open","security":{"type":"KEY_LESS"}}]}
            """.formatted(suffix, suffix)
        );

        var applied = port.upsert(context, "mcp-proxies", "declared-" + suffix, spec);
        var state = port.findById(context, "mcp-proxies", "declared-" + suffix).orElseThrow();

        assertThat(applied.issues()).noneMatch(AutomationIssue::severe);
        assertThat(state.path("name").asText()).isEqualTo("Declared");
        assertThat(state.path("proxy").path("serverUrl").asText()).isEqualTo("http://127.0.0.1:9/mcp");
        assertThat(state.path("proxy").path("upstreamAuth").has("token")).isFalse();
        assertThat(state.path("plans").findValuesAsText("name")).contains("Open");
    }

    @Test
    void a_misspelled_spec_field_is_reported_and_nothing_is_applied() throws Exception {
        var context = new AutomationContext("DEFAULT", ENV, (kindPath, hrid) -> hrid);
        var spec = (ObjectNode) JSON.readTree("{\"entityId\":\"mcp-proxy.typo\",\"name\":\"Typo\",\"contextPath\":\"/typo\",\"mode\":\"PROXY\",\"plan\":[]}");

        var result = bean(GammaAutomationPort.class).upsert(context, "mcp-proxies", "typo", spec);

        assertThat(result.issues()).extracting(AutomationIssue::message).containsExactly("Unknown property [plan] in the spec");
        assertThat(bean(GammaAutomationPort.class).findById(context, "mcp-proxies", "typo")).isEmpty();
    }

    @Test
    void subscribes_and_decides_on_the_requests_of_a_manual_api_key_plan() throws Exception {
        var proxy = create("Subscribed");
        var keysPlan = JSON.readValue("{\"name\":\"Keys\",\"validation\":\"MANUAL\",\"security\":{\"type\":\"API_KEY\",\"configuration\":{\"source\":\"HEADER\"}}}", CreateMcpPlanRequest.class);
        String planId = bean(McpCreatePlanUseCase.class).execute(new McpCreatePlanUseCase.Input(CTX, "admin", true, proxy.id(), keysPlan)).plan().id();
        bean(McpPublishPlanUseCase.class).execute(new McpPublishPlanUseCase.Input(CTX, "admin", true, proxy.id(), planId));
        var user = new NewExternalUserEntity();
        user.setFirstname("Ada");
        user.setLastname("Lovelace");
        user.setEmail("ada-" + UUID.randomUUID() + "@example.test");
        String owner = bean(UserService.class).create(CTX, user, false).getId();
        var app = new NewApplicationEntity();
        app.setName("Assistant");
        String appId = bean(ApplicationService.class).create(CTX, app, owner).getId();
        var subscriptions = bean(McpSubscriptionUseCases.class);

        String requested = bean(SubscriptionService.class).create(CTX, new NewSubscriptionEntity(planId, appId), owner).getId();
        var accepted = subscriptions.accept()
            .execute(new AcceptSubscriptionUseCase.Input(CTX, "admin", true, proxy.id(), requested, new AcceptSubscriptionRequest(null, null, null, null)))
            .detail();
        var closed = subscriptions.close().execute(new CloseSubscriptionUseCase.Input(CTX, "admin", true, proxy.id(), requested)).detail();
        String refused = bean(SubscriptionService.class).create(CTX, new NewSubscriptionEntity(planId, appId), owner).getId();
        var rejected = subscriptions.reject()
            .execute(new RejectSubscriptionUseCase.Input(CTX, "admin", true, proxy.id(), refused, new RejectSubscriptionRequest("not now")))
            .detail();

        assertThat(accepted.subscription().status()).isEqualTo(SubscriptionStatus.ACCEPTED);
        assertThat(closed.subscription().status()).isEqualTo(SubscriptionStatus.CLOSED);
        assertThat(rejected.subscription().status()).isEqualTo(SubscriptionStatus.REJECTED);
        var own = subscriptions.create().execute(new CreateSubscriptionUseCase.Input(CTX, "admin", true, proxy.id(), new CreateSubscriptionRequest(appId, planId))).subscription();
        assertThat(subscriptions.get().execute(new GetSubscriptionUseCase.Input(CTX, "admin", true, proxy.id(), own.id())).detail().subscription().status())
            .isEqualTo(SubscriptionStatus.ACCEPTED);
    }

    @Test
    void lists_the_tools_prompts_and_resources_the_upstream_server_of_a_proxy_exposes() throws Exception {
        try (var upstream = McpServerStandIn.start("weather", List.of("forecast", "alerts"), List.of("summary"), List.of("stations"))) {
            var proxy = create("Exposed");
            bean(UpdateMcpProxyConnectionUseCase.class).execute(new UpdateMcpProxyConnectionUseCase.Input(CTX, "admin", true, proxy.id(), upstream.url(), null, null));

            var discovered = bean(DiscoverMcpServerUseCase.class)
                .execute(new DiscoverMcpServerUseCase.Input(get(proxy.id()).serverUrl(), "http", null, null, null))
                .server();

            assertThat(discovered.tools()).extracting(t -> t.name()).containsExactlyInAnyOrder("forecast", "alerts");
            assertThat(discovered.prompts()).extracting(p -> p.name()).containsExactly("summary");
            assertThat(discovered.resources()).extracting(r -> r.name()).containsExactly("stations");
        }
    }
}
