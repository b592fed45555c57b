/*
 * Drives the A2A proxy use cases end to end against a real host server started once for the class.
 * Next to it runs a small agent card server on the loopback interface, which the proxies use as
 * their upstream. Use cases and services are fetched as beans from the host context and called
 * directly with admin as the caller. All tests share one random environment, but each creates its
 * own proxy with a distinct name and context path, so the tests do not depend on each other's
 * data.
 */
package com.mineza.gamma.module.aim.a2a;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyListCriteria;
import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;
import com.mineza.gamma.module.aim.core.a2a.use_case.A2aCreatePlanUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.A2aPublishPlanUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.CreateA2aProxyUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.DeleteA2aProxyUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.DuplicateA2aProxyUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.ImportA2aProxyFromUrlUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.ImportA2aProxyUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.ListA2aDeclaredResourcesUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.PreviewA2aProxyImportUseCase;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateImportTarget;
import com.mineza.gamma.module.aim.core.a2a.use_case.UpdateA2aProxyFromImportUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DuplicateDeployableRequest;
import com.mineza.gamma.module.aim.core.a2a.use_case.ExportA2aProxyUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.GetA2aProxyUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.ListA2aProxiesUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.ListA2aProxyPlansUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.UpdateA2aProxyConnectionUseCase;
import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionStatus;
import com.mineza.gamma.module.aim.core.subscription.use_case.A2aSubscriptionUseCases;
import com.mineza.gamma.module.aim.core.subscription.use_case.AcceptSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CloseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CreateSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.GetSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RejectSubscriptionUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.AcceptSubscriptionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.CreateSubscriptionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.RejectSubscriptionRequest;
import io.gravitee.rest.api.model.NewApplicationEntity;
import io.gravitee.rest.api.model.NewExternalUserEntity;
import io.gravitee.rest.api.model.NewSubscriptionEntity;
import io.gravitee.rest.api.service.SubscriptionService;
import io.gravitee.rest.api.service.ApplicationService;
import io.gravitee.rest.api.service.UserService;
import com.mineza.gamma.module.aim.rest.resource.dto.a2a.CreateA2aPlanRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.a2a.CreateA2aProxyRequest;
import io.gravitee.apim.host.a2a.AgentCardServer;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.GraviteeContext;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The A2A proxy jobs, with the use cases taken from the host server's context (the module's root resource waits
 * for other areas). The agent the proxies front is a small card server on 127.0.0.1.
 */
class A2aProxyJobsTest {

    /**
     * One random environment per class run, so proxies from other runs never show up in the
     * listings.
     */
    private static final String ENV = "env-" + UUID.randomUUID();
    /**
     * Organization DEFAULT with the random environment; passed to every use case and host service
     * call.
     */
    private static final ExecutionContext CTX = new ExecutionContext("DEFAULT", ENV);
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * A generic OAuth provider whose configuration declares a resource named idp. OAuth2 plans
     * refer to it through oauthResource, and the tests check that this name must match.
     */
    private static final String GENERIC_PROVIDER = """
        {"type":"GENERIC","configuration":{"name":"idp","issuerUrl":"http://127.0.0.1:9/oauth",
         "introspectionEndpoint":"http://127.0.0.1:9/oauth/introspect","introspectionEndpointMethod":"POST",
         "credentials":{"clientId":"proxy","clientSecret":"secret"}}}
        """;
    /**
     * Shared by all tests: started in start and closed in stop.
     */
    private static HostServer server;
    private static AgentCardServer agent;

    @BeforeAll
    static void start() throws Exception {
        // Tests always read the agent's address back through agentUrl instead of assuming a port.
        agent = AgentCardServer.start(0, "Weather agent");
        // Enables the host's import.allow-from-private setting; the URL import test fetches its
        // file from the agent on 127.0.0.1.
        server = HostServer.start(
            HostSettings.forTests()
                .withProperty("import.allow-from-private", "true")
        );
    }

    @AfterAll
    static void stop() {
        // The host is closed before the agent, the reverse of the start order.
        server.close();
        agent.close();
    }

    @BeforeEach
    void context() {
        // Matches CTX, for host services that read the current organization and environment from
        // GraviteeContext rather than from an argument.
        GraviteeContext.setCurrentOrganization("DEFAULT");
        GraviteeContext.setCurrentEnvironment(ENV);
    }

    private static String agentUrl() {
        return agent.baseUrl();
    }

    /**
     * Returns the bean the running host wired, so each test exercises the assembled module.
     */
    private static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }

    /**
     * Builds the create request from JSON text, so the request's JSON mapping is exercised too.
     * The context path is the lowercased name plus eight characters of a UUID; for example,
     * Weather gives /weather-1a2b3c4d, so tests reusing a name do not clash. The identityProvider
     * key is appended only when a provider is given.
     */
    private static CreateA2aProxyRequest request(String name, String plansJson, String identityProviderJson) throws Exception {
        return JSON.readValue(
            """
            {"name":"%s","contextPath":"/%s-%s","targetUrl":"%s","plans":%s%s}
            """.formatted(name, name.toLowerCase(), UUID.randomUUID().toString().substring(0, 8), agentUrl(), plansJson,
                identityProviderJson == null ? "" : ",\"identityProvider\":" + identityProviderJson),
            CreateA2aProxyRequest.class
        );
    }

    private static String createKeyless(String name) throws Exception {
        // A single keyless plan named Open; the tests below expect it to come back PUBLISHED and
        // to be the only plan in an export.
        var request = request(name, "[{\"name\":\"Open\",\"security\":{\"type\":\"KEY_LESS\"}}]", null);
        // Only the new proxy's id is kept; the tests read everything else back through other use
        // cases.
        return bean(CreateA2aProxyUseCase.class).execute(new CreateA2aProxyUseCase.Input(CTX, "admin", request)).detail().id();
    }

    @Test
    void creates_a_keyless_proxy_and_reads_it_back() throws Exception {
        String id = createKeyless("Weather");

        var detail = bean(GetA2aProxyUseCase.class).execute(new GetA2aProxyUseCase.Input(CTX, "admin", true, id)).detail();
        assertThat(detail.name()).isEqualTo("Weather");
        assertThat(detail.targetUrl()).isEqualTo(agentUrl());
        // A plan given at creation is PUBLISHED without a separate publish call.
        assertThat(detail.plans()).extracting(plan -> plan.status()).containsExactly(PlanStatus.PUBLISHED);
        // Also checks the repository directly, per environment, not only the use case's view.
        assertThat(bean(GammaA2aProxyRepository.class).findById(id, ENV)).isPresent();
    }

    @Test
    void creates_an_oauth2_proxy_with_a_generic_provider() throws Exception {
        var request = request(
            "Secured",
            "[{\"name\":\"OAuth\",\"security\":{\"type\":\"OAUTH2\",\"configuration\":{\"oauthResource\":\"idp\"}}}]",
            GENERIC_PROVIDER
        );
        var detail = bean(CreateA2aProxyUseCase.class).execute(new CreateA2aProxyUseCase.Input(CTX, "admin", request)).detail();

        // The mapped security is checked by the simple name of its class.
        assertThat(detail.plans()).singleElement().satisfies(plan -> assertThat(plan.security().getClass().getSimpleName()).isEqualTo("OAuth2"));
    }

    @Test
    void lists_the_proxies_of_the_environment() throws Exception {
        String id = createKeyless("Listed");

        // Page 0 of size 50, filtered by the name Listed; contains is used because the page may
        // hold more proxies.
        var page = bean(ListA2aProxiesUseCase.class)
            .execute(new ListA2aProxiesUseCase.Input(CTX, "admin", true, 0, 50, new A2aProxyListCriteria("Listed", null)))
            .proxies();

        assertThat(page.getContent()).extracting(proxy -> proxy.id()).contains(id);
    }

    @Test
    void changes_the_upstream_connection() throws Exception {
        String id = createKeyless("Moved");

        // The new target is the agent URL with v2 appended; the last input is left null.
        var detail = bean(UpdateA2aProxyConnectionUseCase.class)
            .execute(new UpdateA2aProxyConnectionUseCase.Input(CTX, "admin", true, id, agentUrl() + "v2", null))
            .detail();

        assertThat(detail.targetUrl()).isEqualTo(agentUrl() + "v2");
        // Rereads the repository to show the change was stored, not only returned.
        assertThat(bean(GammaA2aProxyRepository.class).findById(id, ENV).orElseThrow().targetUrl()).isEqualTo(agentUrl() + "v2");
    }

    @Test
    void adds_and_publishes_a_plan() throws Exception {
        String id = createKeyless("Planned");
        // An API key plan reading its key from a header, added in its own step after the keyless
        // proxy exists.
        var planRequest = JSON.readValue(
            "{\"name\":\"Keys\",\"security\":{\"type\":\"API_KEY\",\"configuration\":{\"source\":\"HEADER\"}}}",
            CreateA2aPlanRequest.class
        );

        var plan = bean(A2aCreatePlanUseCase.class).execute(new A2aCreatePlanUseCase.Input(CTX, "admin", true, id, planRequest)).plan();
        // Publishing is a separate call; the listing below then expects Keys to be PUBLISHED.
        bean(A2aPublishPlanUseCase.class).execute(new A2aPublishPlanUseCase.Input(CTX, "admin", true, id, plan.id()));

        var plans = bean(ListA2aProxyPlansUseCase.class).execute(new ListA2aProxyPlansUseCase.Input(CTX, "admin", true, id)).plans();
        // contains rather than containsExactly, because the keyless Open plan is listed as well.
        assertThat(plans).extracting(p -> p.name(), p -> p.status())
            .contains(org.assertj.core.groups.Tuple.tuple("Keys", PlanStatus.PUBLISHED));
    }

    @Test
    void exports_a_proxy_with_its_plans() throws Exception {
        String id = createKeyless("Exported");

        // An empty set is passed as the last input; the export then holds the one keyless plan.
        var file = bean(ExportA2aProxyUseCase.class).execute(new ExportA2aProxyUseCase.Input(CTX, "admin", true, id, Set.of())).file();

        var root = JSON.readTree(file.content());
        // The export is parsed as JSON: api.type must be A2A_PROXY and the plans array must hold
        // exactly the single plan.
        assertThat(root.path("api").path("type").asText()).isEqualTo("A2A_PROXY");
        assertThat(root.path("plans")).hasSize(1);
    }

    @Test
    void deletes_a_proxy() throws Exception {
        String id = createKeyless("Deleted");

        // After the delete, neither the repository nor the get use case finds the proxy.
        bean(DeleteA2aProxyUseCase.class).execute(new DeleteA2aProxyUseCase.Input(CTX, "admin", true, id));

        assertThat(bean(GammaA2aProxyRepository.class).findById(id, ENV)).isEmpty();
        // The get use case throws A2aProxyNotFoundException rather than returning an empty detail.
        assertThatThrownBy(() -> bean(GetA2aProxyUseCase.class).execute(new GetA2aProxyUseCase.Input(CTX, "admin", true, id)))
            .isInstanceOf(A2aProxyNotFoundException.class);
    }

    @Test
    void refuses_an_oauth2_plan_naming_another_resource_than_its_provider() throws Exception {
        // The plan names the resource other while the provider declares idp, so creation must fail
        // validation.
        var request = request(
            "Refused",
            "[{\"name\":\"OAuth\",\"security\":{\"type\":\"OAUTH2\",\"configuration\":{\"oauthResource\":\"other\"}}}]",
            GENERIC_PROVIDER
        );

        // Only the exception type is checked, so any ValidationDomainException raised during
        // creation satisfies the test.
        assertThatThrownBy(() -> bean(CreateA2aProxyUseCase.class).execute(new CreateA2aProxyUseCase.Input(CTX, "admin", request)))
            .isInstanceOf(ValidationDomainException.class);
    }

    @Test
    void subscribes_and_decides_on_the_requests_of_a_manual_api_key_plan() throws Exception {
        String id = createKeyless("Subscribed");
        // MANUAL validation on an API key plan; the accepted subscription is then expected to
        // carry API keys.
        var keysPlan = JSON.readValue(
            "{\"name\":\"Keys\",\"validation\":\"MANUAL\",\"security\":{\"type\":\"API_KEY\",\"configuration\":{\"source\":\"HEADER\"}}}",
            CreateA2aPlanRequest.class
        );
        String planId = bean(A2aCreatePlanUseCase.class).execute(new A2aCreatePlanUseCase.Input(CTX, "admin", true, id, keysPlan)).plan().id();
        bean(A2aPublishPlanUseCase.class).execute(new A2aPublishPlanUseCase.Input(CTX, "admin", true, id, planId));
        // A separate external user, with a random email so reruns do not collide, owns the
        // consumer application; this makes the subscription requests come from someone other than
        // admin.
        var user = new NewExternalUserEntity();
        user.setFirstname("Grace");
        user.setLastname("Hopper");
        user.setEmail("grace-" + UUID.randomUUID() + "@example.test");
        String owner = bean(UserService.class).create(CTX, user, false).getId();
        var app = new NewApplicationEntity();
        app.setName("Forecasts");
        // The application is created with that user as its owner; both consumer requests below use
        // it.
        String appId = bean(ApplicationService.class).create(CTX, app, owner).getId();
        var subscriptions = bean(A2aSubscriptionUseCases.class);

        // A consumer's request on the manual plan waits for a decision; the admin's own subscription is accepted at once.
        String requested = bean(SubscriptionService.class).create(CTX, new NewSubscriptionEntity(planId, appId), owner).getId();
        // Accepted by admin with an all-null request body; the detail must show ACCEPTED and at
        // least one API key.
        var accepted = subscriptions.accept()
            .execute(new AcceptSubscriptionUseCase.Input(CTX, "admin", true, id, requested, new AcceptSubscriptionRequest(null, null, null, null)))
            .detail();
        assertThat(accepted.subscription().status()).isEqualTo(SubscriptionStatus.ACCEPTED);
        assertThat(accepted.apiKeys()).isNotEmpty();
        // The same subscription is then closed, and the detail must report CLOSED.
        var closed = subscriptions.close().execute(new CloseSubscriptionUseCase.Input(CTX, "admin", true, id, requested)).detail();
        assertThat(closed.subscription().status()).isEqualTo(SubscriptionStatus.CLOSED);

        // A second request on the same plan and application, used for the reject path.
        String refused = bean(SubscriptionService.class).create(CTX, new NewSubscriptionEntity(planId, appId), owner).getId();
        // Rejected with the reason "not now"; the detail must report REJECTED.
        var rejected = subscriptions.reject()
            .execute(new RejectSubscriptionUseCase.Input(CTX, "admin", true, id, refused, new RejectSubscriptionRequest("not now")))
            .detail();
        assertThat(rejected.subscription().status()).isEqualTo(SubscriptionStatus.REJECTED);
        // The get use case still finds the rejected subscription by its id.
        assertThat(subscriptions.get().execute(new GetSubscriptionUseCase.Input(CTX, "admin", true, id, refused)).detail().subscription().id())
            .isEqualTo(refused);
        // admin's own subscription is created through the module's create use case with the
        // application and plan ids, after both consumer requests were settled.
        var own = subscriptions.create().execute(new CreateSubscriptionUseCase.Input(CTX, "admin", true, id, new CreateSubscriptionRequest(appId, planId))).subscription();
        assertThat(own.status()).isEqualTo(SubscriptionStatus.ACCEPTED);
    }

    @Test
    void imports_an_export_from_a_file_and_from_a_url_then_updates_from_it() throws Exception {
        // The exported file of this proxy is the source for both imports and the update below.
        String id = createKeyless("Source");
        String file = bean(ExportA2aProxyUseCase.class).execute(new ExportA2aProxyUseCase.Input(CTX, "admin", true, id, Set.of())).file().content();
        // Renames the proxy and its context path by plain text replacement in the exported JSON.
        // This relies on createKeyless having produced a path starting with /source-.
        String copy = file.replace("\"Source\"", "\"Copied\"").replace("/source-", "/copied-");

        // Imports the edited file as a new proxy under caller admin.
        var imported = bean(ImportA2aProxyUseCase.class).execute(new ImportA2aProxyUseCase.Input(CTX, "admin", copy)).created();
        assertThat(imported.name()).isEqualTo("Copied");

        // The import keeps the exported API id (per environment), so the second copy gets an id of its own.
        var second = (com.fasterxml.jackson.databind.node.ObjectNode) JSON.readTree(copy.replace("\"Copied\"", "\"Fetched\"").replace("/copied-", "/fetched-"));
        ((com.fasterxml.jackson.databind.node.ObjectNode) second.path("api")).put("id", UUID.randomUUID().toString());
        // The card server serves the edited export at /export.json, so the URL import fetches it
        // from the agent.
        agent.serve("/export.json", second.toString());
        // The proxy created from the URL takes its name, Fetched, from the served file.
        var fetched = bean(ImportA2aProxyFromUrlUseCase.class)
            .execute(new ImportA2aProxyFromUrlUseCase.Input(CTX, "admin", agentUrl() + "export.json"))
            .created();
        assertThat(fetched.name()).isEqualTo("Fetched");

        // Applies the copy, with its name replaced by Renamed, as an update of the proxy imported
        // from the file.
        var updated = bean(UpdateA2aProxyFromImportUseCase.class)
            .execute(new UpdateA2aProxyFromImportUseCase.Input(CTX, "admin", true, imported.id(), copy.replace("\"Copied\"", "\"Renamed\"")))
            .updated();
        assertThat(updated.name()).isEqualTo("Renamed");
    }

    @Test
    void duplicates_a_proxy_on_another_path() throws Exception {
        String id = createKeyless("Original");
        // A fresh context path, so the duplicate does not clash with the original's path.
        String path = "/duplicate-" + UUID.randomUUID().toString().substring(0, 8);
        // Only contextPath is set in the duplicate request, and toCommand turns it into the use
        // case's command.
        var request = JSON.readValue("{\"contextPath\":\"" + path + "\"}", DuplicateDeployableRequest.class);

        var duplicated = bean(DuplicateA2aProxyUseCase.class).execute(new DuplicateA2aProxyUseCase.Input(CTX, "admin", id, request.toCommand())).duplicated();

        // The duplicate must get a new id and exactly the requested path.
        assertThat(duplicated.id()).isNotEqualTo(id);
        assertThat(duplicated.contextPath()).isEqualTo(path);
    }

    @Test
    void lists_the_declared_oauth2_resources() throws Exception {
        var request = request(
            "Declared",
            "[{\"name\":\"OAuth\",\"security\":{\"type\":\"OAUTH2\",\"configuration\":{\"oauthResource\":\"idp\"}}}]",
            GENERIC_PROVIDER
        );
        String id = bean(CreateA2aProxyUseCase.class).execute(new CreateA2aProxyUseCase.Input(CTX, "admin", request)).detail().id();

        // Lists the names of the resources the proxy declares; the generic provider contributes
        // exactly idp.
        var names = bean(ListA2aDeclaredResourcesUseCase.class).execute(new ListA2aDeclaredResourcesUseCase.Input(CTX, "admin", true, id)).names();

        assertThat(names).containsExactly("idp");
    }

    @Test
    void previews_an_import_before_creating_or_updating() throws Exception {
        String id = createKeyless("Previewed");
        String file = bean(ExportA2aProxyUseCase.class).execute(new ExportA2aProxyUseCase.Input(CTX, "admin", true, id, Set.of())).file().content();

        // A null update target previews the file as a creation.
        var asCreate = bean(PreviewA2aProxyImportUseCase.class).execute(new PreviewA2aProxyImportUseCase.Input(CTX, file, null)).preview();
        // With an UpdateImportTarget naming the proxy id and caller, the same file is previewed as
        // an update of that proxy.
        var asUpdate = bean(PreviewA2aProxyImportUseCase.class)
            .execute(new PreviewA2aProxyImportUseCase.Input(CTX, file, new UpdateImportTarget(id, "admin", true)))
            .preview();

        // The creation preview reports the exported name and its single plan.
        assertThat(asCreate.name()).isEqualTo("Previewed");
        assertThat(asCreate.plans()).hasSize(1);
        // The update preview reports the target URL from the file, which is the agent's address.
        assertThat(asUpdate.targetUrl()).isEqualTo(agentUrl());
    }
}
