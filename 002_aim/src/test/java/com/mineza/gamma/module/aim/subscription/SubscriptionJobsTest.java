/*
 * Integration test that starts an in-memory host once, seeds two A2A proxy APIs, two plans on the
 * first proxy, two users and two applications, then drives the subscription endpoints over real
 * HTTP and calls the application list use case directly. All tests share the static fixture and
 * one random environment id, so tests that change keys or status create their own application.
 * Every request goes through call, which builds the proxy-scoped URL, adds basic credentials and
 * returns the status with the raw body.
 */
package com.mineza.gamma.module.aim.subscription;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.subscription.model.Application;
import com.mineza.gamma.module.aim.core.subscription.use_case.ListApplicationsUseCase;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.host.service.InMemoryApiRepository;
import io.gravitee.apim.host.service.InMemoryPlanCrudService;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.plan.PlanSecurity;
import io.gravitee.rest.api.model.NewApplicationEntity;
import io.gravitee.rest.api.model.NewExternalUserEntity;
import io.gravitee.rest.api.service.ApplicationService;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.ExecutionContext;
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

/** The subscription jobs over HTTP through an A2A proxy's subscription resource; the application list from the module's context. */
class SubscriptionJobsTest {

    /**
     * A random environment per run keeps this data apart from other runs; a request for an unknown
     * environment is answered with a proxy-not-found 404, as the scoping test shows.
     */
    private static final String ENV = "env-" + UUID.randomUUID();
    private static final ExecutionContext CTX = new ExecutionContext("DEFAULT", ENV);
    /**
     * Pinned to HTTP/1.1, and one client is reused by every call.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Set once in start and read by every test.
     */
    private static HostServer server;
    private static String proxyId;
    private static String otherProxyId;
    private static String apiKeyPlan;
    private static String manualPlan;
    private static String owner;
    private static String appId;

    /**
     * Pairs the status with the raw body; json parses again on each call and throws unchecked, so
     * it can be used inside assertion lambdas.
     */
    record Reply(int status, String body) {
        JsonNode json() {
            try {
                return new ObjectMapper().readTree(body);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

    @BeforeAll
    static void start() {
        // Order matters: the server must be up before any bean lookup, each proxy before its
        // plans, and the owner before the application it owns.
        server = HostServer.start(HostSettings.forTests());
        proxyId = api("A2A proxy");
        otherProxyId = api("Other proxy");
        // AUTO plan with api-key security, so subscriptions are accepted at once and get a key.
        apiKeyPlan = plan(proxyId, "api-key", Plan.PlanValidationType.AUTO);
        // MANUAL plan, used to check that the create job accepts pending subscriptions.
        manualPlan = plan(proxyId, "key-less", Plan.PlanValidationType.MANUAL);
        owner = user("Ada", "Lovelace");
        appId = bean(ApplicationService.class).create(CTX, application("Travel assistant"), owner).getId();
        // A second application under another user, so the listing test can tell admin visibility
        // from member visibility.
        bean(ApplicationService.class).create(CTX, application("Weather bot"), user("Alan", "Turing"));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void subscribing_to_an_api_key_plan_is_accepted_at_once_with_a_key_and_listed() throws Exception {
        // Uses the shared application; the create reply already carries ACCEPTED and the
        // application name.
        JsonNode created = subscribe(appId, apiKeyPlan);
        String id = created.get("id").asText();

        assertThat(created.get("status").asText()).isEqualTo("ACCEPTED");
        assertThat(created.get("applicationName").asText()).isEqualTo("Travel assistant");
        JsonNode detail = call("GET", ENV, proxyId, "/" + id, null).json();
        assertThat(detail.get("applicationOwnerName").asText()).isEqualTo("Ada Lovelace");
        // A freshly accepted api-key subscription has exactly one key, not revoked.
        assertThat(detail.get("apiKeys")).singleElement().satisfies(k -> assertThat(k.get("revoked").asBoolean()).isFalse());
        String key = detail.get("apiKeys").get(0).get("key").asText();
        // Filtering by status and by the key value must find only this subscription.
        assertThat(call("GET", ENV, proxyId, "?status=ACCEPTED&apiKey=" + key, null).json().get("content").findValuesAsText("id")).containsExactly(id);
        // The export is CSV whose last row starts with the id, application name, plan, status and
        // then admin.
        String csv = call("GET", ENV, proxyId, "/_export", null).body();
        assertThat(csv.lines()).hasSize(2).last().asString().startsWith(id + ",Travel assistant," + apiKeyPlan + ",ACCEPTED,admin");
    }

    @Test
    void a_key_is_renewed_after_a_refused_custom_key_and_revoked_and_a_subscription_paused_resumed_and_closed() throws Exception {
        // A separate application, so the key changes here leave the shared subscription's single
        // key alone.
        String app = bean(ApplicationService.class).create(CTX, application("Key rotation"), owner).getId();
        String id = subscribe(app, apiKeyPlan).get("id").asText();

        // A too short custom key is refused with 400 and must leave the existing key unrevoked.
        assertThat(call("POST", ENV, proxyId, "/" + id + "/api-keys/_renew", "{\"customApiKey\":\"short\"}").status()).isEqualTo(400);
        assertThat(call("GET", ENV, proxyId, "/" + id, null).json().get("apiKeys")).singleElement().satisfies(k -> assertThat(k.get("revoked").asBoolean()).isFalse());
        // Renewing with a valid custom key returns the new key's id; the later check that both
        // keys are revoked shows the renewal revoked the old one.
        String renewed = call("POST", ENV, proxyId, "/" + id + "/api-keys/_renew", "{\"customApiKey\":\"my-custom-key-123\"}").json().get("id").asText();
        assertThat(call("POST", ENV, proxyId, "/" + id + "/api-keys/" + renewed + "/_revoke", null).status()).isEqualTo(204);
        JsonNode keys = call("GET", ENV, proxyId, "/" + id, null).json().get("apiKeys");
        assertThat(keys).hasSize(2).allSatisfy(k -> assertThat(k.get("revoked").asBoolean()).isTrue());
        // Index 0 holds the custom key, so the detail lists the newest key first.
        assertThat(keys.get(0).get("key").asText()).isEqualTo("my-custom-key-123");

        // Lifecycle order is pause, resume back to ACCEPTED, then close, and each reply carries
        // the new status.
        assertThat(call("POST", ENV, proxyId, "/" + id + "/_pause", null).json().get("status").asText()).isEqualTo("PAUSED");
        assertThat(call("POST", ENV, proxyId, "/" + id + "/_resume", null).json().get("status").asText()).isEqualTo("ACCEPTED");
        assertThat(call("POST", ENV, proxyId, "/" + id + "/_close", null).json().get("status").asText()).isEqualTo("CLOSED");
    }

    @Test
    void a_subscription_is_transferred_to_another_plan_its_end_date_changed_and_its_key_given_an_expiry() throws Exception {
        String app = bean(ApplicationService.class).create(CTX, application("Transfer"), owner).getId();
        String id = subscribe(app, apiKeyPlan).get("id").asText();
        // A second AUTO api-key plan on the same proxy, used as the transfer target.
        String otherPlan = plan(proxyId, "api-key", Plan.PlanValidationType.AUTO);
        // The set-expiry path takes the key's id, not its value.
        String keyId = call("GET", ENV, proxyId, "/" + id, null).json().get("apiKeys").get(0).get("id").asText();

        assertThat(call("POST", ENV, proxyId, "/" + id + "/_transfer", "{\"planId\":\"" + otherPlan + "\"}").status()).isEqualTo(200);
        assertThat(call("POST", ENV, proxyId, "/" + id + "/_change_end_date", "{\"endingAt\":\"2031-01-02T03:04:05Z\"}").status()).isEqualTo(200);
        assertThat(call("POST", ENV, proxyId, "/" + id + "/api-keys/" + keyId + "/_set_expiry", "{\"expireAt\":\"2030-06-07T08:09:10Z\"}").status()).isEqualTo(204);

        JsonNode detail = call("GET", ENV, proxyId, "/" + id, null).json();
        assertThat(detail.get("planId").asText()).isEqualTo(otherPlan);
        // Parsed as Instant so the check does not depend on how the server formats the timestamp.
        assertThat(java.time.Instant.parse(detail.get("endingAt").asText())).isEqualTo("2031-01-02T03:04:05Z");
        assertThat(java.time.Instant.parse(detail.get("apiKeys").get(0).get("expireAt").asText())).isEqualTo("2030-06-07T08:09:10Z");
    }

    @Test
    void a_pending_subscription_of_a_manual_plan_is_accepted_by_the_create_job() throws Exception {
        String app = bean(ApplicationService.class).create(CTX, application("Manual"), owner).getId();

        // Subscribing to the MANUAL plan still comes back ACCEPTED with processedAt set, so the
        // create job accepts the pending subscription itself.
        JsonNode created = subscribe(app, manualPlan);

        assertThat(created.get("status").asText()).isEqualTo("ACCEPTED");
        assertThat(created.get("processedAt").isNull()).isFalse();
    }

    @Test
    void subscriptions_are_reached_only_through_their_own_visible_proxy() throws Exception {
        String app = bean(ApplicationService.class).create(CTX, application("Scoped"), owner).getId();
        String id = subscribe(app, apiKeyPlan).get("id").asText();

        // Through another proxy of the same environment the reply is a 404 naming the
        // subscription; through an unknown environment it is a 404 naming the proxy, so the proxy
        // lookup fails first.
        assertThat(call("GET", ENV, otherProxyId, "/" + id, null)).extracting(Reply::status, r -> r.json().get("message").asText())
            .containsExactly(404, "Subscription [" + id + "] cannot be found.");
        assertThat(call("GET", "env-" + UUID.randomUUID(), proxyId, "/" + id, null)).extracting(Reply::status, r -> r.json().get("message").asText())
            .containsExactly(404, "Proxy [" + proxyId + "] cannot be found.");
        // Creating through the other proxy with a plan that belongs to the first proxy is refused
        // with 400.
        assertThat(call("POST", ENV, otherProxyId, "", "{\"applicationId\":\"" + app + "\",\"planId\":\"" + manualPlan + "\"}").status()).isEqualTo(400);
    }

    @Test
    void applications_are_listed_by_name_all_for_an_admin_and_their_own_for_a_member() {
        // The admin search "a" matches both seeded names; contains is used because other tests add
        // applications to the same environment, and the result must be sorted by name.
        var admin = bean(ListApplicationsUseCase.class).execute(new ListApplicationsUseCase.Input(CTX, new User.Admin("admin"), "a")).applications();
        // The lowercase member search still matches the capitalized name, so matching ignores
        // case, and the owner's other applications do not match.
        var member = bean(ListApplicationsUseCase.class).execute(new ListApplicationsUseCase.Input(CTX, new User.Member(owner), "travel")).applications();

        assertThat(admin).extracting(Application::name).contains("Travel assistant", "Weather bot").isSorted();
        assertThat(member).extracting(Application::name, Application::ownerName).containsExactly(org.assertj.core.groups.Tuple.tuple("Travel assistant", "Ada Lovelace"));
    }

    /**
     * Posts to the collection path of the first proxy and requires 201 before returning the parsed
     * body.
     */
    private static JsonNode subscribe(String app, String plan) throws Exception {
        Reply created = call("POST", ENV, proxyId, "", "{\"applicationId\":\"" + app + "\",\"planId\":\"" + plan + "\"}");
        assertThat(created.status()).isEqualTo(201);
        return created.json();
    }

    /**
     * path goes after /subscriptions, so "" addresses the collection and "/" plus an id addresses
     * one subscription; a null body sends no body.
     */
    private static Reply call(String method, String env, String proxy, String path, String body) throws Exception {
        HttpRequest request = HttpRequest
            .newBuilder(URI.create(server.baseUrl() + "/organizations/DEFAULT/environments/" + env + "/aim/a2a-proxies/" + proxy + "/subscriptions" + path))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        return new Reply(response.statusCode(), response.body());
    }

    /**
     * Saved straight into the in-memory repository as an A2A proxy in the test environment, and
     * its random id is returned.
     */
    private static String api(String name) {
        var api = new io.gravitee.repository.management.model.Api();
        api.setId(UUID.randomUUID().toString());
        api.setEnvironmentId(CTX.getEnvironmentId());
        api.setName(name);
        api.setType(ApiType.A2A_PROXY);
        return bean(InMemoryApiRepository.class).save(api).getId();
    }

    /**
     * The plan name equals the security type, with an empty JSON configuration; the generated id
     * is returned.
     */
    private static String plan(String apiId, String security, Plan.PlanValidationType validation) {
        return bean(InMemoryPlanCrudService.class)
            .create(Plan.builder().id(UUID.randomUUID().toString()).apiId(apiId).name(security).planSecurity(new PlanSecurity(security, "{}")).validation(validation).build())
            .getId();
    }

    private static String user(String firstname, String lastname) {
        var user = new NewExternalUserEntity();
        user.setFirstname(firstname);
        user.setLastname(lastname);
        // The email comes from the lowercased first name, so two users with the same first name
        // would share an email.
        user.setEmail(firstname.toLowerCase() + "@example.test");
        return bean(UserService.class).create(CTX, user, false).getId();
    }

    private static NewApplicationEntity application(String name) {
        var application = new NewApplicationEntity();
        application.setName(name);
        return application;
    }

    /**
     * Looks beans up in the running server's context, so it works only after start.
     */
    private static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }
}
