/*
 * Writes MCP proxies into the API management layer as v4 HTTP APIs of type MCP_PROXY, each built
 * with one HTTP listener carrying an mcp-proxy entrypoint and one endpoint group holding a single
 * default endpoint. Plans get a security type and a JSON configuration derived from the plan
 * security variant, and OAuth resources are attached to the API by name, which those plan
 * configurations then reference. Most update methods share one pattern: load the Api through
 * ApiCrudService, require its definition to be a v4 Api, mutate it in place, then persist once
 * through UpdateApiDomainService.updateV4 with audit info built from the context and user.
 * Entrypoint and endpoint configurations are stored as JSON strings, so each edit parses them into
 * a map, rewrites keys such as target, upstreamAuth and the protocol versions, and serializes them
 * back with the shared ObjectMapper. Delete, start and stop go straight to the platform services.
 */
package com.mineza.gamma.module.aim.infra.service_provider.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyPlanCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2Auth0Config;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2GenericPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpProtocolVersionPolicy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.mcp.model.ResolvedMcpProxyDefinition;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpWriterPort;
import com.mineza.gamma.module.aim.infra.adapter.deployable.CorsDefinitionMapper;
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
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.core.plan.model.PlanUpdates;
import io.gravitee.apim.core.plan.use_case.CreatePlanUseCase;
import io.gravitee.apim.core.plan.use_case.UpdatePlanUseCase;
import io.gravitee.definition.model.DefinitionVersion;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.execution.FlowExecution;
import io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;
import io.gravitee.definition.model.v4.plan.PlanMode;
import io.gravitee.definition.model.v4.plan.PlanSecurity;
import io.gravitee.definition.model.v4.plan.PlanStatus;
import io.gravitee.definition.model.v4.resource.Resource;
import io.gravitee.rest.api.model.v4.connector.ConnectorPluginEntity;
import io.gravitee.rest.api.model.v4.plan.GenericPlanEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.UuidString;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;
import io.gravitee.rest.api.service.v4.ApiService;
import io.gravitee.rest.api.service.v4.ApiStateService;
import io.gravitee.rest.api.service.v4.EndpointConnectorPluginService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ApimMcpProxyWriter implements ApimMcpWriterPort {

    /**
     * Used as the type of the entrypoint, the endpoint and the endpoint group; mcpProxyEndpoint
     * matches endpoints by this value when locating the one to edit.
     */
    private static final String MCP_PROXY_TYPE = "mcp-proxy";
    /**
     * Key for the list of protocol versions, written both into entrypoint configurations and into
     * the endpoint configuration.
     */
    private static final String SUPPORTED_PROTOCOL_VERSIONS = "supportedProtocolVersions";
    /**
     * Endpoint configuration key holding the single highest endpoint protocol version.
     */
    private static final String PROTOCOL_VERSION = "protocolVersion";
    /**
     * Plan security type strings returned by apimSecurityType; the JWT and mTLS ones are visible
     * to the rest of this package.
     */
    private static final String API_KEY_SECURITY = "api-key";
    static final String JWT_SECURITY = "jwt";
    static final String MTLS_SECURITY = "mtls";

    /** Standard OIDC scopes required on plans secured by {@link McpProxyPlanSecurity.OAuth2Am}. */
    public static final List<String> MCP_STANDARD_SCOPES = List.of("openid", "profile", "email", "offline_access");

    /**
     * Creation use cases: createApi is the only caller of the first and createPlan of the second.
     */
    private final CreateHttpApiUseCase createHttpApiUseCase;
    private final CreatePlanUseCase createPlanUseCase;
    private final ApiService apiService;
    private final ApiStateService apiStateService;
    /**
     * Loads the stored Api that the in-place update methods mutate before handing it to
     * updateApiDomainService.
     */
    private final ApiCrudService apiCrudService;
    private final UpdateApiDomainService updateApiDomainService;
    private final PlanCrudService planCrudService;
    private final UpdatePlanUseCase updatePlanUseCase;
    /**
     * Resolves the endpoint connector by group type and validates shared configuration in
     * validatedSharedConfiguration.
     */
    private final EndpointConnectorPluginService endpointConnectorPluginService;
    /**
     * Serializes and parses every plugin configuration, since the definition model keeps them as
     * JSON strings.
     */
    private final ObjectMapper objectMapper;

    @Override
    public CreatedApi createApi(CreateMcpProxyCommand command, ExecutionContext ctx, String userId) {
        var auditInfo = AuditInfoFactory.of(ctx, userId);

        // The API is always created PRIVATE with a V4 definition; setVisibilityPublic changes that
        // later. Empty tags become null, otherwise a LinkedHashSet keeps the command's order and
        // drops duplicates; flows are copied into a new list.
        var newHttpApi = NewHttpApi.builder()
            .id(command.id())
            .name(command.name())
            .description(command.description())
            .apiVersion(command.version())
            .type(ApiType.MCP_PROXY)
            .definitionVersion(DefinitionVersion.V4)
            .visibility(Api.Visibility.PRIVATE)
            .listeners(List.of(buildListener(command)))
            .endpointGroups(List.of(buildEndpointGroup(command)))
            .flowExecution(command.flowExecution())
            .flows(new ArrayList<>(command.flows()))
            .tags(command.tags().isEmpty() ? null : new LinkedHashSet<>(command.tags()))
            .build();

        // The returned id is read from the use case result rather than from the command.
        var result = createHttpApiUseCase.execute(new CreateHttpApiUseCase.Input(newHttpApi, auditInfo));
        return new CreatedApi(result.api().getId());
    }

    @Override
    public CreatedPlan createPlan(String apiId, CreateMcpProxyPlanCommand plan, ExecutionContext ctx, String userId) {
        var auditInfo = AuditInfoFactory.of(ctx, userId);

        // The plan's own flows, followed by the flows emulating its restrictions.
        var flows = new ArrayList<>(plan.flows());
        // PlanRestrictionsFlowAdapter.created turns the requested restrictions into flows for an
        // MCP_PROXY API, using the shared ObjectMapper.
        flows.addAll(PlanRestrictionsFlowAdapter.created(plan.restrictions(), ApiType.MCP_PROXY, objectMapper));

        // Both lambdas ignore the API argument the use case passes; buildPlan generates a fresh
        // random definition id each time it runs.
        var result = createPlanUseCase.execute(new CreatePlanUseCase.Input(
            apiId,
            api -> buildPlan(apiId, plan),
            api -> flows,
            auditInfo
        ));
        return new CreatedPlan(result.id());
    }

    @Override
    public void updateApiFlows(String apiId, @Nullable FlowExecution flowExecution, List<Flow> flows, ExecutionContext ctx, String userId) {
        var api = apiCrudService.get(apiId);
        // Only a v4 definition holds v4 flows and a flow execution; any other definition type is
        // rejected before anything changes.
        if (!(api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api definition)) {
            throw new UnsupportedOperationException("Unsupported API definition type");
        }
        // A null flow execution resets to a default FlowExecution instead of keeping the previous
        // one, so callers that omit it lose any earlier mode.
        definition.setFlowExecution(flowExecution == null ? new FlowExecution() : flowExecution);
        // Copied so later changes to the caller's list do not reach the stored definition.
        definition.setFlows(new ArrayList<>(flows));
        updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
    }

    @Override
    public void updatePlanFlows(String apiId, String planId, List<Flow> flows, ExecutionContext ctx, String userId) {
        // The plan is looked up by id within this API's reference; if it is not found, a
        // TechnicalDomainException is raised rather than a request error.
        var existing = planCrudService
            .findByPlanIdAndReferenceIdAndReferenceType(planId, apiId, GenericPlanEntity.ReferenceType.API.name())
            .orElseThrow(() -> new TechnicalDomainException(
                "Plan [" + planId + "] of MCP proxy [" + apiId + "] is gone"
            ));

        // May be null; the builder below then leaves tags, selection rule and security
        // configuration null.
        var definition = existing.getPlanDefinitionHttpV4();

        // Only the flows change: every other attribute is copied from the existing plan, with tags,
        // selection rule and security configuration taken from its v4 definition.
        var updates = PlanUpdates
            .builder()
            .id(existing.getId())
            .name(existing.getName())
            .crossId(existing.getCrossId())
            .description(existing.getDescription())
            .commentRequired(existing.isCommentRequired())
            .commentMessage(existing.getCommentMessage())
            .generalConditions(existing.getGeneralConditions())
            .excludedGroups(existing.getExcludedGroups())
            .characteristics(existing.getCharacteristics())
            .order(existing.getOrder())
            .tags(definition == null ? null : definition.getTags())
            .selectionRule(definition == null ? null : definition.getSelectionRule())
            .securityConfiguration(
                (definition == null || definition.getSecurity() == null) ? null : definition.getSecurity().getConfiguration()
            )
            .validation(existing.getValidation())
            .referenceId(existing.getReferenceId())
            .referenceType(GenericPlanEntity.ReferenceType.API)
            .build();

        // Copied so the flow provider returns a list independent of the caller's.
        var newFlows = new ArrayList<>(flows);
        updatePlanUseCase.execute(
            UpdatePlanUseCase.Input
                .builder()
                .planToUpdate(updates)
                .flowProvider(api -> newFlows)
                .apiId(apiId)
                .auditInfo(AuditInfoFactory.of(ctx, userId))
                .build()
        );
    }

    @Override
    public void deleteApi(String apiId, ExecutionContext ctx, String userId) {
        // The user id is not passed on; deletion runs under the execution context alone.
        apiService.delete(ctx, apiId, true);
    }

    @Override
    public void setVisibilityPublic(String apiId, ExecutionContext ctx, String userId) {
        var api = apiCrudService.get(apiId);
        // Only the visibility changes, but the whole Api loaded just above is what gets persisted.
        api.setVisibility(Api.Visibility.PUBLIC);
        updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
    }

    @Override
    public void startApi(String apiId, ExecutionContext ctx, String userId) {
        // State changes go through ApiStateService rather than updateApiDomainService and receive
        // the user id directly.
        apiStateService.start(ctx, apiId, userId);
    }

    @Override
    public void stopApi(String apiId, ExecutionContext ctx, String userId) {
        apiStateService.stop(ctx, apiId, userId);
    }

    /**
     * Builds a plan in STAGING status and STANDARD mode whose v4 definition gets a new random id;
     * the outer Plan receives no id here.
     */
    private Plan buildPlan(String apiId, CreateMcpProxyPlanCommand plan) {
        var planId = UuidString.generateRandom();
        var security = new PlanSecurity();
        // The type is resolved before the configuration, so an Unsupported variant throws here and
        // the configuration switch is never reached.
        security.setType(apimSecurityType(plan.security()));
        security.setConfiguration(buildPlanSecurityConfiguration(plan.security()));

        var planDefinition = io.gravitee.definition.model.v4.plan.Plan
            .builder()
            .id(planId)
            .name(plan.name())
            .security(security)
            .mode(PlanMode.STANDARD)
            .status(PlanStatus.STAGING)
            .build();

        var built = Plan
            .builder()
            .name(plan.name())
            .description(plan.description())
            .characteristics(plan.characteristics())
            .validation(toApimValidationType(plan.validation()))
            .commentRequired(plan.commentRequired())
            .definitionVersion(DefinitionVersion.V4)
            .planDefinitionHttpV4(planDefinition)
            .apiType(ApiType.MCP_PROXY)
            .build();
        return PlanDetailsAdapter.applyRequested(built, plan);
    }

    /**
     * Switch expression over PlanValidation's two constants without a default, so a new constant
     * makes this fail to compile until it is mapped.
     */
    private static Plan.PlanValidationType toApimValidationType(PlanValidation validation) {
        return switch (validation) {
            case AUTO -> Plan.PlanValidationType.AUTO;
            case MANUAL -> Plan.PlanValidationType.MANUAL;
        };
    }

    @Override
    public void attachAmOAuthResource(
        String apiId,
        String amGatewayUrl,
        String securityDomain,
        String clientId,
        String clientSecret,
        String resourceName,
        ExecutionContext ctx,
        String userId
    ) {
        attachResource(apiId, buildOauth2AmResource(resourceName, amGatewayUrl, securityDomain, clientId, clientSecret), ctx, userId);
    }

    /**
     * Configuration for an oauth2-am-resource: the user comes from the sub claim, the version is
     * fixed at V3_X, and token introspection uses the client credentials. The resource name is
     * what OAuth2Am plan configurations reference as oauthResource.
     */
    private Resource buildOauth2AmResource(String resourceName, String amGatewayUrl, String securityDomain, String clientId, String clientSecret) {
        var config = new HashMap<String, Object>();
        config.put("serverURL", amGatewayUrl);
        config.put("securityDomain", securityDomain);
        config.put("clientId", clientId);
        config.put("clientSecret", clientSecret);
        config.put("userClaim", "sub");
        config.put("version", "V3_X");
        config.put("introspectionEndpointCheckTokenWithClientCredentials", true);

        return Resource
            .builder()
            .name(resourceName)
            .type("oauth2-am-resource")
            .configuration(serializeConfiguration(config))
            .enabled(true)
            .build();
    }

    @Override
    public void attachGenericOAuthResource(String apiId, McpOAuth2GenericPlanConfig config, ExecutionContext ctx, String userId) {
        attachResource(apiId, buildGenericOAuth2Resource(config), ctx, userId);
    }

    /**
     * The map comes from GenericOAuth2ResourceConfiguration, with the introspection method enum
     * passed by its name. The resource takes the config's name, which OAuth2Generic plan
     * configurations reference as oauthResource and replaceGenericOAuthResource later looks up.
     */
    private Resource buildGenericOAuth2Resource(McpOAuth2GenericPlanConfig config) {
        Map<String, Object> pluginConfig = GenericOAuth2ResourceConfiguration.build(
            config.issuerUrl(),
            config.introspectionEndpoint(),
            config.introspectionEndpointMethod().name(),
            config.clientId(),
            config.clientSecret(),
            config.userInfoEndpoint()
        );

        return Resource
            .builder()
            .name(config.name())
            .type("oauth2")
            .configuration(serializeConfiguration(pluginConfig))
            .enabled(true)
            .build();
    }

    @Override
    public void replaceGenericOAuthResource(String apiId, McpOAuth2GenericPlanConfig config, ExecutionContext ctx, String userId) {
        var api = apiCrudService.get(apiId);
        if (!(api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api definition)) {
            throw new UnsupportedOperationException("Unsupported API definition type");
        }
        // Works on a copy of the resource list and swaps the entry at the same position; a null
        // list becomes empty, so the lookup below then fails with the no-resource error.
        var resources = definition.getResources() == null ? new ArrayList<Resource>() : new ArrayList<>(definition.getResources());
        // Throws if no resource has that name or the named one is not of type oauth2; in both
        // cases nothing is persisted.
        var index = indexOfGenericOAuthResource(resources, config.name());
        resources.set(index, buildGenericOAuth2Resource(config));
        definition.setResources(resources);
        updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
    }

    /**
     * Returns the position of the first resource with the given name, and that first name match
     * decides: if it is not of type oauth2 the request is rejected even when a later entry of the
     * same name is. Example: for [a of type oauth2-am-resource, b of type oauth2], name b returns
     * 1, name a throws the type error, name c throws the not-found error.
     */
    private static int indexOfGenericOAuthResource(List<Resource> declared, String name) {
        for (var i = 0; i < declared.size(); i++) {
            var existing = declared.get(i);
            if (!name.equals(existing.getName())) {
                continue;
            }
            if (!"oauth2".equals(existing.getType())) {
                throw new InvalidMcpProxyRequestException(
                    "This MCP proxy declares the resource named '" +
                        name +
                        "' with type '" +
                        existing.getType() +
                        "', not as a generic OAuth2 provider; it cannot be replaced from a generic provider declaration."
                );
            }
            return i;
        }
        throw new InvalidMcpProxyRequestException("This MCP proxy declares no resource named '" + name + "' to replace.");
    }

    @Override
    public void attachAuth0Resource(String apiId, McpOAuth2Auth0Config config, ExecutionContext ctx, String userId) {
        attachResource(apiId, buildAuth0Resource(config), ctx, userId);
    }

    /**
     * Configuration carries the domain and audience from the config and fixes userClaim to sub.
     * Map.of rejects null values, so a null domain or audience throws NullPointerException before
     * serialization.
     */
    private Resource buildAuth0Resource(McpOAuth2Auth0Config config) {
        return Resource
            .builder()
            .name(config.name())
            .type("oauth2-auth0")
            .configuration(serializeConfiguration(Map.of("domain", config.domain(), "audience", config.audience(), "userClaim", "sub")))
            .enabled(true)
            .build();
    }

    /**
     * Shared by the three attach methods: appends to a copy of the resource list after rejecting a
     * name already used, then persists once. The check compares names only, so an oauth2 resource
     * named like an existing oauth2-auth0 resource is rejected as well.
     */
    private void attachResource(String apiId, Resource resource, ExecutionContext ctx, String userId) {
        var api = apiCrudService.get(apiId);
        if (!(api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api definition)) {
            throw new UnsupportedOperationException("Unsupported API definition type");
        }
        var resources = definition.getResources() == null ? new ArrayList<Resource>() : new ArrayList<>(definition.getResources());
        rejectDuplicateName(resources, resource);
        resources.add(resource);
        definition.setResources(resources);
        updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
    }

    /**
     * Names compare exactly with String.equals, so names differing only in case are distinct; the
     * new resource's name must be non-null or the comparison throws.
     */
    private static void rejectDuplicateName(List<Resource> declared, Resource resource) {
        declared
            .stream()
            .filter(existing -> resource.getName().equals(existing.getName()))
            .findFirst()
            .ifPresent(existing -> {
                throw new InvalidMcpProxyRequestException(
                    "This MCP proxy already declares a resource named '" +
                        resource.getName() +
                        "' (type '" +
                        existing.getType() +
                        "'). Choose a different name, or remove that resource on the proxy's Resources page."
                );
            });
    }

    private static String apimSecurityType(McpProxyPlanSecurity security) {
        // The APIM plan security type; every OAuth 2.0 variant shares the "oauth2" policy and only
        // the configuration differs.
        return switch (security) {
            // With no default branch, the compiler requires these cases to cover every
            // McpProxyPlanSecurity subtype, so a new variant must be mapped here and in
            // buildPlanSecurityConfiguration.
            case McpProxyPlanSecurity.ApiKey ignored -> API_KEY_SECURITY;
            case McpProxyPlanSecurity.OAuth2Am ignored -> "oauth2";
            case McpProxyPlanSecurity.OAuth2Generic ignored -> "oauth2";
            case McpProxyPlanSecurity.OAuth2Auth0 ignored -> "oauth2";
            case McpProxyPlanSecurity.OAuth2 ignored -> "oauth2";
            // Keyless maps to key-less; Unsupported throws the same IllegalArgumentException as
            // the configuration switch.
            case McpProxyPlanSecurity.Keyless ignored -> "key-less";
            case McpProxyPlanSecurity.Jwt ignored -> JWT_SECURITY;
            case McpProxyPlanSecurity.Mtls ignored -> MTLS_SECURITY;
            case McpProxyPlanSecurity.Unsupported u -> throw unsupported(u);
        };
    }

    @Override
    public String planSecurityConfiguration(McpProxyPlanSecurity security) {
        return buildPlanSecurityConfiguration(security);
    }

    private String buildPlanSecurityConfiguration(McpProxyPlanSecurity security) {
        return switch (security) {
            case McpProxyPlanSecurity.ApiKey apiKey -> serializeConfiguration(apiKey.configuration());
            // Example: resource am with configured scopes [read] gives oauthResource am and
            // requiredScopes [openid, profile, email, offline_access, read]. Configured scopes
            // already in the standard list are appended again rather than de-duplicated.
            case McpProxyPlanSecurity.OAuth2Am oauth2Am -> {
                var config = new HashMap<String, Object>();
                config.put("oauthResource", oauth2Am.resourceName());
                // Standard OIDC scopes plus the configured ones.
                var scopes = new ArrayList<>(MCP_STANDARD_SCOPES);
                // Null configured scopes leave only the four standard ones required.
                if (oauth2Am.configuration().scopes() != null) {
                    scopes.addAll(oauth2Am.configuration().scopes());
                }
                config.put("requiredScopes", scopes);
                yield serializeConfiguration(config);
            }
            // These plans only point at the resource by name; issuer, domain and credentials live
            // in the resource attached by attachGenericOAuthResource or attachAuth0Resource.
            case McpProxyPlanSecurity.OAuth2Generic generic -> serializeConfiguration(
                Map.of("oauthResource", generic.configuration().name())
            );
            case McpProxyPlanSecurity.OAuth2Auth0 auth0 -> serializeConfiguration(Map.of("oauthResource", auth0.configuration().name()));
            case McpProxyPlanSecurity.OAuth2 oauth2 -> serializeConfiguration(oauth2.configuration());
            // Keyless and mTLS plans store an empty JSON object as configuration.
            case McpProxyPlanSecurity.Keyless ignored -> "{}";
            case McpProxyPlanSecurity.Jwt jwt -> serializeConfiguration(jwt.configuration());
            case McpProxyPlanSecurity.Mtls ignored -> "{}";
            case McpProxyPlanSecurity.Unsupported u -> throw unsupported(u);
        };
    }

    /**
     * Built here and thrown from both security switches, so an unsupported variant always reports
     * its policyLabel with the same message.
     */
    static IllegalArgumentException unsupported(McpProxyPlanSecurity.Unsupported security) {
        return new IllegalArgumentException(
            "Plans secured by '" + security.policyLabel() + "' cannot be written by this module"
        );
    }

    /**
     * Used for plan security and resource configurations; a Jackson failure becomes an
     * IllegalStateException, whereas listener and endpoint serialization elsewhere wraps failures
     * in TechnicalDomainException.
     */
    private String serializeConfiguration(Object configuration) {
        try {
            return objectMapper.writeValueAsString(configuration);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to serialize plan security configuration", e);
        }
    }

    /**
     * One HTTP listener with a single path equal to the command's context path and a single
     * mcp-proxy entrypoint.
     */
    private HttpListener buildListener(CreateMcpProxyCommand command) {
        var path = new Path();
        path.setPath(command.contextPath());

        var entrypoint = new Entrypoint();
        entrypoint.setType(MCP_PROXY_TYPE);
        try {
            // Entrypoint configuration: { "supportedProtocolVersions": [...] }.
            entrypoint.setConfiguration(
                objectMapper.writeValueAsString(
                    Map.of(SUPPORTED_PROTOCOL_VERSIONS, McpProtocolVersionPolicy.sortedValues(command.entrypointProtocolVersions()))
                )
            );
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to serialize MCP proxy entrypoint config: " + e.getMessage(), e);
        }

        var listener = new HttpListener();
        listener.setPaths(List.of(path));
        listener.setEntrypoints(List.of(entrypoint));
        // CORS and request validation are set only when the command provides them; toDefinition
        // receives null as the existing CORS here, while updateFromImport passes the listener's
        // current one.
        if (command.cors() != null) {
            listener.setCors(CorsDefinitionMapper.toDefinition(command.cors(), null));
        }
        if (command.rejectNullByte() != null) {
            listener.setRequestValidation(CorsDefinitionMapper.toRequestValidation(command.rejectNullByte()));
        }
        return listener;
    }

    /**
     * A single endpoint named default with weight 1 inside a group named default-group, both of
     * type mcp-proxy; updateEndpointConnection and updateProtocolVersions later edit this first
     * endpoint of the first group.
     */
    private EndpointGroup buildEndpointGroup(CreateMcpProxyCommand command) {
        var endpointConfig = buildEndpointConfig(command);

        var endpoint = new Endpoint();
        endpoint.setName("default");
        endpoint.setType(MCP_PROXY_TYPE);
        endpoint.setWeight(1);
        try {
            endpoint.setConfiguration(objectMapper.writeValueAsString(endpointConfig));
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to serialize MCP proxy endpoint config: " + e.getMessage(), e);
        }

        var group = new EndpointGroup();
        group.setName("default-group");
        group.setType(MCP_PROXY_TYPE);
        group.setEndpoints(List.of(endpoint));
        return group;
    }

    @Override
    public void updateEndpointConnection(
        String apiId,
        String serverUrl,
        @Nullable Map<String, Object> upstreamAuth,
        @Nullable Map<String, Object> sharedConfiguration,
        ExecutionContext ctx,
        String userId
    ) {
        var api = apiCrudService.get(apiId);
        if (!(api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api definition)) {
            throw new UnsupportedOperationException("Unsupported API definition type");
        }
        // Only the first endpoint of the first group is edited; with no groups nothing changes,
        // yet the API is still saved below.
        var groups = definition.getEndpointGroups();
        if (groups != null && !groups.isEmpty()) {
            var group = groups.get(0);
            var endpoint = group.getEndpoints().get(0);
            // Other keys such as protocolVersion and supportedProtocolVersions are kept; only
            // target and upstreamAuth are rewritten, and a null upstreamAuth removes the key
            // rather than storing null.
            var config = readEndpointConfig(endpoint.getConfiguration());
            config.put("target", serverUrl);
            if (upstreamAuth != null) {
                config.put("upstreamAuth", upstreamAuth);
            } else {
                config.remove("upstreamAuth");
            }
            try {
                endpoint.setConfiguration(objectMapper.writeValueAsString(config));
                // The group's shared configuration is replaced only after the endpoint connector validated it.
                if (sharedConfiguration != null) {
                    // If validation throws, updateV4 is never reached, so the stored API keeps its
                    // previous endpoint and group configuration.
                    group.setSharedConfiguration(validatedSharedConfiguration(group.getType(), sharedConfiguration));
                }
            } catch (JsonProcessingException e) {
                throw new TechnicalDomainException("Failed to serialize MCP proxy endpoint config: " + e.getMessage(), e);
            }
            // Applied to the edited group after both the endpoint and any shared configuration
            // change, and only when a group exists.
            ApimMcpStudioWriter.inheritGroupSettings(group);
        }
        updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
    }

    /**
     * Returns a mutable HashMap so callers can put and remove keys, starting empty for null or
     * blank JSON; it is also used for entrypoint configurations. Parse failures become
     * TechnicalDomainException.
     */
    private Map<String, Object> readEndpointConfig(@Nullable String json) {
        if (json == null || json.isBlank()) {
            return new HashMap<>();
        }
        try {
            return new HashMap<>(objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {}));
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to parse MCP proxy endpoint config: " + e.getMessage(), e);
        }
    }

    @Override
    public ResolvedMcpProxyDefinition updateFromImport(String apiId, ResolvedMcpProxyDefinition definition, ExecutionContext ctx, String userId) {
        var api = apiCrudService.get(apiId);
        if (!(api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api v4Definition)) {
            throw new UnsupportedOperationException("Unsupported API definition type");
        }

        // The previous configuration is returned so that the caller can roll back.
        var replaced = currentDefinition(api, v4Definition);

        // Checked before any change, so a missing endpoint leaves the API untouched.
        var serverUrl = definition.serverUrl();
        // A null server URL leaves the endpoint alone; otherwise mcpProxyEndpoint must find an
        // endpoint of type mcp-proxy in some group.
        var endpoint = serverUrl == null
            ? null
            : mcpProxyEndpoint(v4Definition).orElseThrow(() ->
                new InvalidMcpProxyRequestException(
                    "This MCP proxy has no mcp-proxy endpoint, so the file's server URL cannot be applied to it. Import the file as a new proxy instead."
                )
            );

        // Only identity, listener and upstream are overwritten; flows and resources stay as they are.
        api.setName(definition.name());
        // Only the Api's name, version and description are set from the import.
        api.setVersion(definition.version());
        api.setDescription(definition.description());
        // With no HTTP listener, the imported path, CORS and null-byte setting are dropped without
        // error.
        firstHttpListener(v4Definition).ifPresent(listener -> {
            // Context path, CORS and null-byte rejection follow the import; other listener attributes are kept.
            ClassicListenerPaths.replacePrimaryPath(listener, definition.contextPath());
            if (definition.cors() != null) {
                // The mapper receives the listener's current CORS alongside the imported one.
                listener.setCors(CorsDefinitionMapper.toDefinition(definition.cors(), listener.getCors()));
            }
            if (definition.rejectNullByte() != null) {
                listener.setRequestValidation(CorsDefinitionMapper.toRequestValidation(definition.rejectNullByte()));
            }
        });
        if (endpoint != null) {
            // Keeps the endpoint's other keys, rewrites target, and removes upstreamAuth when the
            // import has none.
            writeEndpointConfig(endpoint, serverUrl, definition.upstreamAuth());
        }
        updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
        // Callers get the state captured before any mutation.
        return replaced;
    }

    /**
     * The proxy's current configuration in file terms, returned by {@link #updateFromImport} for rollback.
     */
    private ResolvedMcpProxyDefinition currentDefinition(Api api, io.gravitee.definition.model.v4.Api v4Definition) {
        var listener = firstHttpListener(v4Definition);
        var path = listener
            .map(HttpListener::getPaths)
            .filter(paths -> paths != null && !paths.isEmpty())
            .map(paths -> paths.get(0).getPath())
            .orElseThrow(() ->
                new TechnicalDomainException("MCP proxy " + api.getId() + " declares no HTTP listener path to keep for rollback.")
            );
        var endpoint = mcpProxyEndpoint(v4Definition);
        String serverUrl = null;
        Map<String, Object> upstreamAuth = null;
        // Server URL and upstream auth stay null when there is no mcp-proxy endpoint or its
        // configuration lacks those keys.
        if (endpoint.isPresent()) {
            var config = readEndpointConfig(endpoint.get());
            serverUrl = (String) config.get("target");
            upstreamAuth = (Map<String, Object>) config.get("upstreamAuth");
        }
        // CORS is converted back only when present, combined with the request validation; the
        // null-byte flag is null when no request validation is set.
        var cors = listener.map(HttpListener::getCors).orElse(null);
        var requestValidation = listener.map(HttpListener::getRequestValidation).orElse(null);
        return new ResolvedMcpProxyDefinition(
            api.getName(),
            api.getVersion(),
            api.getDescription(),
            path,
            serverUrl,
            upstreamAuth,
            cors == null ? null : CorsDefinitionMapper.toConfiguration(cors, requestValidation),
            requestValidation == null ? null : requestValidation.isRejectNullByte()
        );
    }

    /**
     * May return an immutable empty map, and is used only where the result is read, in
     * currentDefinition.
     */
    private Map<String, Object> readEndpointConfig(Endpoint endpoint) {
        if (endpoint.getConfiguration() == null || endpoint.getConfiguration().isBlank()) {
            return Map.of();
        }
        try {
            return objectMapper.readValue(endpoint.getConfiguration(), new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to read MCP proxy endpoint config: " + e.getMessage(), e);
        }
    }

    /**
     * Same target and upstreamAuth rewrite as updateEndpointConnection, without touching the
     * group's shared configuration.
     */
    private void writeEndpointConfig(Endpoint endpoint, String serverUrl, @Nullable Map<String, Object> upstreamAuth) {
        try {
            var config = readEndpointConfig(endpoint.getConfiguration());
            config.put("target", serverUrl);
            if (upstreamAuth != null) {
                config.put("upstreamAuth", upstreamAuth);
            } else {
                config.remove("upstreamAuth");
            }
            endpoint.setConfiguration(objectMapper.writeValueAsString(config));
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to serialize MCP proxy endpoint config: " + e.getMessage(), e);
        }
    }

    /**
     * First listener that is an HttpListener, in declaration order; a null list yields empty.
     */
    private static Optional<HttpListener> firstHttpListener(io.gravitee.definition.model.v4.Api definition) {
        return definition.getListeners() == null
            ? Optional.empty()
            : definition.getListeners().stream().filter(HttpListener.class::isInstance).map(HttpListener.class::cast).findFirst();
    }

    /**
     * Searches every group in order, skipping those with null endpoints, and returns the first
     * endpoint whose type is mcp-proxy regardless of the group's type.
     */
    private static Optional<Endpoint> mcpProxyEndpoint(io.gravitee.definition.model.v4.Api definition) {
        return definition.getEndpointGroups() == null
            ? Optional.empty()
            : definition
                .getEndpointGroups()
                .stream()
                .filter(g -> g.getEndpoints() != null)
                .flatMap(g -> g.getEndpoints().stream())
                .filter(endpoint -> MCP_PROXY_TYPE.equals(endpoint.getType()))
                .findFirst();
    }

    @Override
    public void updateEntrypoints(String apiId, String contextPath, ExecutionContext ctx, String userId) {
        var api = apiCrudService.get(apiId);
        if (!(api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api definition)) {
            throw new UnsupportedOperationException("Unsupported API definition type");
        }
        // Every HTTP listener gets its path list replaced by a single path, discarding any
        // additional paths, whereas updateFromImport goes through
        // ClassicListenerPaths.replacePrimaryPath; non-HTTP listeners are left alone.
        var listeners = definition.getListeners();
        if (listeners != null) {
            for (var listener : listeners) {
                if (listener instanceof HttpListener httpListener) {
                    var path = new Path();
                    path.setPath(contextPath);
                    httpListener.setPaths(List.of(path));
                }
            }
        }
        updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
    }

    @Override
    public void updateNameAndDescription(String apiId, String name, @Nullable String description, ExecutionContext ctx, String userId) {
        var api = apiCrudService.get(apiId);
        if (!(api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api definition)) {
            throw new UnsupportedOperationException("Unsupported API definition type");
        }
        // A null description clears the Api's description.
        api.setName(name);
        api.setDescription(description);
        // The name is written to both the Api and its v4 definition; the description only to the
        // Api.
        definition.setName(name);
        updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
    }

    /**
     * The endpoint configuration holds target, upstreamAuth only when the command provides it, and
     * both protocol version keys.
     */
    private Map<String, Object> buildEndpointConfig(CreateMcpProxyCommand command) {
        var config = new HashMap<String, Object>();
        config.put("target", command.serverUrl());
        if (command.upstreamAuth() != null) {
            config.put("upstreamAuth", command.upstreamAuth());
        }
        putEndpointVersions(config, command.endpointProtocolVersions());
        return config;
    }

    private static void putEndpointVersions(Map<String, Object> config, Set<McpProtocolVersion> endpointVersions) {
        // protocolVersion takes the value chosen by McpProtocolVersionPolicy.highest, and
        // supportedProtocolVersions the full list; both keys are overwritten, so
        // updateProtocolVersions replaces earlier values.
        config.put(PROTOCOL_VERSION, McpProtocolVersionPolicy.highest(endpointVersions).value());
        config.put(SUPPORTED_PROTOCOL_VERSIONS, McpProtocolVersionPolicy.sortedValues(endpointVersions));
    }

    @Override
    public void updateProtocolVersions(
        String apiId,
        Set<McpProtocolVersion> entrypointVersions,
        @Nullable Set<McpProtocolVersion> endpointVersions,
        ExecutionContext ctx,
        String userId
    ) {
        var api = apiCrudService.get(apiId);
        if (!(api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api definition)) {
            throw new UnsupportedOperationException("Unsupported API definition type");
        }
        try {
            // Every entrypoint of every listener, not only mcp-proxy ones, gets
            // supportedProtocolVersions replaced while keeping its other keys.
            for (var listener : Optional.ofNullable(definition.getListeners()).orElse(List.of())) {
                for (var entrypoint : Optional.ofNullable(listener.getEntrypoints()).orElse(List.of())) {
                    var config = readEndpointConfig(entrypoint.getConfiguration());
                    config.put(SUPPORTED_PROTOCOL_VERSIONS, McpProtocolVersionPolicy.sortedValues(entrypointVersions));
                    entrypoint.setConfiguration(objectMapper.writeValueAsString(config));
                }
            }
            // A null endpoint version set leaves the endpoint untouched so only entrypoints
            // change; otherwise the first endpoint of the first group is updated.
            if (endpointVersions != null && definition.getEndpointGroups() != null && !definition.getEndpointGroups().isEmpty()) {
                var endpoint = definition.getEndpointGroups().get(0).getEndpoints().get(0);
                var config = readEndpointConfig(endpoint.getConfiguration());
                putEndpointVersions(config, endpointVersions);
                endpoint.setConfiguration(objectMapper.writeValueAsString(config));
            }
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to serialize MCP protocol versions: " + e.getMessage(), e);
        }
        updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
    }

    /**
     * Serializes the map, resolves the connector by the group's type and lets it validate; the
     * string it returns is what gets stored. An InvalidDataException becomes a request error,
     * while a serialization failure propagates to the caller's TechnicalDomainException handling.
     */
    private String validatedSharedConfiguration(String connectorType, Map<String, Object> sharedConfiguration)
        throws JsonProcessingException {
        var json = objectMapper.writeValueAsString(sharedConfiguration);
        try {
            ConnectorPluginEntity connector = endpointConnectorPluginService.findById(connectorType);
            return endpointConnectorPluginService.validateSharedConfiguration(connector, json);
        } catch (InvalidDataException e) {
            throw new InvalidMcpProxyRequestException("Invalid endpoint shared configuration: " + e.getMessage());
        }
    }
}
