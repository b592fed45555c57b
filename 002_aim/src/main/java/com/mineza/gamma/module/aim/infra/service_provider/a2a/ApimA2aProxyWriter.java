/*
 * Implements the write side of the A2A proxy port on top of the APIM core. It creates a private V4
 * A2A_PROXY API with one HTTP listener and one endpoint group, and creates STAGING plans whose
 * security is serialized to JSON. It also deletes, starts, stops and publishes APIs. Each change
 * to an existing proxy follows the same pattern: load the Api, pass it through rejectOutOfScope,
 * mutate its v4 definition in place, then persist it with updateApiDomainService.updateV4 and
 * audit info built from the context and user. The endpoint configuration is a JSON string built by
 * buildEndpointConfig on create, import and connection update. Oauth2 resources are appended to or
 * removed by name from the definition's resource list.
 */
package com.mineza.gamma.module.aim.infra.service_provider.a2a;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.exception.InvalidA2aProxyRequestException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aOAuth2Auth0Config;
import com.mineza.gamma.module.aim.core.a2a.model.A2aOAuth2GenericConfig;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyCommand;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyPlanCommand;
import com.mineza.gamma.module.aim.core.a2a.model.ResolvedA2aProxyDefinition;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.ApimA2aWriterPort;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;
import com.mineza.gamma.module.aim.infra.adapter.a2a.A2aProxyDefinitionReader;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ResponseTemplateDefinitionMapper;
import com.mineza.gamma.module.aim.infra.adapter.shared.PlanDetailsAdapter;
import com.mineza.gamma.module.aim.infra.adapter.shared.PlanRestrictionsFlowAdapter;
import com.mineza.gamma.module.aim.infra.service_provider.apim.AuditInfoFactory;
import com.mineza.gamma.module.aim.infra.service_provider.deployable.ClassicListenerPaths;
import com.mineza.gamma.module.aim.infra.service_provider.oauth.GenericOAuth2ResourceConfiguration;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.domain_service.UpdateApiDomainService;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api.model.NewHttpApi;
import io.gravitee.apim.core.api.use_case.CreateHttpApiUseCase;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.core.plan.use_case.CreatePlanUseCase;
import io.gravitee.definition.model.DefinitionVersion;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;
import io.gravitee.definition.model.v4.plan.PlanMode;
import io.gravitee.definition.model.v4.plan.PlanSecurity;
import io.gravitee.definition.model.v4.plan.PlanStatus;
import io.gravitee.definition.model.v4.resource.Resource;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.UuidString;
import io.gravitee.rest.api.service.v4.ApiService;
import io.gravitee.rest.api.service.v4.ApiStateService;
import io.gravitee.rest.api.service.v4.PlanService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component @RequiredArgsConstructor
public class ApimA2aProxyWriter implements ApimA2aWriterPort {
  private static final Logger log = NodeLoggerFactory.getLogger(ApimA2aProxyWriter.class);
  /**
   * Type id shared by the entrypoint, the endpoint and the endpoint group.
   */
  private static final String A2A_PROXY_TYPE = "a2a-proxy";
  /**
   * Plan security type ids returned by apimSecurityType, one for each A2aProxyPlanSecurity
   * variant.
   */
  private static final String KEY_LESS_SECURITY = "key-less";
  private static final String API_KEY_SECURITY = "api-key";
  private static final String JWT_SECURITY = "jwt";
  private static final String OAUTH2_SECURITY = "oauth2";
  private static final String MTLS_SECURITY = "mtls";
  private static final String OAUTH2_AUTH0_RESOURCE_TYPE = "oauth2-auth0";
  /**
   * Configuration stored for the entrypoint and for key-less and mtls plans.
   */
  private static final String EMPTY_JSON = "{}";
  private static final String DEFAULT_API_VERSION = "1.0.0";

  private final CreateHttpApiUseCase createHttpApiUseCase;
  private final CreatePlanUseCase createPlanUseCase;
  private final ApiService apiService;
  private final ApiStateService apiStateService;
  private final ApiCrudService apiCrudService;
  private final UpdateApiDomainService updateApiDomainService;
  private final PlanService planService;
  /**
   * Serializes the endpoint, resource and plan security configurations, and is handed to the
   * restrictions adapter and the definition reader.
   */
  private final ObjectMapper objectMapper;

  @Override
  public CreatedApi createApi(CreateA2aProxyCommand command, ExecutionContext ctx, String userId) {
    var auditInfo = AuditInfoFactory.of(ctx, userId);
    var newHttpApi = NewHttpApi.builder()
      .id(command.apiId() == null ? null : UuidString.generateForEnvironment(ctx.getEnvironmentId(), command.apiId()))
      .name(command.name())
      .description(command.description())
      .apiVersion(command.version() != null && !command.version().isBlank() ? command.version() : DEFAULT_API_VERSION)
      .type(ApiType.A2A_PROXY)
      .definitionVersion(DefinitionVersion.V4)
      .visibility(Api.Visibility.PRIVATE)
      .listeners(List.of(buildListener(command)))
      .endpointGroups(List.of(buildEndpointGroup(command)))
      .tags(command.tags().isEmpty() ? null : new LinkedHashSet<>(command.tags()))
      .build();

    CreateHttpApiUseCase.Output result = createHttpApiUseCase.execute(new CreateHttpApiUseCase.Input(newHttpApi, auditInfo));
    return new CreatedApi(result.api().getId());
  }

  @Override
  public CreatedPlan createPlan(String apiId, CreateA2aProxyPlanCommand plan, ExecutionContext ctx, String userId) {
    var auditInfo = AuditInfoFactory.of(ctx, userId);
    // The use case gets two callbacks that ignore the loaded api: one builds the plan, the other
    // turns the requested restrictions into flows for an A2A proxy.
    var result = createPlanUseCase.execute(new CreatePlanUseCase.Input(
      apiId,
      api -> buildPlan(apiId, plan),
      api -> PlanRestrictionsFlowAdapter.created(plan.restrictions(), ApiType.A2A_PROXY, objectMapper),
      auditInfo
    ));
    return new CreatedPlan(result.id());
  }

  @Override
  public void deletePlan(String apiId, String planId, ExecutionContext ctx, String userId) {
    // Only ctx and planId reach the plan service; apiId and userId are not passed on.
    planService.delete(ctx, planId);
  }

  @Override
  public void deleteApi(String apiId, ExecutionContext ctx, String userId) { apiService.delete(ctx, apiId, true); }

  // Declares an oauth2 resource on the A2A proxy by appending it to the API definition's resources.
  @Override
  public void attachGenericOAuthResource(String apiId, A2aOAuth2GenericConfig config, ExecutionContext ctx, String userId) {
    // Builds an enabled resource of type oauth2 and sends it through the same checks and save as
    // the Auth0 variant.
    attachResource(apiId, buildGenericOAuth2Resource(config), ctx, userId);
  }

  @Override
  public void attachAuth0Resource(String apiId, A2aOAuth2Auth0Config config, ExecutionContext ctx, String userId) {
    // Same path as the generic variant, but with the Auth0 resource type and configuration.
    attachResource(apiId, buildAuth0Resource(config), ctx, userId);
  }

  // Removes the named resource from the API definition.
  @Override
  public void detachResource(String apiId, String resourceName, ExecutionContext ctx, String userId) {
    Api api = apiCrudService.get(apiId);
    // Runs before any change, so an API of another type or in another environment throws
    // A2aProxyNotFoundException.
    rejectOutOfScope(apiId, api, ctx);
    // Nothing to do when the definition has no resources or none carries that name.
    if (api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api definition && definition.getResources() != null) {
      // Keeps every resource whose name differs; a resource with a null name is kept, because
      // equals is called on resourceName.
      List<Resource> remaining = definition.getResources().stream().filter(resource -> !resourceName.equals(resource.getName())).toList();
      // Equal sizes mean no name matched, so nothing is saved; if two resources share the name,
      // both are removed.
      if (remaining.size() == definition.getResources().size()) {
        return;
      }
      // Wrapped in an ArrayList because Stream.toList returns an unmodifiable list. If the
      // definition is not v4, or it has no resources, the method returns without a change or an
      // error.
      definition.setResources(new ArrayList<>(remaining));
      updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
      log.info("Removed oauth2 resource '{}' from A2A proxy {}", resourceName, apiId);
    }
  }

  /**
   * Shared by both attach methods. It validates the new resource, appends it to a copy of the
   * list, sets the list and saves; a non-v4 definition throws TechnicalDomainException instead of
   * being skipped as in detach.
   */
  private void attachResource(String apiId, Resource resource, ExecutionContext ctx, String userId) {
    Api api = apiCrudService.get(apiId);
    rejectOutOfScope(apiId, api, ctx);
    if (api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api definition) {
      // A null resource list starts empty. The definition is only touched after both checks pass.
      var resources = definition.getResources() == null ? new ArrayList<Resource>() : new ArrayList<>(definition.getResources());
      rejectUnreferenceable(resource);
      // Disabled resources count as well, so a disabled resource named x still blocks a new x.
      rejectDuplicateName(resources, resource);
      resources.add(resource);
      definition.setResources(resources);
      updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
      log.info("Declared oauth2 resource '{}' of type '{}' on A2A proxy {}", resource.getName(), resource.getType(), apiId);
    } else {
      throw new TechnicalDomainException("A2A proxy " + apiId + " has no readable v4 definition to declare an oauth2 resource on.");
    }
  }

  /** Only an A2A proxy in the caller's environment may be changed; anything else is reported as not found. */
  private static void rejectOutOfScope(String apiId, Api api, ExecutionContext ctx) {
    // The type check comes first, so an API that is both the wrong type and in another environment
    // is logged as a type mismatch.
    if (api.getType() != ApiType.A2A_PROXY) {
      log.warn("Refusing to change {}: expected an A2A proxy but found type {}", apiId, api.getType());
      throw new A2aProxyNotFoundException(apiId);
    }
    // Objects.equals treats two null environment ids as equal.
    if (!Objects.equals(ctx.getEnvironmentId(), api.getEnvironmentId())) {
      log.warn("Refusing to change {}: it belongs to another environment", apiId);
      throw new A2aProxyNotFoundException(apiId);
    }
  }

  /** A declared resource needs a non-blank name a security plan can reference, and it must be enabled.
   *  Name-uniqueness is enforced separately by {@link #rejectDuplicateName}. */
  private static void rejectUnreferenceable(Resource resource) {
    if (resource.getName() == null || resource.getName().isBlank()) {
      log.warn("Refusing to declare an oauth2 resource with no name");
      throw new InvalidA2aProxyRequestException("An oauth2 resource requires a non-blank 'name' for a plan to reference it.");
    }
    if (!resource.isEnabled()) {
      throw new InvalidA2aProxyRequestException(
        "An oauth2 resource must be enabled: the gateway does not resolve a disabled resource, so a plan naming it fails closed.");
    }
  }

  /** Rejects a resource whose name is already declared on the API. */
  private static void rejectDuplicateName(List<Resource> declared, Resource resource) {
    // The comparison is exact and case-sensitive. getName is non-null here because
    // rejectUnreferenceable ran first.
    Optional<Resource> collision = declared.stream().filter(candidate -> resource.getName().equals(candidate.getName())).findFirst();
    if (collision.isPresent()) {
      Resource existing = collision.get();
      log.warn("Refusing to declare oauth2 resource '{}': the API already declares that name", resource.getName());
      throw new InvalidA2aProxyRequestException(
        "This API already declares a resource named '"
          + resource.getName()
          + "' (type '"
          + existing.getType()
          + "', "
          + (existing.isEnabled() ? "enabled" : "disabled, so it is not listed as a declarable resource")
          + "). Choose a different name, or remove that resource on the API's Resources page."
      );
    }
  }

  /**
   * Builds the plugin configuration from the issuer, the introspection endpoint and its HTTP
   * method name, the client credentials and the user info endpoint. It is stored as a JSON string
   * on an enabled resource of type oauth2.
   */
  private Resource buildGenericOAuth2Resource(A2aOAuth2GenericConfig config) {
    var pluginConfig = GenericOAuth2ResourceConfiguration.build(
      config.issuerUrl(),
      config.introspectionEndpoint(),
      config.introspectionEndpointMethod().name(),
      config.credentials().clientId(),
      config.credentials().clientSecret(),
      config.userInfoEndpoint()
    );
    return Resource.builder()
      .name(config.name())
      .type("oauth2")
      .configuration(serializeConfiguration(pluginConfig))
      .enabled(true)
      .build();
  }

  private Resource buildAuth0Resource(A2aOAuth2Auth0Config config) {
    return Resource.builder()
      .name(config.name())
      .type(OAUTH2_AUTH0_RESOURCE_TYPE)
      .configuration(
        serializeConfiguration(Map.of("domain", config.domain(), "audience", config.audience(), "userClaim", "sub"))
      )
      .enabled(true)
      .build();
  }

  @Override
  public void setVisibilityPublic(String apiId, ExecutionContext ctx, String userId) {
    var api = apiCrudService.get(apiId);
    rejectOutOfScope(apiId, api, ctx);
    // Only the visibility changes; the rest of the loaded API is written back as it was loaded.
    api.setVisibility(Api.Visibility.PUBLIC);
    updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
  }

  @Override
  public void startApi(String apiId, ExecutionContext ctx, String userId) {
    // Delegates directly, without the rejectOutOfScope check that the definition-changing methods
    // run.
    apiStateService.start(ctx, apiId, userId);
  }

  @Override
  public void stopApi(String apiId, ExecutionContext ctx, String userId) {
    apiStateService.stop(ctx, apiId, userId);
  }

  // Rewrites the A2A proxy from an imported definition and returns the definition it replaced.
  @Override
  public ResolvedA2aProxyDefinition updateA2aProxyFromImport(
    String apiId,
    ResolvedA2aProxyDefinition definition,
    ExecutionContext ctx,
    String userId
  ) {
    Api api = apiCrudService.get(apiId);
    rejectOutOfScope(apiId, api, ctx);
    // Throws UnsupportedOperationException for a non-V4 definition, before any field is changed.
    var v4Definition = v4DefinitionOf(api);
    // The previous definition is read before anything is overwritten.
    var replaced = currentDefinition(api, v4Definition);
    api.setName(definition.name());
    api.setVersion(definition.version());
    api.setDescription(definition.description());
    // The listener and the endpoint are changed only if they exist; without them the name,
    // version, description and templates are still saved.
    applyImportedListener(v4Definition, definition.contextPath());
    applyImportedEndpoint(v4Definition, definition.targetUrl(), definition.upstreamAuth());
    // The response templates are replaced as a whole by the imported rows.
    v4Definition.setResponseTemplates(ResponseTemplateDefinitionMapper.toDefinition(definition.responseTemplates()));
    updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
    return replaced;
  }

  private static io.gravitee.definition.model.v4.Api v4DefinitionOf(Api api) {
    if (api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api definition) {
      return definition;
    }
    throw new UnsupportedOperationException("A2A proxy " + api.getId() + " does not hold a V4 API definition");
  }

  /** Reads the live connection off the stored definition through the shared reader. */
  private ResolvedA2aProxyDefinition currentDefinition(Api api, io.gravitee.definition.model.v4.Api v4Definition) {
    // The context path, target URL and upstream auth are read from the stored listener and
    // endpoint, and the response templates are mapped back to rows.
    var connection = A2aProxyDefinitionReader.connectionOf(api.getId(), v4Definition, objectMapper);
    return new ResolvedA2aProxyDefinition(
      api.getName(),
      api.getVersion(),
      api.getDescription(),
      connection.contextPath(),
      connection.targetUrl(),
      connection.upstreamAuth(),
      ResponseTemplateDefinitionMapper.toRows(v4Definition.getResponseTemplates())
    );
  }

  /**
   * Replaces the endpoint's JSON configuration with the target and the optional upstream auth; a
   * serialization failure becomes TechnicalDomainException.
   */
  private void writeEndpointConfig(Endpoint endpoint, String targetUrl, @Nullable Map<String, Object> upstreamAuth) {
    try {
      endpoint.setConfiguration(objectMapper.writeValueAsString(buildEndpointConfig(targetUrl, upstreamAuth)));
    } catch (JsonProcessingException e) {
      throw new TechnicalDomainException("Failed to serialize A2A proxy endpoint config: " + e.getMessage(), e);
    }
  }

  /** Replaces the primary path on the existing listener, if there is one. */
  private void applyImportedListener(io.gravitee.definition.model.v4.Api definition, String contextPath) {
    A2aProxyDefinitionReader.firstHttpListener(definition).ifPresent(listener -> ClassicListenerPaths.replacePrimaryPath(listener, contextPath));
  }

  /** Retargets the first endpoint in place, if there is one, using the same write a create uses. */
  private void applyImportedEndpoint(io.gravitee.definition.model.v4.Api definition, String targetUrl, @Nullable Map<String, Object> upstreamAuth) {
    A2aProxyDefinitionReader.firstEndpoint(definition).ifPresent(endpoint -> writeEndpointConfig(endpoint, targetUrl, upstreamAuth));
  }

  /** Updates only the endpoint connection (targetUrl + upstream auth), leaving the rest of the definition as it is. */
  @Override
  public void updateEndpointConnection(String apiId, String targetUrl, @Nullable Map<String, Object> upstreamAuth, ExecutionContext ctx, String userId) {
    Api api = apiCrudService.get(apiId);
    rejectOutOfScope(apiId, api, ctx);
    var definition = v4DefinitionOf(api);
    // With no endpoint nothing is rewritten, but updateV4 still runs.
    A2aProxyDefinitionReader.firstEndpoint(definition).ifPresent(endpoint -> writeEndpointConfig(endpoint, targetUrl, upstreamAuth));
    updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
  }

  private Plan buildPlan(String apiId, CreateA2aProxyPlanCommand plan) {
    // Each call draws a new random id for the plan definition.
    var planId = UuidString.generateRandom();

    var security = new PlanSecurity();
    // The type and the configuration both come from the same sealed value; for example, an ApiKey
    // gives api-key plus its serialized configuration.
    security.setType(apimSecurityType(plan.security()));
    security.setConfiguration(buildPlanSecurityConfiguration(plan.security()));

    var planDefinition = new io.gravitee.definition.model.v4.plan.Plan();
    planDefinition.setId(planId);
    planDefinition.setSecurity(security);
    planDefinition.setMode(PlanMode.STANDARD);
    // New plans start in STANDARD mode and STAGING status.
    planDefinition.setStatus(PlanStatus.STAGING);

    var built = Plan.builder()
      .name(plan.name())
      .description(plan.description())
      .characteristics(plan.characteristics())
      .definitionVersion(DefinitionVersion.V4)
      .planDefinitionHttpV4(planDefinition)
      .validation(toApimValidationType(plan.validation()))
      .commentRequired(plan.commentRequired())
      .apiType(ApiType.A2A_PROXY)
      .build();
    // PlanDetailsAdapter then applies the requested details on top of the built plan.
    return PlanDetailsAdapter.applyRequested(built, plan);
  }

  private static Plan.PlanValidationType toApimValidationType(PlanValidation validation) {
    // There is no default branch, so a new PlanValidation constant does not compile until it is
    // mapped here.
    return switch (validation) {
      case AUTO -> Plan.PlanValidationType.AUTO;
      case MANUAL -> Plan.PlanValidationType.MANUAL;
    };
  }

  /**
   * Maps the sealed {@link A2aProxyPlanSecurity} to the APIM plan security type id.
   */
  private static String apimSecurityType(A2aProxyPlanSecurity security) {
    // The sealed type makes this switch exhaustive; a new variant must be added both here and in
    // buildPlanSecurityConfiguration.
    return switch (security) {
      case A2aProxyPlanSecurity.KeyLess ignored -> KEY_LESS_SECURITY;
      case A2aProxyPlanSecurity.ApiKey ignored -> API_KEY_SECURITY;
      case A2aProxyPlanSecurity.Jwt ignored -> JWT_SECURITY;
      case A2aProxyPlanSecurity.OAuth2 ignored -> OAUTH2_SECURITY;
      case A2aProxyPlanSecurity.Mtls ignored -> MTLS_SECURITY;
    };
  }

  @Override
  public String planSecurityConfiguration(A2aProxyPlanSecurity security) {
    // Gives callers the same JSON that createPlan stores for a new plan with this security.
    return buildPlanSecurityConfiguration(security);
  }

  private String buildPlanSecurityConfiguration(A2aProxyPlanSecurity security) {
    return switch (security) {
      // KeyLess and Mtls carry no configuration and store {}; ApiKey, Jwt and OAuth2 serialize
      // their own configuration objects.
      case A2aProxyPlanSecurity.KeyLess ignored -> EMPTY_JSON;
      case A2aProxyPlanSecurity.ApiKey apiKey -> serializeConfiguration(apiKey.configuration());
      case A2aProxyPlanSecurity.Jwt jwt -> serializeConfiguration(jwt.configuration());
      case A2aProxyPlanSecurity.OAuth2 oauth2 -> serializeConfiguration(oauth2.configuration());
      case A2aProxyPlanSecurity.Mtls ignored -> EMPTY_JSON;
    };
  }

  private String serializeConfiguration(Object configuration) {
    try {
      return objectMapper.writeValueAsString(configuration);
    } catch (JsonProcessingException e) {
      // Also used for oauth2 resource configuration; any failure here surfaces as
      // IllegalStateException.
      throw new IllegalStateException("Unable to serialize plan security configuration", e);
    }
  }

  private HttpListener buildListener(CreateA2aProxyCommand command) {
    var path = new Path();
    // The listener gets a single path, the command's context path, which the import later replaces
    // through replacePrimaryPath.
    path.setPath(command.contextPath());

    var entrypoint = new Entrypoint();
    // There is one entrypoint, of the a2a-proxy type, with an empty JSON configuration.
    entrypoint.setType(A2A_PROXY_TYPE);
    entrypoint.setConfiguration(EMPTY_JSON);

    var listener = new HttpListener();
    listener.setPaths(List.of(path));
    listener.setEntrypoints(List.of(entrypoint));
    return listener;
  }

  /** The endpoint configuration is stored as a JSON string. */
  private EndpointGroup buildEndpointGroup(CreateA2aProxyCommand command) {
    var endpointConfig = buildEndpointConfig(command.targetUrl(), command.upstreamAuth());

    var endpoint = new Endpoint();
    // This is the only endpoint, with weight 1, in the group named default-group; import and
    // connection updates retarget it in place through firstEndpoint.
    endpoint.setName("default");
    endpoint.setType(A2A_PROXY_TYPE);
    endpoint.setWeight(1);
    try {
      endpoint.setConfiguration(objectMapper.writeValueAsString(endpointConfig));
    } catch (JsonProcessingException e) {
      throw new TechnicalDomainException("Failed to serialize A2A proxy endpoint config: " + e.getMessage(), e);
    }

    var group = new EndpointGroup();
    group.setName("default-group");
    group.setType(A2A_PROXY_TYPE);
    group.setEndpoints(List.of(endpoint));
    return group;
  }

  private Map<String, Object> buildEndpointConfig(String targetUrl, @Nullable Map<String, Object> upstreamAuth) {
    var endpointConfig = new HashMap<String, Object>();
    // When upstreamAuth is null, only the target key is written, so the stored JSON leaves out
    // upstreamAuth instead of holding a null.
    endpointConfig.put("target", targetUrl);
    // upstreamAuth is passed through as given.
    if (upstreamAuth != null) {
      endpointConfig.put("upstreamAuth", upstreamAuth);
    }
    return endpointConfig;
  }
}
