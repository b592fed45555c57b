package com.mineza.gamma.module.aim.subscription;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.subscription.exception.ProxyNotFoundException;
import com.mineza.gamma.module.aim.core.subscription.exception.SubscriptionNotFoundException;
import com.mineza.gamma.module.aim.core.subscription.model.Application;
import com.mineza.gamma.module.aim.core.subscription.model.Subscription;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionFilters;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionStatus;
import com.mineza.gamma.module.aim.core.subscription.use_case.CloseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CreateSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ExportSubscriptionsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.GetSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ListApplicationsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ListSubscriptionsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.PauseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RenewApiKeyUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ResumeSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RevokeApiKeyUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.CreateSubscriptionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.RenewApiKeyRequest;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.host.service.InMemoryApiRepository;
import io.gravitee.apim.host.service.InMemoryPlanCrudService;
import io.gravitee.definition.model.v4.plan.PlanSecurity;
import io.gravitee.rest.api.model.NewApplicationEntity;
import io.gravitee.rest.api.model.NewExternalUserEntity;
import io.gravitee.rest.api.service.ApplicationService;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The subscription core and the application list, with beans taken from the host server's context (the root resource waits for other areas). */
class SubscriptionJobsTest {

    private static final ExecutionContext CTX = new ExecutionContext("DEFAULT", "env-" + UUID.randomUUID());
    private static final SubscriptionFilters NO_FILTER = new SubscriptionFilters(Set.of(), Set.of(), Set.of(), null);

    private static HostServer server;
    private static String proxyId;
    private static String otherProxyId;
    private static String apiKeyPlan;
    private static String manualPlan;
    private static String owner;
    private static String appId;

    @BeforeAll
    static void start() {
        server = HostServer.start(HostSettings.forTests().withProperty(HostServer.MODULE_CONFIGURATIONS, SubscriptionWiring.unlessMounted()));
        proxyId = api("LLM proxy");
        otherProxyId = api("Other proxy");
        apiKeyPlan = plan(proxyId, "api-key", Plan.PlanValidationType.AUTO);
        manualPlan = plan(proxyId, "key-less", Plan.PlanValidationType.MANUAL);
        owner = user("Ada", "Lovelace");
        appId = bean(ApplicationService.class).create(CTX, application("Travel assistant"), owner).getId();
        bean(ApplicationService.class).create(CTX, application("Weather bot"), user("Alan", "Turing"));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void subscribing_to_an_api_key_plan_is_accepted_at_once_with_a_key_and_listed() {
        Subscription created = bean(CreateSubscriptionUseCase.class)
            .execute(new CreateSubscriptionUseCase.Input(CTX, owner, false, proxyId, new CreateSubscriptionRequest(appId, apiKeyPlan)))
            .subscription();

        assertThat(created.status()).isEqualTo(SubscriptionStatus.ACCEPTED);
        assertThat(created.applicationName()).isEqualTo("Travel assistant");
        assertThat(created.applicationOwnerName()).isEqualTo("Ada Lovelace");
        var detail = bean(GetSubscriptionUseCase.class).execute(new GetSubscriptionUseCase.Input(CTX, owner, false, proxyId, created.id())).detail();
        assertThat(detail.apiKeys()).singleElement().satisfies(k -> assertThat(k.revoked()).isFalse());
        var page = bean(ListSubscriptionsUseCase.class)
            .execute(new ListSubscriptionsUseCase.Input(CTX, owner, false, proxyId, 0, 10, new SubscriptionFilters(Set.of(SubscriptionStatus.ACCEPTED), Set.of(), Set.of(), detail.apiKeys().getFirst().key())))
            .subscriptions();
        assertThat(page.getContent()).extracting(Subscription::id).containsExactly(created.id());
        String csv = bean(ExportSubscriptionsUseCase.class).execute(new ExportSubscriptionsUseCase.Input(CTX, owner, false, proxyId, 0, 10, NO_FILTER)).csv();
        assertThat(csv.lines()).hasSize(2).last().asString().startsWith(created.id() + ",Travel assistant," + apiKeyPlan + ",ACCEPTED,Ada Lovelace");
    }

    @Test
    void a_key_is_renewed_and_revoked_and_a_subscription_paused_resumed_and_closed() {
        String app = bean(ApplicationService.class).create(CTX, application("Key rotation"), owner).getId();
        String id = subscribe(app, apiKeyPlan).id();

        var renewed = bean(RenewApiKeyUseCase.class).execute(new RenewApiKeyUseCase.Input(CTX, owner, false, proxyId, id, new RenewApiKeyRequest("my-custom-key-123"))).apiKey();
        bean(RevokeApiKeyUseCase.class).execute(new RevokeApiKeyUseCase.Input(CTX, owner, false, proxyId, id, renewed.id()));
        var keys = bean(GetSubscriptionUseCase.class).execute(new GetSubscriptionUseCase.Input(CTX, owner, false, proxyId, id)).detail().apiKeys();
        assertThat(keys).hasSize(2).allSatisfy(k -> assertThat(k.revoked()).isTrue());
        assertThat(keys.getFirst().key()).isEqualTo("my-custom-key-123");

        assertThat(bean(PauseSubscriptionUseCase.class).execute(new PauseSubscriptionUseCase.Input(CTX, owner, false, proxyId, id)).subscription().status()).isEqualTo(SubscriptionStatus.PAUSED);
        assertThat(bean(ResumeSubscriptionUseCase.class).execute(new ResumeSubscriptionUseCase.Input(CTX, owner, false, proxyId, id)).subscription().status()).isEqualTo(SubscriptionStatus.ACCEPTED);
        assertThat(bean(CloseSubscriptionUseCase.class).execute(new CloseSubscriptionUseCase.Input(CTX, owner, false, proxyId, id)).detail().subscription().status()).isEqualTo(SubscriptionStatus.CLOSED);
    }

    @Test
    void a_pending_subscription_of_a_manual_plan_is_accepted_by_the_create_job() {
        String app = bean(ApplicationService.class).create(CTX, application("Manual"), owner).getId();

        Subscription created = subscribe(app, manualPlan);

        assertThat(created.status()).isEqualTo(SubscriptionStatus.ACCEPTED);
        assertThat(created.processedAt()).isNotNull();
    }

    @Test
    void subscriptions_are_reached_only_through_their_own_visible_proxy() {
        String app = bean(ApplicationService.class).create(CTX, application("Scoped"), owner).getId();
        String id = subscribe(app, apiKeyPlan).id();

        assertThatThrownBy(() -> bean(GetSubscriptionUseCase.class).execute(new GetSubscriptionUseCase.Input(CTX, owner, false, otherProxyId, id)))
            .isInstanceOf(SubscriptionNotFoundException.class);
        assertThatThrownBy(() -> bean(GetSubscriptionUseCase.class).execute(new GetSubscriptionUseCase.Input(new ExecutionContext("DEFAULT", "elsewhere"), owner, false, proxyId, id)))
            .isInstanceOf(ProxyNotFoundException.class);
        assertThatThrownBy(() -> bean(CreateSubscriptionUseCase.class).execute(new CreateSubscriptionUseCase.Input(CTX, owner, false, otherProxyId, new CreateSubscriptionRequest(app, manualPlan))))
            .isInstanceOf(InvalidDataException.class);
    }

    @Test
    void applications_are_listed_by_name_all_for_an_admin_and_their_own_for_a_member() {
        var admin = bean(ListApplicationsUseCase.class).execute(new ListApplicationsUseCase.Input(CTX, new User.Admin("admin"), "a")).applications();
        var member = bean(ListApplicationsUseCase.class).execute(new ListApplicationsUseCase.Input(CTX, new User.Member(owner), "travel")).applications();

        assertThat(admin).extracting(Application::name).contains("Travel assistant", "Weather bot").isSorted();
        assertThat(member).extracting(Application::name, Application::ownerName).containsExactly(org.assertj.core.groups.Tuple.tuple("Travel assistant", "Ada Lovelace"));
    }

    private static Subscription subscribe(String app, String plan) {
        return bean(CreateSubscriptionUseCase.class).execute(new CreateSubscriptionUseCase.Input(CTX, owner, false, proxyId, new CreateSubscriptionRequest(app, plan))).subscription();
    }

    private static String api(String name) {
        var api = new io.gravitee.repository.management.model.Api();
        api.setId(UUID.randomUUID().toString());
        api.setEnvironmentId(CTX.getEnvironmentId());
        api.setName(name);
        return bean(InMemoryApiRepository.class).save(api).getId();
    }

    private static String plan(String apiId, String security, Plan.PlanValidationType validation) {
        return bean(InMemoryPlanCrudService.class)
            .create(Plan.builder().id(UUID.randomUUID().toString()).apiId(apiId).name(security).planSecurity(new PlanSecurity(security, "{}")).validation(validation).build())
            .getId();
    }

    private static String user(String firstname, String lastname) {
        var user = new NewExternalUserEntity();
        user.setFirstname(firstname);
        user.setLastname(lastname);
        user.setEmail(firstname.toLowerCase() + "@example.test");
        return bean(UserService.class).create(CTX, user, false).getId();
    }

    private static NewApplicationEntity application(String name) {
        var application = new NewApplicationEntity();
        application.setName(name);
        return application;
    }

    private static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }
}
