/*
 * Maps the deployable port's reads and edits of an API onto the APIM services, converting APIM
 * entities to and from the core deployable model in both directions. Every edit follows the same
 * load-modify-update path: fetch the current API, derive an update entity, overwrite one area,
 * persist it, and re-map the returned entity so callers see what was actually stored. The general
 * view reports "deployed" by asking the state service whether the stored API matches its last
 * deployment, so it is recomputed after each write, deploy, start, stop and rollback.
 * Notification, audit and rollback operations follow separate paths. The only state shared between
 * calls is the static ObjectMapper used to compare endpoint groups.
 */
package com.mineza.gamma.module.aim.infra.adapter.deployable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.gamma.module.aim.core.deployable.model.AuditEntry;
import com.mineza.gamma.module.aim.core.deployable.model.AuditLogQuery;
import com.mineza.gamma.module.aim.core.deployable.model.AuditedUser;
import com.mineza.gamma.module.aim.core.deployable.model.CorsConfiguration;
import com.mineza.gamma.module.aim.core.deployable.model.CreateDeployableGenericNotificationCommand;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableAnalytics;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableGenericNotification;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableNotificationMetadata;
import com.mineza.gamma.module.aim.core.deployable.model.DeployablePicture;
import com.mineza.gamma.module.aim.core.deployable.model.DeployablePortalNotification;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableProperty;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableResource;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableSubscriptionSettings;
import com.mineza.gamma.module.aim.core.deployable.model.FailoverConfiguration;
import com.mineza.gamma.module.aim.core.deployable.model.PortalNotificationUpdateResult;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableCorsCommand;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableFailoverCommand;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableGeneralCommand;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableGenericNotificationCommand;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployablePortalNotificationCommand;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployablePropertiesCommand;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableResourcesCommand;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;
import com.mineza.gamma.module.aim.core.identity.model.Page;
import com.mineza.gamma.module.aim.infra.service_provider.apim.ApimRefusals;
import com.mineza.gamma.module.aim.infra.service_provider.llm.ApimLlmProxyWriter;

import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api.model.ApiAuditQueryFilters;
import io.gravitee.apim.core.api.use_case.RollbackApiUseCase;
import io.gravitee.apim.core.audit.domain_service.SearchAuditDomainService;
import io.gravitee.apim.core.audit.model.AuditActor;
import io.gravitee.apim.core.audit.model.AuditEntity;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.audit.query_service.AuditEventQueryService;
import io.gravitee.apim.core.audit.use_case.SearchApiAuditUseCase;
import io.gravitee.apim.core.event.query_service.EventQueryService;
import io.gravitee.common.component.Lifecycle;
import io.gravitee.definition.model.ApiDefinition;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.analytics.Analytics;
import io.gravitee.definition.model.v4.analytics.logging.Logging;
import io.gravitee.definition.model.v4.analytics.logging.LoggingContent;
import io.gravitee.definition.model.v4.analytics.logging.LoggingMode;
import io.gravitee.definition.model.v4.analytics.logging.LoggingPhase;
import io.gravitee.definition.model.v4.analytics.logging.OtelLogs;
import io.gravitee.definition.model.v4.analytics.sampling.Sampling;
import io.gravitee.definition.model.v4.analytics.sampling.SamplingType;
import io.gravitee.definition.model.v4.analytics.tracing.MaskingType;
import io.gravitee.definition.model.v4.analytics.tracing.Tracing;
import io.gravitee.definition.model.v4.analytics.tracing.TracingMaskingStrategy;
import io.gravitee.definition.model.v4.analytics.tracing.TracingRedactionConfig;
import io.gravitee.definition.model.v4.analytics.tracing.TracingRedactionRule;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.definition.model.v4.failover.Failover;
import io.gravitee.definition.model.v4.listener.Listener;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.property.Property;
import io.gravitee.definition.model.v4.resource.Resource;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.repository.management.model.NotificationReferenceType;
import io.gravitee.rest.api.model.InlinePictureEntity;
import io.gravitee.rest.api.model.MembershipReferenceType;
import io.gravitee.rest.api.model.PrimaryOwnerEntity;
import io.gravitee.rest.api.model.Visibility;
import io.gravitee.rest.api.model.api.ApiDeploymentEntity;
import io.gravitee.rest.api.model.api.ApiLifecycleState;
import io.gravitee.rest.api.model.common.PageableImpl;
import io.gravitee.rest.api.model.notification.GenericNotificationConfigEntity;
import io.gravitee.rest.api.model.notification.NotificationConfigType;
import io.gravitee.rest.api.model.notification.PortalNotificationConfigEntity;
import io.gravitee.rest.api.model.v4.api.ApiEntity;
import io.gravitee.rest.api.model.v4.api.GenericApiEntity;
import io.gravitee.rest.api.model.v4.api.UpdateApiEntity;
import io.gravitee.rest.api.model.v4.api.properties.PropertyEntity;
import io.gravitee.rest.api.service.GenericNotificationConfigService;
import io.gravitee.rest.api.service.GroupService;
import io.gravitee.rest.api.service.MembershipService;
import io.gravitee.rest.api.service.NotifierService;
import io.gravitee.rest.api.service.PortalNotificationConfigService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.ForbiddenAccessException;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;
import io.gravitee.rest.api.service.notification.ApiHook;
import io.gravitee.rest.api.service.v4.ApiImagesService;
import io.gravitee.rest.api.service.v4.ApiSearchService;
import io.gravitee.rest.api.service.v4.ApiService;
import io.gravitee.rest.api.service.v4.ApiStateService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * APIM implementation of the deployable output port.
 *
 * <p>Reads go through {@code ApiSearchService}, mutations through {@code ApiService}. Update entities
 * are built from the existing API through the LLM proxy writer, then only the edited fields are
 * overridden.
 */
@Component
@RequiredArgsConstructor
public class ApimDeployableAdapter implements ApimDeployablePort {

  private static final Logger log = NodeLoggerFactory.getLogger(ApimDeployableAdapter.class);

  /**
   * Used only to normalise endpoint groups for the rollback comparison; ObjectMapper is
   * thread-safe once configured, so one static instance serves every request.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  /**
   * Collaborators are final and set through the Lombok-generated constructor, so Spring injects
   * all of them at construction and none change afterwards.
   */
  private final ApiService apiService;
  private final ApiSearchService apiSearchService;
  private final ApiStateService apiStateService;
  private final PortalNotificationConfigService portalNotificationConfigService;
  private final GenericNotificationConfigService genericNotificationConfigService;
  private final NotifierService notifierService;
  private final GroupService groupService;
  private final MembershipService membershipService;
  private final ApiImagesService apiImagesService;
  private final SearchApiAuditUseCase searchApiAuditUseCase;
  private final AuditEventQueryService auditEventQueryService;
  private final RollbackApiUseCase rollbackApiUseCase;
  private final EventQueryService eventQueryService;

  @Override
  public DeployableGeneral getGeneral(String apiId, ExecutionContext executionContext, String userId) {
    // The deployed flag is not stored on the entity; it comes from comparing the API with its
    // deployed state, which costs one more service call per read.
    ApiEntity entity = apiSearchService.findById(executionContext, apiId);
    return toGeneral(entity, apiStateService.isSynchronized(executionContext, entity));
  }

  @Override
  public Optional<DeployableKind> kindOf(final String apiId, final ExecutionContext executionContext) {
    // Only v4 API entities can carry a kind. Any other generic entity, or a v4 API whose type is
    // not one of the three proxy types, gives an empty Optional rather than an error.
    final GenericApiEntity api = apiSearchService.findGenericById(executionContext, apiId, false, false, false);
    return api instanceof ApiEntity v4Api ? Optional.ofNullable(kindOf(v4Api.getType())) : Optional.empty();
  }

  /**
   * Pattern switch with an explicit null case, so a missing type gives null instead of a
   * NullPointerException. Any other type, such as a plain HTTP proxy, also gives null.
   */
  static @Nullable DeployableKind kindOf(@Nullable ApiType type) {
    return switch (type) {
      case LLM_PROXY -> DeployableKind.LLM;
      case MCP_PROXY -> DeployableKind.MCP;
      case A2A_PROXY -> DeployableKind.A2A;
      case null, default -> null;
    };
  }

  /**
   * Overwrites all seven general fields from the command, including ones the caller left
   * unchanged, so the command must carry the full desired values rather than only a diff.
   */
  @Override
  public DeployableGeneral updateGeneral(String apiId, UpdateDeployableGeneralCommand command, ExecutionContext executionContext, String userId) {
    ApiEntity entity = apiSearchService.findById(executionContext, apiId);
    // Starting from an update entity derived from the loaded API keeps every area not set below
    // (listeners, endpoints, properties and so on) as it is, instead of clearing it on update.
    UpdateApiEntity update = ApimLlmProxyWriter.buildUpdateApiEntity(entity);
    update.setName(command.name());
    update.setApiVersion(command.apiVersion());
    update.setDescription(command.description());
    update.setLabels(command.labels());
    update.setCategories(command.categories());
    // The command's visibility must be non-null: the switch in toApimVisibility has no null case
    // and would throw a NullPointerException.
    update.setVisibility(toApimVisibility(command.visibility()));
    update.setDisableMembershipNotifications(command.disableMembershipNotifications());

    // The returned entity, not the local update, is re-mapped so server-side changes such as
    // updatedAt are reflected, and synchronization is checked again because the edit may now need
    // a redeploy.
    ApiEntity updated = apiService.update(executionContext, apiId, update, userId);
    return toGeneral(updated, apiStateService.isSynchronized(executionContext, updated));
  }

  /**
   * Replaces the whole group set with the given ids. An empty set removes every group; nothing is
   * merged with the groups already on the API.
   */
  @Override
  public DeployableGeneral updateGroups(String apiId, Set<String> groupIds, ExecutionContext executionContext, String userId) {
    ApiEntity entity = apiSearchService.findById(executionContext, apiId);
    UpdateApiEntity update = ApimLlmProxyWriter.buildUpdateApiEntity(entity);
    update.setGroups(groupIds);

    ApiEntity updated = apiService.update(executionContext, apiId, update, userId);
    return toGeneral(updated, apiStateService.isSynchronized(executionContext, updated));
  }

  /**
   * Returns null when APIM has no picture or the picture has no content, so callers see one "no
   * picture" case.
   */
  @Override
  public @Nullable DeployablePicture getPicture(String apiId, ExecutionContext executionContext) {
    return toDeployablePicture(apiImagesService.getApiPicture(executionContext, apiId));
  }

  /**
   * Passes the picture through unchanged; how null or an empty value is treated is left to the
   * images service.
   */
  @Override
  public void updatePicture(String apiId, @Nullable String picture, ExecutionContext executionContext, String userId) {
    apiImagesService.updateApiPicture(executionContext, apiId, picture);
  }

  @Override
  public @Nullable DeployablePicture getBackground(String apiId, ExecutionContext executionContext) {
    return toDeployablePicture(apiImagesService.getApiBackground(executionContext, apiId));
  }

  @Override
  public void updateBackground(String apiId, @Nullable String background, ExecutionContext executionContext, String userId) {
    apiImagesService.updateApiBackground(executionContext, apiId, background);
  }

  /**
   * A non-null image with null content is treated the same as no image, so a DeployablePicture
   * always has content.
   */
  private static @Nullable DeployablePicture toDeployablePicture(@Nullable InlinePictureEntity image) {
    if (image != null && image.getContent() != null) {
      return new DeployablePicture(image.getContent(), image.getType());
    }
    return null;
  }

  @Override
  public List<DeployableProperty> getProperties(String apiId, ExecutionContext executionContext, String userId) {
    ApiEntity entity = apiSearchService.findById(executionContext, apiId);
    return toProperties(entity);
  }

  /**
   * The command's list replaces the API's whole property list in order. Properties missing from it
   * are removed, and an empty list clears them all.
   */
  @Override
  public List<DeployableProperty> updateProperties(String apiId, UpdateDeployablePropertiesCommand command, ExecutionContext executionContext, String userId) {
    ApiEntity entity = apiSearchService.findById(executionContext, apiId);
    UpdateApiEntity update = ApimLlmProxyWriter.buildUpdateApiEntity(entity);
    update.setProperties(command.properties().stream().map(ApimDeployableAdapter::toPropertyEntity).collect(Collectors.toList()));

    ApiEntity updated = apiService.update(executionContext, apiId, update, userId);
    return toProperties(updated);
  }

  @Override
  public DeployableAnalytics getAnalytics(String apiId, ExecutionContext executionContext, String userId) {
    ApiEntity entity = apiSearchService.findById(executionContext, apiId);
    return toDeployableAnalytics(entity.getAnalytics());
  }

  /**
   * The whole analytics block is rebuilt from the given model, so any analytics setting it does
   * not hold is dropped rather than kept from the stored API.
   */
  @Override
  public DeployableAnalytics updateAnalytics(String apiId, DeployableAnalytics analytics, ExecutionContext executionContext, String userId) {
    ApiEntity entity = apiSearchService.findById(executionContext, apiId);
    UpdateApiEntity update = ApimLlmProxyWriter.buildUpdateApiEntity(entity);
    update.setAnalytics(toApimAnalytics(analytics));

    ApiEntity updated = apiService.update(executionContext, apiId, update, userId);
    return toDeployableAnalytics(updated.getAnalytics());
  }

  @Override
  public CorsConfiguration getCors(String apiId, ExecutionContext executionContext, String userId) {
    ApiEntity entity = apiSearchService.findById(executionContext, apiId);
    return toCorsConfiguration(httpListener(entity.getListeners()));
  }

  /**
   * Only the first HTTP listener is edited; other listener kinds are left untouched. An API with
   * no HTTP listener is rejected before anything is written.
   */
  @Override
  public CorsConfiguration updateCors(String apiId, UpdateDeployableCorsCommand command, ExecutionContext executionContext, String userId) {
    ApiEntity entity = apiSearchService.findById(executionContext, apiId);
    UpdateApiEntity update = ApimLlmProxyWriter.buildUpdateApiEntity(entity);
    // The listener is looked up on the update entity, not on the loaded API, so the setters below
    // change the list that apiService.update actually sends.
    HttpListener listener = httpListener(update.getListeners());
    if (listener == null) {
      throw new InvalidDataException("Cannot configure CORS on an API without an HTTP listener");
    }
    // The current CORS definition is handed to the mapper along with the command, so the mapper
    // can use existing values when it builds the new definition.
    listener.setCors(CorsDefinitionMapper.toDefinition(command, listener.getCors()));
    listener.setRequestValidation(CorsDefinitionMapper.toRequestValidation(command));

    ApiEntity updated = apiService.update(executionContext, apiId, update, userId);
    return toCorsConfiguration(httpListener(updated.getListeners()));
  }

  @Override
  public FailoverConfiguration getFailover(String apiId, ExecutionContext executionContext, String userId) {
    ApiEntity entity = apiSearchService.findById(executionContext, apiId);
    return toFailoverConfiguration(entity.getFailover());
  }

  /**
   * The failover block is rebuilt entirely from the command, not merged with the stored one.
   */
  @Override
  public FailoverConfiguration updateFailover(String apiId, UpdateDeployableFailoverCommand command, ExecutionContext executionContext, String userId) {
    ApiEntity entity = apiSearchService.findById(executionContext, apiId);
    UpdateApiEntity update = ApimLlmProxyWriter.buildUpdateApiEntity(entity);
    update.setFailover(applyFailover(command));

    ApiEntity updated = apiService.update(executionContext, apiId, update, userId);
    return toFailoverConfiguration(updated.getFailover());
  }

  @Override
  public DeployableSubscriptionSettings getSubscriptionSettings(String apiId, ExecutionContext executionContext) {
    ApiEntity entity = apiSearchService.findById(executionContext, apiId);
    return new DeployableSubscriptionSettings(entity.isAllowMultiJwtOauth2Subscriptions());
  }

  /**
   * Only the multi JWT/OAuth2 subscription flag is changed; the returned settings come from the
   * persisted entity.
   */
  @Override
  public DeployableSubscriptionSettings updateSubscriptionSettings(
      String apiId, DeployableSubscriptionSettings settings, ExecutionContext executionContext, String userId) {
    ApiEntity entity = apiSearchService.findById(executionContext, apiId);
    UpdateApiEntity update = ApimLlmProxyWriter.buildUpdateApiEntity(entity);
    update.setAllowMultiJwtOauth2Subscriptions(settings.allowMultiJwtOauth2Subscriptions());

    ApiEntity updated = apiService.update(executionContext, apiId, update, userId);
    return new DeployableSubscriptionSettings(updated.isAllowMultiJwtOauth2Subscriptions());
  }

  /**
   * An API with no failover block is reported as FailoverConfiguration.disabled() rather than
   * null, so callers always get a configuration object.
   */
  private static FailoverConfiguration toFailoverConfiguration(@Nullable Failover failover) {
    if (failover == null) {
      return FailoverConfiguration.disabled();
    }
    return new FailoverConfiguration(
        failover.isEnabled(),
        failover.getMaxRetries(),
        failover.getSlowCallDuration(),
        failover.getOpenStateDuration(),
        failover.getMaxFailures(),
        failover.isPerSubscription(),
        failover.getFailureCondition(),
        failover.isForceNextEndpointOnFailure()
    );
  }

  /**
   * The failure condition is normalised: null or blank becomes null, otherwise it is trimmed. For
   * example, "  status >= 500 " is stored as "status >= 500", and "   " is stored as no condition.
   */
  private static Failover applyFailover(UpdateDeployableFailoverCommand command) {
    String condition = command.failureCondition();
    return Failover.builder()
        .enabled(command.enabled())
        .maxRetries(command.maxRetries())
        .slowCallDuration(command.slowCallDuration())
        .openStateDuration(command.openStateDuration())
        .maxFailures(command.maxFailures())
        .perSubscription(command.perSubscription())
        .failureCondition(condition == null || condition.isBlank() ? null : condition.trim())
        .forceNextEndpointOnFailure(command.forceNextEndpointOnFailure())
        .build();
  }

  /**
   * Returns the first HttpListener in list order, or null when the list is null or holds no HTTP
   * listener. Both getCors and updateCors use it, so they always address the same listener.
   */
  @Nullable
  private static HttpListener httpListener(@Nullable List<Listener> listeners) {
    if (listeners == null) {
      return null;
    }
    return listeners.stream().filter(HttpListener.class::isInstance).map(HttpListener.class::cast).findFirst().orElse(null);
  }

  /**
   * With no HTTP listener, both the CORS definition and the request validation are passed as null,
   * and the mapper decides what an absent configuration looks like.
   */
  private static CorsConfiguration toCorsConfiguration(@Nullable HttpListener listener) {
    return CorsDefinitionMapper.toConfiguration(
        listener != null ? listener.getCors() : null,
        listener != null ? listener.getRequestValidation() : null
    );
  }

  @Override
  public List<DeployableResource> getResources(String apiId, ExecutionContext executionContext, String userId) {
    ApiEntity entity = apiSearchService.findById(executionContext, apiId);
    return toResources(entity);
  }

  /**
   * Like properties, the command's resources replace the API's full resource list, and an empty
   * list removes every resource.
   */
  @Override
  public List<DeployableResource> updateResources(String apiId, UpdateDeployableResourcesCommand command, ExecutionContext executionContext, String userId) {
    ApiEntity entity = apiSearchService.findById(executionContext, apiId);
    UpdateApiEntity update = ApimLlmProxyWriter.buildUpdateApiEntity(entity);
    update.setResources(command.resources().stream().map(ApimDeployableAdapter::toResourceEntity).collect(Collectors.toList()));

    ApiEntity updated = apiService.update(executionContext, apiId, update, userId);
    return toResources(updated);
  }

  /**
   * Portal notification settings are looked up per user: the caller's id is part of the key, so
   * two users of the same API see separate configurations.
   */
  @Override
  public DeployablePortalNotification getPortalNotification(String apiId, ExecutionContext executionContext, String userId) {
    PortalNotificationConfigEntity entity = portalNotificationConfigService.findById(userId, NotificationReferenceType.API, apiId);
    return toPortalNotification(entity);
  }

  /**
   * Generic notifications are shared by the API rather than tied to a user, so no user or context
   * is needed to list them.
   */
  @Override
  public List<DeployableGenericNotification> getGenericNotifications(String apiId) {
    return genericNotificationConfigService.findByReference(NotificationReferenceType.API, apiId)
      .stream()
      .map(ApimDeployableAdapter::toGenericNotification)
      .toList();
  }

  /**
   * Loads the API's groups and primary owner each time, so the metadata reflects the current
   * ownership and group membership.
   */
  @Override
  public DeployableNotificationMetadata getNotificationMetadata(String apiId, ExecutionContext executionContext, String userId) {
    return buildNotificationMetadata(resolveNotificationApiContext(apiId, executionContext), userId);
  }

  /**
   * The API context is resolved before the save so the group check and the returned metadata use
   * the same snapshot of groups and owner.
   */
  @Override
  public PortalNotificationUpdateResult updatePortalNotification(
    String apiId,
    UpdateDeployablePortalNotificationCommand command,
    ExecutionContext executionContext,
    String userId
  ) {
    NotificationApiContext context = resolveNotificationApiContext(apiId, executionContext);
    // Validation runs before the entity is built, so a forbidden or invalid group list leaves the
    // stored configuration unchanged.
    validatePortalGroups(command.groups(), context, userId);

    PortalNotificationConfigEntity entity = new PortalNotificationConfigEntity();
    entity.setConfigType(NotificationConfigType.PORTAL);
    entity.setReferenceType(NotificationReferenceType.API.name());
    entity.setReferenceId(apiId);
    entity.setUser(userId);
    entity.setHooks(command.hooks());
    entity.setGroups(command.groups());
    entity.setOrganizationId(executionContext.getOrganizationId());

    // The saved entity, not the local one, is mapped back so the result shows what the service
    // stored.
    PortalNotificationConfigEntity saved = portalNotificationConfigService.save(entity);
    return new PortalNotificationUpdateResult(toPortalNotification(saved), buildNotificationMetadata(context, userId));
  }

  /**
   * Builds one entity for both paths. It is an update only when the command is an update command
   * with a non-blank id; an update command with a null or blank id creates a new notification.
   */
  @Override
  public DeployableGenericNotification createOrUpdateGenericNotification(
    String apiId,
    CreateDeployableGenericNotificationCommand command,
    ExecutionContext executionContext
  ) {
    GenericNotificationConfigEntity entity = new GenericNotificationConfigEntity();
    entity.setConfigType(NotificationConfigType.GENERIC);
    entity.setReferenceType(NotificationReferenceType.API.name());
    entity.setReferenceId(apiId);
    entity.setOrganizationId(executionContext.getOrganizationId());
    entity.setName(command.name());
    entity.setNotifier(command.notifier());
    entity.setConfig(command.config());
    entity.setHooks(command.hooks());
    entity.setGroups(command.groups());
    entity.setUseSystemProxy(command.useSystemProxy());

    // StringUtils.hasText rejects null, empty and whitespace-only ids, so "  " is not taken as an
    // id and the create path runs.
    if (command instanceof UpdateDeployableGenericNotificationCommand update && StringUtils.hasText(update.id())) {
      // verify the notification belongs to this API before updating it
      verifyGenericNotificationBelongsToApi(apiId, update.id());
      entity.setId(update.id());
      return toGenericNotification(genericNotificationConfigService.update(entity));
    }
    // No ownership check is needed here because the entity's reference is set to this API above.
    return toGenericNotification(genericNotificationConfigService.create(entity));
  }

  /**
   * Checks that the notification is attached to this API before deleting, so an id taken from
   * another API is refused with ForbiddenAccessException instead of being removed.
   */
  @Override
  public void deleteGenericNotification(String apiId, String notificationId, ExecutionContext executionContext) {
    verifyGenericNotificationBelongsToApi(apiId, notificationId);
    genericNotificationConfigService.delete(notificationId, NotificationReferenceType.API, apiId);
  }

  /**
   * A null group set on the API becomes an empty set, so validatePortalGroups and the group lookup
   * never see null.
   */
  private NotificationApiContext resolveNotificationApiContext(String apiId, ExecutionContext executionContext) {
    ApiEntity api = apiSearchService.findById(executionContext, apiId);
    Set<String> apiGroupIds = api.getGroups() != null ? api.getGroups() : Set.of();
    String primaryOwnerUserId = membershipService.getPrimaryOwnerUserId(
      executionContext.getOrganizationId(),
      MembershipReferenceType.API,
      apiId
    );
    return new NotificationApiContext(apiGroupIds, primaryOwnerUserId);
  }

  /**
   * Combines three independent lists (available notifiers, visible API hooks, the API's groups)
   * with a flag saying whether the caller is the primary owner, which decides whether group
   * options may be used.
   */
  private DeployableNotificationMetadata buildNotificationMetadata(NotificationApiContext context, String userId) {
    List<DeployableNotificationMetadata.Notifier> notifiers = notifierService.list().stream()
      .map(notifier -> new DeployableNotificationMetadata.Notifier(notifier.getId(), notifier.getType(), notifier.getName()))
      .toList();
    // Hidden hooks are left out, so only hooks the user can choose from are offered.
    List<DeployableNotificationMetadata.Hook> hooks = Arrays.stream(ApiHook.values())
      .filter(hook -> !hook.isHidden())
      .map(hook -> new DeployableNotificationMetadata.Hook(hook.name(), hook.getLabel(), hook.getDescription(), hook.getCategory()))
      .toList();
    List<DeployableNotificationMetadata.Group> groups = groupService.findByIds(context.apiGroupIds()).stream()
      .map(group -> new DeployableNotificationMetadata.Group(group.getId(), group.getName()))
      .toList();
    // Objects.equals tolerates a null primary owner id; then the flag is true only if userId is
    // also null.
    return new DeployableNotificationMetadata(notifiers, hooks, groups, Objects.equals(context.primaryOwnerUserId(), userId));
  }

  /**
   * An empty group list is allowed for any user. A non-empty list needs the caller to be the
   * primary owner and every group to belong to the API. requestedGroups must not be null.
   */
  private void validatePortalGroups(List<String> requestedGroups, NotificationApiContext context, String userId) {
    if (requestedGroups.isEmpty()) {
      return;
    }
    // The owner check comes first, so a non-owner gets ForbiddenAccessException even if the groups
    // would also be invalid.
    if (!Objects.equals(context.primaryOwnerUserId(), userId)) {
      throw new ForbiddenAccessException();
    }
    // Each requested group must be one of the API's groups. With API groups {g1, g2}, [g1] passes
    // while [g1, g3] fails on g3. Duplicates in the request do not matter.
    if (!context.apiGroupIds().containsAll(requestedGroups)) {
      throw new InvalidDataException(
        "One of the groups is not a member of this API, got [%s] expected one of [%s]".formatted(requestedGroups, context.apiGroupIds())
      );
    }
  }

  /**
   * The stored notification must reference an API and this exact API id. A notification of another
   * API, or of another reference type with the same id, is refused with ForbiddenAccessException.
   */
  private void verifyGenericNotificationBelongsToApi(String apiId, String notificationId) {
    GenericNotificationConfigEntity notification = genericNotificationConfigService.findById(notificationId);
    if (NotificationReferenceType.API.name().equals(notification.getReferenceType())
      && Objects.equals(apiId, notification.getReferenceId())) {
      return;
    }
    throw new ForbiddenAccessException();
  }

  /**
   * The userId is not used; deletion relies on the execution context alone.
   */
  @Override
  public void delete(String apiId, ExecutionContext executionContext, String userId) {
    apiService.delete(executionContext, apiId, true);
  }

  /**
   * A null label is passed through as is, so deploying without a label is allowed.
   */
  @Override
  public DeployableGeneral deploy(String apiId, @Nullable String deploymentLabel, ExecutionContext executionContext, String userId) {
    ApiDeploymentEntity deployment = new ApiDeploymentEntity();
    deployment.setDeploymentLabel(deploymentLabel);
    // The state service call runs inside ApimRefusals.asDomain; start uses the same wrapper.
    ApiEntity deployed = ApimRefusals.asDomain(
      () -> apiStateService.deploy(executionContext, apiId, userId, deployment)
    );
    // Checked again after deploying, so the reported deployment state comes from the service
    // rather than being assumed.
    return toGeneral(deployed, apiStateService.isSynchronized(executionContext, deployed));
  }

  /**
   * The event is checked against this API and environment first, so an event id from another API
   * is rejected before any rollback runs.
   */
  @Override
  public DeployableGeneral rollback(String apiId, String eventId, ExecutionContext executionContext, AuditedUser user) {
    // Throws InvalidDataException when the event is not found for this API in the current
    // environment.
    requireDeploymentOf(apiId, eventId, executionContext);
    AuditInfo auditInfo = AuditInfo.builder()
      .organizationId(executionContext.getOrganizationId())
      .environmentId(executionContext.getEnvironmentId())
      .actor(AuditActor.builder().userId(user.userId()).userSource(user.source()).userSourceId(user.sourceId()).build())
      .build();
    // The audit actor is built from the caller's user id, source and source id, so the rollback is
    // recorded under that user in this organisation and environment.
    rollbackApiUseCase.execute(new RollbackApiUseCase.Input(eventId, auditInfo));

    // The API is read again after the use case, so the returned view and its deployed flag reflect
    // the rolled-back state.
    ApiEntity rolledBack = apiSearchService.findById(executionContext, apiId);
    return toGeneral(rolledBack, apiStateService.isSynchronized(executionContext, rolledBack));
  }

  /**
   * Tells whether rolling back to the event would change the endpoint groups. It is true only when
   * the event holds a v4 definition whose endpoint groups differ from the current ones; other
   * definition types give false.
   */
  @Override
  public boolean rollbackRestoresOtherEndpointGroups(String apiId, String eventId, ExecutionContext executionContext) {
    requireDeploymentOf(apiId, eventId, executionContext);
    // The event must hold an API definition; an event found for the API but with no definition is
    // an InvalidDataException rather than a false result.
    ApiDefinition restored = eventQueryService.findApiFromPublishApiEvent(eventId).map(Api::getApiDefinitionValue)
      .orElseThrow(() -> new InvalidDataException("Deployment event '" + eventId + "' of API " + apiId + " holds no definition"));
    if (restored instanceof io.gravitee.definition.model.v4.Api restoredDefinition) {
      ApiEntity current = apiSearchService.findById(executionContext, apiId);
      // Both sides are normalised the same way before comparing, so only real content changes
      // count. Object field order is ignored, but the order of groups and endpoints matters.
      return !comparable(restoredDefinition.getEndpointGroups()).equals(comparable(current.getEndpointGroups()));
    }
    return false;
  }

  /**
   * Only used for its exception: an empty result for the event, environment and API triple becomes
   * an InvalidDataException.
   */
  private void requireDeploymentOf(String apiId, String eventId, ExecutionContext executionContext) {
    eventQueryService
      .findByIdForEnvironmentAndApi(eventId, executionContext.getEnvironmentId(), apiId)
      .orElseThrow(() -> new InvalidDataException("No deployment event '" + eventId + "' found for API " + apiId));
  }

  /**
   * Serialises the groups to a JSON tree, then replaces string-encoded configuration fields with
   * parsed trees so formatting differences vanish. For example, "{\"a\":1}" and "{ \"a\": 1 }"
   * become the same object node. Each group and endpoint is expected to serialise as a JSON
   * object.
   */
  private static JsonNode comparable(@Nullable List<EndpointGroup> groups) {
    final JsonNode tree;
    try {
      // A missing list compares as an empty one.
      tree = JSON.readTree(JSON.writeValueAsString(groups == null ? List.of() : groups));
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("Cannot read the endpoint groups of an API definition", e);
    }
    // Only the group's sharedConfiguration and each endpoint's configuration and
    // sharedConfigurationOverride are unpacked; every other field is compared exactly as
    // serialised.
    tree.forEach(group -> {
      parseConfiguration((ObjectNode) group, "sharedConfiguration");
      group.path("endpoints").forEach(endpoint -> {
        parseConfiguration((ObjectNode) endpoint, "configuration");
        parseConfiguration((ObjectNode) endpoint, "sharedConfigurationOverride");
      });
    });
    return tree;
  }

  /**
   * A missing field or a value that is already an object is left as it is, so calling this on a
   * tree that is already normalised changes nothing.
   */
  private static void parseConfiguration(ObjectNode node, String field) {
    final JsonNode value = node.get(field);
    // The definition stores configuration as a JSON string; compare its content, not its escaping.
    if (value != null && value.isTextual()) {
      try {
        // The text is replaced with its parsed tree in place, which changes the tree that
        // comparable returns.
        node.set(field, JSON.readTree(value.asText()));
      } catch (JsonProcessingException ignored) {
        // Not JSON: keep the raw value.
      }
    }
  }

  /**
   * Runs inside ApimRefusals.asDomain like deploy, then recomputes synchronization on the started
   * entity.
   */
  @Override
  public DeployableGeneral start(String apiId, ExecutionContext executionContext, String userId) {
    ApiEntity started = ApimRefusals.asDomain(
      () -> apiStateService.start(executionContext, apiId, userId)
    );
    return toGeneral(started, apiStateService.isSynchronized(executionContext, started));
  }

  /**
   * The stopped result is cast to ApiEntity, so this path expects a v4 API.
   */
  @Override
  public DeployableGeneral stop(String apiId, ExecutionContext executionContext, String userId) {
    ApiEntity stopped = (ApiEntity) apiStateService.stop(executionContext, apiId, userId);
    return toGeneral(stopped, apiStateService.isSynchronized(executionContext, stopped));
  }

  /**
   * Maps the query to APIM audit filters and paging, then converts each entity using the name
   * metadata returned with the page. The page number and size in the result are echoed from the
   * query, not taken from the output.
   */
  @Override
  public Page<AuditEntry> searchAuditLog(String apiId, AuditLogQuery query, ExecutionContext executionContext, String userId) {
    // Missing from/to bounds become empty Optionals, leaving that side of the time range open.
    // Set.copyOf removes duplicate event names and rejects a null list or null elements.
    ApiAuditQueryFilters filters = new ApiAuditQueryFilters(
      apiId,
      executionContext.getOrganizationId(),
      executionContext.getEnvironmentId(),
      Optional.ofNullable(query.from()),
      Optional.ofNullable(query.to()),
      Set.copyOf(query.events()),
      false
    );
    PageableImpl pageable = new PageableImpl(query.page(), query.perPage());
    SearchApiAuditUseCase.Output output = searchApiAuditUseCase.execute(new SearchApiAuditUseCase.Input(filters, pageable));

    List<AuditEntry> entries = output
      .data()
      .stream()
      .map(entity -> toAuditEntry(entity, output.metadata()))
      .toList();
    return new Page<>(entries, query.page(), query.perPage(), output.total());
  }

  /**
   * Lists every API audit event type known to the query service, for building event filters; no
   * API or context is needed.
   */
  @Override
  public List<String> listAuditEventTypes() {
    return auditEventQueryService.listAllApiAuditEvents();
  }

  /**
   * Display names come from the output's metadata map, keyed by reference kind and id. A user with
   * no entry is shown by raw id, while a target with no entry keeps a null name.
   */
  private static AuditEntry toAuditEntry(AuditEntity entity, Map<String, String> metadata) {
    String userDisplayName = metadata.get(SearchAuditDomainService.nameMetadataKey("USER", entity.getUser()));
    String referenceType = entity.getReferenceType().name();
    String referenceName = metadata.get(SearchAuditDomainService.nameMetadataKey(referenceType, entity.getReferenceId()));

    // Null properties become an empty map so the entry never carries null properties.
    Map<String, String> properties = entity.getProperties() != null ? entity.getProperties() : Map.of();

    return new AuditEntry(
      entity.getId(),
      entity.getCreatedAt().toInstant(),
      entity.getEvent(),
      new AuditEntry.Actor(entity.getUser(), userDisplayName != null ? userDisplayName : entity.getUser()),
      new AuditEntry.Target(referenceType, entity.getReferenceId(), referenceName),
      properties,
      entity.getPatch()
    );
  }

  /**
   * Null labels, categories and groups become empty collections, the running flag is true only for
   * STARTED, and picture and background flags are true only for non-blank values. For example, a
   * picture of "  " counts as none. The kind is null for non-proxy API types.
   */
  private static DeployableGeneral toGeneral(ApiEntity entity, boolean deployed) {
    return new DeployableGeneral(
        entity.getId(),
        entity.getName(),
        entity.getApiVersion(),
        entity.getDescription(),
        entity.getLabels() != null ? entity.getLabels() : List.of(),
        entity.getCategories() != null ? entity.getCategories() : Set.of(),
        toVisibility(entity.getVisibility()),
        toLifecycleState(entity.getLifecycleState()),
        entity.getState() == Lifecycle.State.STARTED,
        deployed ? DeployableGeneral.DeploymentState.DEPLOYED : DeployableGeneral.DeploymentState.NEED_REDEPLOY,
        toPrimaryOwner(entity.getPrimaryOwner()),
        entity.getCreatedAt(),
        entity.getUpdatedAt(),
        entity.getPicture() != null && !entity.getPicture().isBlank(),
        entity.getBackground() != null && !entity.getBackground().isBlank(),
        entity.getGroups() != null ? List.copyOf(entity.getGroups()) : List.of(),
        entity.isDisableMembershipNotifications(),
        kindOf(entity.getType())
    );
  }

  /**
   * A null visibility is reported as PRIVATE, so an API with no visibility is never shown as
   * public.
   */
  private static DeployableGeneral.Visibility toVisibility(@Nullable Visibility visibility) {
    return switch (visibility) {
      case null -> DeployableGeneral.Visibility.PRIVATE;
      case PUBLIC -> DeployableGeneral.Visibility.PUBLIC;
      case PRIVATE -> DeployableGeneral.Visibility.PRIVATE;
    };
  }

  /**
   * No null case: the core model must always carry a visibility, otherwise the switch throws
   * NullPointerException.
   */
  private static Visibility toApimVisibility(DeployableGeneral.Visibility visibility) {
    return switch (visibility) {
      case PUBLIC -> Visibility.PUBLIC;
      case PRIVATE -> Visibility.PRIVATE;
    };
  }

  /**
   * Null or any state not listed falls back to CREATED, so the result is never null.
   */
  static DeployableGeneral.LifecycleState toLifecycleState(@Nullable ApiLifecycleState state) {
    return switch (state) {
      case CREATED -> DeployableGeneral.LifecycleState.CREATED;
      case PUBLISHED -> DeployableGeneral.LifecycleState.PUBLISHED;
      case DEPRECATED -> DeployableGeneral.LifecycleState.DEPRECATED;
      case ARCHIVED -> DeployableGeneral.LifecycleState.ARCHIVED;
      case null, default -> DeployableGeneral.LifecycleState.CREATED;
    };
  }

  /**
   * An API with no primary owner entity gives a null owner rather than an empty one.
   */
  private static DeployableGeneral.@Nullable PrimaryOwner toPrimaryOwner(@Nullable PrimaryOwnerEntity owner) {
    if (owner == null) {
      return null;
    }
    return new DeployableGeneral.PrimaryOwner(owner.getId(), owner.getDisplayName(), owner.getType());
  }

  /**
   * Null properties map to an empty list; the returned list is mutable because Collectors.toList
   * is used.
   */
  private static List<DeployableProperty> toProperties(ApiEntity entity) {
    if (entity.getProperties() == null) {
      return List.of();
    }
    return entity.getProperties().stream().map(ApimDeployableAdapter::toDeployableProperty).collect(Collectors.toList());
  }

  /**
   * Same null handling as properties: no resources gives an empty list.
   */
  private static List<DeployableResource> toResources(ApiEntity entity) {
    if (entity.getResources() == null) {
      return List.of();
    }
    return entity.getResources().stream().map(ApimDeployableAdapter::toDeployableResource).collect(Collectors.toList());
  }

  private static DeployableResource toDeployableResource(Resource resource) {
    return new DeployableResource(resource.getName(), resource.getType(), resource.getConfiguration(), resource.isEnabled());
  }

  /**
   * Builds the definition resource directly from the command item, keeping its configuration as
   * given.
   */
  private static Resource toResourceEntity(UpdateDeployableResourcesCommand.ResourceItem item) {
    return Resource.builder()
        .name(item.name())
        .type(item.type())
      .configuration(item.configuration())
      .enabled(item.enabled())
        .build();
  }

  /**
   * Null hooks or groups become empty lists.
   */
  private static DeployablePortalNotification toPortalNotification(PortalNotificationConfigEntity entity) {
    return new DeployablePortalNotification(
      entity.getHooks() != null ? entity.getHooks() : List.of(),
      entity.getGroups() != null ? entity.getGroups() : List.of()
    );
  }

  /**
   * Null hooks or groups become empty lists; id, name, notifier and config are copied as they are.
   */
  private static DeployableGenericNotification toGenericNotification(GenericNotificationConfigEntity entity) {
    return new DeployableGenericNotification(
      entity.getId(),
      entity.getName(),
      entity.getNotifier(),
      entity.getConfig(),
      entity.getHooks() != null ? entity.getHooks() : List.of(),
      entity.getGroups() != null ? entity.getGroups() : List.of(),
      entity.isUseSystemProxy()
    );
  }

  /**
   * Encryptable is only known for a PropertyEntity; a plain definition Property is reported as not
   * encryptable.
   */
  private static DeployableProperty toDeployableProperty(Property p) {
    boolean encryptable = p instanceof PropertyEntity pe && pe.isEncryptable();
    return new DeployableProperty(p.getKey(), p.getValue(), p.isEncrypted(), encryptable, p.isDynamic());
  }

  /**
   * Builds a PropertyEntity rather than a plain Property so the encryptable flag from the command
   * is kept.
   */
  private static PropertyEntity toPropertyEntity(UpdateDeployablePropertiesCommand.PropertyItem item) {
    return PropertyEntity.builder()
        .key(item.key())
        .value(item.value())
        .encrypted(item.encrypted())
      .encryptable(item.encryptable())
        .dynamic(item.dynamic())
        .build();
  }

  /**
   * An API with no analytics is reported as disabled with every sub-block null.
   */
  private static DeployableAnalytics toDeployableAnalytics(@Nullable Analytics analytics) {
    if (analytics == null) {
      return new DeployableAnalytics(false, null, null, null, null);
    }
    return new DeployableAnalytics(
        analytics.isEnabled(),
        toDeployableLogging(analytics.getLogging()),
        toDeployableTracing(analytics.getTracing()),
        analytics.getOtelLogs() != null ? new DeployableAnalytics.OtelLogs(analytics.getOtelLogs().isEnabled()) : null,
      toDeployableSampling(analytics.getMessageSampling())
    );
  }

  /**
   * Each sub-block (mode, phase, content) is mapped only when present, so a missing block stays
   * null instead of becoming all-false flags.
   */
  private static DeployableAnalytics.@Nullable Logging toDeployableLogging(@Nullable Logging logging) {
    if (logging == null) {
      return null;
    }
    return new DeployableAnalytics.Logging(
        logging.getMode() != null ? new DeployableAnalytics.Logging.Mode(logging.getMode().isEntrypoint(), logging.getMode().isEndpoint()) : null,
        logging.getPhase() != null ? new DeployableAnalytics.Logging.Phase(logging.getPhase().isRequest(), logging.getPhase().isResponse()) : null,
        logging.getContent() != null
            ? new DeployableAnalytics.Logging.Content(
              logging.getContent().isHeaders(),
              logging.getContent().isMessageHeaders(),
              logging.getContent().isPayload(),
              logging.getContent().isMessagePayload(),
              logging.getContent().isMessageMetadata()
            )
            : null,
        logging.getCondition(),
        logging.getMessageCondition()
    );
  }

  /**
   * A null redaction stays null, while a redaction with null rules becomes an empty rule list.
   */
  private static DeployableAnalytics.@Nullable Tracing toDeployableTracing(@Nullable Tracing tracing) {
    if (tracing == null) {
      return null;
    }
    TracingRedactionConfig redaction = tracing.getRedaction();
    return new DeployableAnalytics.Tracing(
        tracing.isEnabled(),
        tracing.isVerbose(),
      redaction != null
        ? new DeployableAnalytics.Tracing.Redaction(
          redaction.getDefaultReplacement(),
          redaction.getRules() != null
              ? redaction.getRules().stream().map(ApimDeployableAdapter::toDeployableRedactionRule).collect(Collectors.toList())
              : List.of()
        )
        : null
    );
  }

  /**
   * Masking types are mapped by constant name. A masking strategy with no type is dropped
   * entirely, so the rule is reported with no masking.
   */
  private static DeployableAnalytics.Tracing.Rule toDeployableRedactionRule(TracingRedactionRule rule) {
    TracingMaskingStrategy masking = rule.getMaskingStrategy();
    return new DeployableAnalytics.Tracing.Rule(
        rule.getAttributeNamePattern(),
        rule.getValuePattern(),
      masking != null && masking.getType() != null
        ? new DeployableAnalytics.Tracing.Masking(
          DeployableAnalytics.Tracing.MaskingType.valueOf(masking.getType().name()),
          masking.getReplacement(),
          masking.getPrefixLength(),
          masking.getSuffixLength()
        )
        : null
    );
  }

  /**
   * Sampling is reported only when type and value are both set; a half-filled sampling gives null.
   * The type is exported by its label, which parseSamplingType accepts back.
   */
  private static DeployableAnalytics.@Nullable Sampling toDeployableSampling(@Nullable Sampling sampling) {
    if (sampling == null || sampling.getType() == null || sampling.getValue() == null) {
      return null;
    }
    return new DeployableAnalytics.Sampling(sampling.getType().getLabel(), sampling.getValue());
  }

  /**
   * OtelLogs is only set when the model has it, so a null model value leaves the new Analytics
   * with whatever the class provides by default.
   */
  private static Analytics toApimAnalytics(DeployableAnalytics analytics) {
    Analytics target = new Analytics();
    target.setEnabled(analytics.enabled());
    target.setLogging(toApimLogging(analytics.logging()));
    target.setTracing(toApimTracing(analytics.tracing()));
    if (analytics.otelLogs() != null) {
      OtelLogs otelLogs = new OtelLogs();
      otelLogs.setEnabled(analytics.otelLogs().enabled());
      target.setOtelLogs(otelLogs);
    }
    target.setMessageSampling(toApimSampling(analytics.sampling()));
    return target;
  }

  /**
   * Each logging sub-block is set only when present in the model; conditions are copied as they
   * are, null included.
   */
  private static @Nullable Logging toApimLogging(DeployableAnalytics.@Nullable Logging logging) {
    if (logging == null) {
      return null;
    }
    Logging target = new Logging();
    if (logging.mode() != null) {
      target.setMode(new LoggingMode(logging.mode().entrypoint(), logging.mode().endpoint()));
    }
    if (logging.phase() != null) {
      target.setPhase(new LoggingPhase(logging.phase().request(), logging.phase().response()));
    }
    if (logging.content() != null) {
      target.setContent(
          new LoggingContent(
          logging.content().headers(),
          logging.content().messageHeaders(),
          logging.content().payload(),
          logging.content().messagePayload(),
          logging.content().messageMetadata()
        )
      );
    }
    target.setCondition(logging.condition());
    target.setMessageCondition(logging.messageCondition());
    return target;
  }

  /**
   * When redaction is present its rules list is streamed directly, so it must be non-null;
   * toDeployableTracing always produces a list.
   */
  private static @Nullable Tracing toApimTracing(DeployableAnalytics.@Nullable Tracing tracing) {
    if (tracing == null) {
      return null;
    }
    Tracing target = new Tracing();
    target.setEnabled(tracing.enabled());
    target.setVerbose(tracing.verbose());
    if (tracing.redaction() != null) {
      TracingRedactionConfig redaction = new TracingRedactionConfig();
      redaction.setDefaultReplacement(tracing.redaction().defaultReplacement());
      redaction.setRules(
          tracing.redaction().rules().stream().map(ApimDeployableAdapter::toApimRedactionRule).collect(Collectors.toList())
      );
      target.setRedaction(redaction);
    }
    return target;
  }

  /**
   * The masking type must be non-null and have a MaskingType constant with the same name,
   * otherwise valueOf throws.
   */
  private static TracingRedactionRule toApimRedactionRule(DeployableAnalytics.Tracing.Rule rule) {
    TracingRedactionRule target = new TracingRedactionRule();
    target.setAttributeNamePattern(rule.attributeNamePattern());
    target.setValuePattern(rule.valuePattern());
    if (rule.maskingStrategy() != null) {
      TracingMaskingStrategy masking = new TracingMaskingStrategy();
      masking.setType(MaskingType.valueOf(rule.maskingStrategy().type().name()));
      masking.setReplacement(rule.maskingStrategy().replacement());
      masking.setPrefixLength(rule.maskingStrategy().prefixLength());
      masking.setSuffixLength(rule.maskingStrategy().suffixLength());
      target.setMaskingStrategy(masking);
    }
    return target;
  }

  /**
   * A null sampling clears message sampling on the API; otherwise the type is resolved leniently
   * and the value copied.
   */
  private static @Nullable Sampling toApimSampling(DeployableAnalytics.@Nullable Sampling sampling) {
    if (sampling == null) {
      return null;
    }
    Sampling target = new Sampling();
    target.setType(parseSamplingType(sampling.type()));
    target.setValue(sampling.value());
    return target;
  }

  /**
   * Accepts the type by label first, then by constant name in any case, so both the exported label
   * and the enum name work. An input matching neither, such as "xyz", is turned into an
   * InvalidDataException rather than an IllegalArgumentException.
   */
  private static SamplingType parseSamplingType(String type) {
    SamplingType fromLabel = SamplingType.fromLabel(type);
    if (fromLabel != null) {
      return fromLabel;
    }
    try {
      return SamplingType.valueOf(type.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      throw new InvalidDataException("Unknown sampling type: " + type);
    }
  }

  /**
   * The API's group ids (never null, empty when unset) and its primary owner's user id, resolved
   * once so validation and metadata agree.
   */
  private record NotificationApiContext(Set<String> apiGroupIds, String primaryOwnerUserId) {}
}
