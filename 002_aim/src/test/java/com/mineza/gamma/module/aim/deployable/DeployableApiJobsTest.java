/*
 * Runs the deployable use cases against APIs created with CreateHttpApiUseCase on one host server
 * for the class. They cover general settings, groups, images, properties, analytics, CORS,
 * failover, resources, subscription settings, response templates, notifications, the audit log,
 * rollback and promotion. Before the tests, a user is created through UserService, and its id
 * becomes owner: it is the acting user for every use case and the audit actor when APIs are
 * created. Each test creates its own API in a random organization and environment, so tests share
 * only the server and that user.
 */
package com.mineza.gamma.module.aim.deployable;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDeployableResponseTemplatesException;
import com.mineza.gamma.module.aim.core.deployable.model.AuditEntry;
import com.mineza.gamma.module.aim.core.deployable.model.AuditLogQuery;
import com.mineza.gamma.module.aim.core.deployable.model.AuditedUser;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableAnalytics;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableImageType;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableProperty;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableResource;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplate;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableSubscriptionSettings;
import com.mineza.gamma.module.aim.core.deployable.model.PromotionTarget;
import com.mineza.gamma.module.aim.core.deployable.use_case.*;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.GenericNotificationDto;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.PortalNotificationDto;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.PropertyItemDto;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.ResourceItemDto;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployableCorsRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployableFailoverRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployableGeneralRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployablePropertiesRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployableResourcesRequest;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api.model.NewHttpApi;
import io.gravitee.apim.core.api.use_case.CreateHttpApiUseCase;
import io.gravitee.apim.core.audit.model.AuditActor;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.host.service.InMemoryEnvironmentRepository;
import io.gravitee.apim.host.service.InMemoryEventService;
import io.gravitee.apim.host.service.InMemoryGroupService;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;
import io.gravitee.repository.management.model.Environment;
import io.gravitee.repository.management.model.EventType;
import io.gravitee.rest.api.model.NewExternalUserEntity;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The deployable jobs on an API created through the host stand-in, with beans taken from the host server's context. */
class DeployableApiJobsTest {

    /**
     * A random organization, so promotion targets only list environments this class saves under
     * it.
     */
    private static final String ORG = "org-" + UUID.randomUUID();
    private static final ExecutionContext CTX = new ExecutionContext(ORG, "env-" + UUID.randomUUID());

    private static HostServer server;
    private static String owner;

    @BeforeAll
    static void start() {
        server = HostServer.start(HostSettings.forTests());
        // Only the first and last names are set; membership and audit checks expect the display
        // name to be these two joined by a space.
        var user = new NewExternalUserEntity();
        user.setFirstname("Ada");
        user.setLastname("Lovelace");
        // Must run before any api() call, because api() uses owner as the audit actor.
        owner = bean(UserService.class).create(CTX, user, false).getId();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void general_settings_groups_start_stop_and_deployment() {
        String api = api(ApiType.A2A_PROXY);
        // The group is created in CTX, and owner becomes a member with role REVIEWER, which the
        // inherited-members check reads back.
        String group = bean(InMemoryGroupService.class).create(CTX, "Agents team").getId();
        bean(InMemoryGroupService.class).addMember(group, owner, "REVIEWER");

        // Starting an API that was never deployed is the first step, and the deployment-state
        // checks below depend on this order.
        var started = bean(StartStopDeployableUseCase.class).execute(new StartStopDeployableUseCase.Input.Start(api, CTX, owner)).general();
        // A definition change made after the start, so the returned state is NEED_REDEPLOY.
        var updated = bean(UpdateDeployableGeneralUseCase.class).execute(new UpdateDeployableGeneralUseCase.Input(api,
            new UpdateDeployableGeneralRequest("Travel agent", "2.0", "Books trips", List.of("travel"), Set.of("agents"), DeployableGeneral.Visibility.PUBLIC, true), CTX, owner)).general();
        bean(UpdateDeployableGroupsUseCase.class).execute(new UpdateDeployableGroupsUseCase.Input(api, Set.of(group), CTX, owner));
        // A deploy labelled "first" brings the state back to DEPLOYED.
        var deployed = bean(DeployDeployableUseCase.class).execute(new DeployDeployableUseCase.Input(api, "first", CTX, owner)).general();
        var read = bean(GetDeployableGeneralUseCase.class).execute(new GetDeployableGeneralUseCase.Input(api, CTX, owner, false)).general();

        assertThat(started.started()).isTrue();
        // Starting an API never deployed deploys it; a later change needs a redeploy.
        assertThat(started.deploymentState()).isEqualTo(DeployableGeneral.DeploymentState.DEPLOYED);
        assertThat(updated.name()).isEqualTo("Travel agent");
        assertThat(updated.deploymentState()).isEqualTo(DeployableGeneral.DeploymentState.NEED_REDEPLOY);
        assertThat(deployed.deploymentState()).isEqualTo(DeployableGeneral.DeploymentState.DEPLOYED);
        // Reads back the version, visibility, labels, the single group and the kind, which is A2A
        // for an A2A_PROXY API; the categories set is not asserted.
        assertThat(read).extracting(DeployableGeneral::apiVersion, DeployableGeneral::visibility, DeployableGeneral::labels, DeployableGeneral::groups, DeployableGeneral::kind)
            .containsExactly("2.0", DeployableGeneral.Visibility.PUBLIC, List.of("travel"), List.of(group), DeployableKind.A2A);
        assertThat(read.primaryOwner().id()).isEqualTo(owner);
        // Stopping after the reads returns started as false.
        assertThat(bean(StartStopDeployableUseCase.class).execute(new StartStopDeployableUseCase.Input.Stop(api, CTX, owner)).general().started()).isFalse();
        // Inherited members come from the group linked above: exactly one group, with the owner
        // listed by display name and role.
        var inherited = bean(GetGroupInheritedMembersUseCase.class).execute(new GetGroupInheritedMembersUseCase.Input(api, CTX, owner)).groups();
        assertThat(inherited).singleElement().satisfies(g -> {
            assertThat(g.groupName()).isEqualTo("Agents team");
            assertThat(g.members()).extracting(m -> m.displayName() + ":" + m.apiRoleName()).containsExactly("Ada Lovelace:REVIEWER");
        });
    }

    @Test
    void picture_properties_analytics_cors_failover_resources_and_subscription_settings() {
        String api = api(ApiType.A2A_PROXY);
        // A data URL whose declared media type, image/png, is what the stored picture later
        // reports.
        String png = "data:image/png;base64," + Base64.getEncoder().encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        bean(UpdateDeployableImageUseCase.class).execute(new UpdateDeployableImageUseCase.Input(api, DeployableImageType.PICTURE, png, CTX, owner));
        bean(UpdateDeployableImageUseCase.class).execute(new UpdateDeployableImageUseCase.Input(api, DeployableImageType.BACKGROUND, png, CTX, owner));
        // Passing null for BACKGROUND clears the background set just before, so hasBackground ends
        // false while hasPicture stays true.
        bean(UpdateDeployableImageUseCase.class).execute(new UpdateDeployableImageUseCase.Input(api, DeployableImageType.BACKGROUND, null, CTX, owner));
        var properties = bean(UpdateDeployablePropertiesUseCase.class)
            .execute(new UpdateDeployablePropertiesUseCase.Input(api, new UpdateDeployablePropertiesRequest(List.of(new PropertyItemDto("region", "eu", false, true, false))), CTX, owner)).properties();
        var analytics = bean(UpdateDeployableAnalyticsUseCase.class).execute(new UpdateDeployableAnalyticsUseCase.Input(api,
            new DeployableAnalytics(true, null, new DeployableAnalytics.Tracing(true, false, null), null, new DeployableAnalytics.Sampling("count", "10")), CTX, owner)).analytics();
        bean(UpdateDeployableCorsUseCase.class).execute(new UpdateDeployableCorsUseCase.Input(api,
            new UpdateDeployableCorsRequest(true, List.of("https://app.example.test"), List.of("GET"), List.of(), List.of(), false, false, 600, false, true), CTX, owner));
        var failover = bean(UpdateDeployableFailoverUseCase.class)
            .execute(new UpdateDeployableFailoverUseCase.Input(api, new UpdateDeployableFailoverRequest(true, 3, 500, 1000, 5, false, "  {#response.status >= 500}  ", true), CTX, owner)).failover();
        var resources = bean(UpdateDeployableResourcesUseCase.class).execute(new UpdateDeployableResourcesUseCase.Input(api,
            new UpdateDeployableResourcesRequest(List.of(new ResourceItemDto("cache", "cache", true, new ObjectMapper().createObjectNode().put("ttl", 60)))), CTX, owner)).resources();
        var settings = bean(UpdateDeployableSubscriptionSettingsUseCase.class).execute(new UpdateDeployableSubscriptionSettingsUseCase.Input(api, new DeployableSubscriptionSettings(true), CTX, owner)).settings();

        assertThat(bean(GetDeployableImageUseCase.class).execute(new GetDeployableImageUseCase.Input(api, DeployableImageType.PICTURE, CTX)).image().type()).isEqualTo("image/png");
        var general = bean(GetDeployableGeneralUseCase.class).execute(new GetDeployableGeneralUseCase.Input(api, CTX, owner, false)).general();
        assertThat(general.hasPicture()).isTrue();
        assertThat(general.hasBackground()).isFalse();
        // One property, checked twice: it is encrypted, and its value differs from "eu".
        assertThat(properties).singleElement().satisfies(p -> assertThat(p.encrypted()).isTrue()).satisfies(p -> assertThat(p.value()).isNotEqualTo("eu"));
        assertThat(analytics.sampling()).isEqualTo(new DeployableAnalytics.Sampling("count", "10"));
        var cors = bean(GetDeployableCorsUseCase.class).execute(new GetDeployableCorsUseCase.Input(api, CTX, owner)).cors();
        assertThat(cors.allowOrigin()).containsExactly("https://app.example.test");
        assertThat(cors.maxAge()).isEqualTo(600);
        assertThat(cors.rejectNullByte()).isTrue();
        assertThat(failover.failureCondition()).isEqualTo("{#response.status >= 500}");
        assertThat(resources).extracting(DeployableResource::name, DeployableResource::configuration).containsExactly(org.assertj.core.groups.Tuple.tuple("cache", "{\"ttl\":60}"));
        assertThat(settings.allowMultiJwtOauth2Subscriptions()).isTrue();
        // A separate read confirms that only the one property is stored.
        assertThat(bean(GetDeployablePropertiesUseCase.class).execute(new GetDeployablePropertiesUseCase.Input(api, CTX, owner)).properties()).hasSize(1);
    }

    @Test
    void response_templates_are_kept_on_agent_proxies_only() {
        String api = api(ApiType.A2A_PROXY);
        // A template for key RATE_LIMIT_TOO_MANY_REQUESTS with status 429, a Retry-After header
        // and a JSON body; the read-back is compared with equals.
        var template = new DeployableResponseTemplate("RATE_LIMIT_TOO_MANY_REQUESTS", "application/json", 429, Map.of("Retry-After", "60"), "{\"error\":\"slow down\"}", true);

        bean(UpdateDeployableResponseTemplatesUseCase.class).execute(new UpdateDeployableResponseTemplatesUseCase.Input(api, List.of(template), CTX, owner));

        assertThat(bean(GetDeployableResponseTemplatesUseCase.class).execute(new GetDeployableResponseTemplatesUseCase.Input(api, CTX)).templates()).containsExactly(template);
        // For an LLM_PROXY API, reading templates throws
        // InvalidDeployableResponseTemplatesException.
        String llm = api(ApiType.LLM_PROXY);
        assertThatThrownBy(() -> bean(GetDeployableResponseTemplatesUseCase.class).execute(new GetDeployableResponseTemplatesUseCase.Input(llm, CTX)))
            .isInstanceOf(InvalidDeployableResponseTemplatesException.class);
    }

    @Test
    void portal_and_generic_notifications() {
        String api = api(ApiType.A2A_PROXY);
        // The portal notification subscribes to API_STARTED only; the second list is empty.
        bean(UpdateDeployablePortalNotificationUseCase.class).execute(new UpdateDeployablePortalNotificationUseCase.Input(api, new PortalNotificationDto(List.of("API_STARTED"), List.of()), CTX, owner));
        // Created with a null id; the returned id is reused by the update and the delete below.
        var created = bean(CreateDeployableGenericNotificationUseCase.class).execute(CreateDeployableGenericNotificationUseCase.Input.create(api,
            new GenericNotificationDto(null, "Ops mail", "default-email", "{\"to\":\"ops@example.test\"}", List.of("API_STOPPED"), List.of(), false), CTX, owner)).notification();
        // An update with the same id replaces the hooks, and the read-back keeps their order.
        bean(CreateDeployableGenericNotificationUseCase.class).execute(CreateDeployableGenericNotificationUseCase.Input.update(api,
            new GenericNotificationDto(created.id(), "Ops mail", "default-email", "{\"to\":\"ops@example.test\"}", List.of("API_STOPPED", "API_STARTED"), List.of(), false), CTX, owner));

        var notifications = bean(GetDeployableNotificationsUseCase.class).execute(new GetDeployableNotificationsUseCase.Input(api, CTX, owner));
        assertThat(notifications.portal().hooks()).containsExactly("API_STARTED");
        assertThat(notifications.generic()).singleElement().satisfies(n -> assertThat(n.hooks()).containsExactly("API_STOPPED", "API_STARTED"));
        // The metadata reports the acting user as primary owner and lists the available notifiers,
        // including "default-email".
        assertThat(notifications.metadata().isPrimaryOwner()).isTrue();
        assertThat(notifications.metadata().notifiers()).extracting(n -> n.id()).contains("default-email");

        // The notification id comes first and the API id last.
        bean(DeleteDeployableGenericNotificationUseCase.class).execute(new DeleteDeployableGenericNotificationUseCase.Input(created.id(), CTX, owner, api));
        assertThat(bean(GetDeployableNotificationsUseCase.class).execute(new GetDeployableNotificationsUseCase.Input(api, CTX, owner)).generic()).isEmpty();
    }

    @Test
    void the_audit_log_and_a_rollback_to_an_earlier_deployment() {
        String api = api(ApiType.A2A_PROXY);
        // The deploy labelled "v1" produces a PUBLISH_API event whose api_id property is this API.
        bean(DeployDeployableUseCase.class).execute(new DeployDeployableUseCase.Input(api, "v1", CTX, owner));
        // reduce((a, b) -> b) keeps the last matching event in list order, which is the one a
        // rollback can target.
        String eventId = bean(InMemoryEventService.class).events().stream()
            .filter(e -> e.getType() == EventType.PUBLISH_API && api.equals(e.getProperties().get("api_id"))).reduce((a, b) -> b).orElseThrow().getId();
        // The rename after the deploy gives the rollback something to undo.
        bean(UpdateDeployableGeneralUseCase.class).execute(new UpdateDeployableGeneralUseCase.Input(api,
            new UpdateDeployableGeneralRequest("Renamed", "1.0", null, List.of(), Set.of(), DeployableGeneral.Visibility.PRIVATE, false), CTX, owner));

        // Rolling back to the event restores the deployed definition, so the name returns to
        // "Agent proxy". The actor carries only the user id.
        var rolledBack = bean(RollbackDeployableUseCase.class).execute(new RollbackDeployableUseCase.Input(api, eventId, CTX, new AuditedUser(owner, null, null))).general();

        assertThat(rolledBack.name()).isEqualTo("Agent proxy");
        // Page 1 with size 10 and no filters.
        var audit = bean(GetDeployableAuditLogUseCase.class).execute(new GetDeployableAuditLogUseCase.Input(api, new AuditLogQuery(1, 10, null, null, List.of()), CTX, owner)).page();
        // Entries are listed newest first: rollback, then update, then deploy.
        assertThat(audit.items()).extracting(AuditEntry::event).containsExactly("API_ROLLBACKED", "API_UPDATED", "API_DEPLOYED");
        // The newest entry's actor resolves to the display name of the user created in start.
        assertThat(audit.items().getFirst().actor().displayName()).isEqualTo("Ada Lovelace");
        assertThat(bean(GetDeployableAuditEventTypesUseCase.class).execute().eventTypes()).contains("API_DEPLOYED", "API_ROLLBACKED");
        // Rolling back a fresh API with another API's event id throws InvalidDataException.
        assertThatThrownBy(() -> bean(RollbackDeployableUseCase.class).execute(new RollbackDeployableUseCase.Input(api(ApiType.A2A_PROXY), eventId, CTX, new AuditedUser(owner, null, null))))
            .isInstanceOf(io.gravitee.rest.api.service.exceptions.InvalidDataException.class);
    }

    @Test
    void promotion_to_another_environment_of_the_organization() {
        String api = api(ApiType.A2A_PROXY);
        // The target environment is saved under ORG, and a second one under another organization.
        // Only the same-organization environment must be offered as a target.
        String target = "prod-" + UUID.randomUUID();
        bean(InMemoryEnvironmentRepository.class).save(new Environment(target, ORG));
        bean(InMemoryEnvironmentRepository.class).save(new Environment("other-" + UUID.randomUUID(), "another-org"));

        // The context is read before the request, to compare target state before and after it.
        var before = bean(GetDeployablePromotionContextUseCase.class).execute(new GetDeployablePromotionContextUseCase.Input(DeployableKind.A2A, api, CTX)).context();
        bean(RequestDeployablePromotionUseCase.class).execute(new RequestDeployablePromotionUseCase.Input(DeployableKind.A2A, api, target, CTX, owner));
        var after = bean(GetDeployablePromotionContextUseCase.class).execute(new GetDeployablePromotionContextUseCase.Input(DeployableKind.A2A, api, CTX)).context();

        assertThat(before.eligibility().eligible()).isTrue();
        // Exactly one target: its cockpitId is the saved environment id, and no promotion is in
        // progress yet.
        assertThat(before.targets()).extracting(PromotionTarget::cockpitId, PromotionTarget::promotionInProgress).containsExactly(org.assertj.core.groups.Tuple.tuple(target, false));
        // After the request, that target is flagged as in progress.
        assertThat(after.targets()).extracting(PromotionTarget::promotionInProgress).containsExactly(true);
        // An unknown target id is refused with PromotionTargetNotAvailableException.
        assertThatThrownBy(() -> bean(RequestDeployablePromotionUseCase.class).execute(new RequestDeployablePromotionUseCase.Input(DeployableKind.A2A, api, "nowhere", CTX, owner)))
            .isInstanceOf(com.mineza.gamma.module.aim.core.deployable.exception.PromotionTargetNotAvailableException.class);
    }

    /**
     * Builds a private proxy of the given type with a unique listener path and no endpoint groups.
     * It is audited as created by owner, so it must only be called after start has set owner.
     */
    private static String api(ApiType type) {
        var newApi = NewHttpApi.builder()
            .name("Agent proxy")
            .apiVersion("1.0")
            .type(type)
            .visibility(Api.Visibility.PRIVATE)
            .listeners(List.of(HttpListener.builder().paths(List.of(Path.builder().path("/agents-" + UUID.randomUUID() + "/").build())).build()))
            .endpointGroups(List.of())
            .build();
        var audit = new AuditInfo(ORG, CTX.getEnvironmentId(), AuditActor.builder().userId(owner).build());
        return bean(CreateHttpApiUseCase.class).execute(new CreateHttpApiUseCase.Input(newApi, audit)).api().getId();
    }

    /**
     * Valid only between start and stop, while server is set and open.
     */
    private static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }
}
