/*
 * Turns MCP Studio commands into gateway API definitions through the APIM use cases and services.
 * createApi builds one private V4 MCP_PROXY API with a single HTTP listener. It adds one endpoint
 * group per backend, carrying that backend's served tools, prompts and resources, plus an optional
 * Fine-Grained Authorization flow. The other operations (plans, OAuth resources, visibility,
 * start, specification replacement, connection updates, FGA toggling) each work on an existing API
 * by id. The mutating ones load it through apiCrudService, require a v4 definition, change it in
 * place and persist it with updateApiDomainService.updateV4. Endpoint groups and endpoints are
 * matched by name across calls: a group is named after its backend and its endpoint is that name
 * plus "-mcp". updateSpecification returns a deep copy of the groups it replaced, which
 * restoreSpecification writes back for rollback.
 */
package com.mineza.gamma.module.aim.infra.service_provider.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.model.CatalogServerConnection;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyPlanCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2Auth0Config;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2GenericPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpProtocolVersionPolicy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioBackend;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioBackendKind;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioEnrichedSpec;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpStudioWriterPort;
import com.mineza.gamma.module.aim.core.shared.McpEngineType;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowArazzoBundle;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowBackendAuth;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceDocument;
import com.mineza.gamma.module.aim.infra.adapter.deployable.CorsDefinitionMapper;
import com.mineza.gamma.module.aim.infra.adapter.shared.PlanDetailsAdapter;
import com.mineza.gamma.module.aim.infra.adapter.shared.PlanRestrictionsFlowAdapter;
import com.mineza.gamma.module.aim.infra.service_provider.apim.AuditInfoFactory;
import com.mineza.gamma.module.aim.infra.service_provider.oauth.GenericOAuth2ResourceConfiguration;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.domain_service.UpdateApiDomainService;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api.model.NewHttpApi;
import io.gravitee.apim.core.api.use_case.CreateHttpApiUseCase;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.core.plan.use_case.CreatePlanUseCase;
import io.gravitee.definition.model.DefinitionVersion;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.selector.McpSelector;
import io.gravitee.definition.model.v4.flow.step.Step;
import io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;
import io.gravitee.definition.model.v4.plan.PlanMode;
import io.gravitee.definition.model.v4.plan.PlanSecurity;
import io.gravitee.definition.model.v4.plan.PlanStatus;
import io.gravitee.definition.model.v4.resource.Resource;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.UuidString;
import io.gravitee.rest.api.service.v4.ApiService;
import io.gravitee.rest.api.service.v4.ApiStateService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Spring component; Lombok generates the constructor that injects every final field below.
 */
@Component
@RequiredArgsConstructor
public class ApimMcpStudioWriter implements ApimMcpStudioWriterPort {

    /**
     * Endpoint and group type for MCP backends that are neither HTTP nor workflow kinds, and for
     * the placeholder group.
     */
    private static final String TOOLS_MCP_TYPE = "tools-mcp";
    /**
     * Endpoint and group type chosen when a backend's kind is MCP_HTTP; such backends also get the
     * HTTP tool mapper and no protocol versions.
     */
    private static final String TOOLS_HTTP_TYPE = "tools-http";
    /**
     * Endpoint and group type for MCP_WORKFLOW backends, whose endpoint is configured by an Arazzo
     * bundle rather than a target URL.
     */
    private static final String TOOLS_ARAZZO_TYPE = "tools-arazzo";
    /**
     * Type of the single entrypoint on the listener built by buildListener.
     */
    private static final String MCP_STUDIO_ENTRYPOINT_TYPE = "mcp-studio";
    /**
     * Plan security type written for ApiKey plan security.
     */
    private static final String API_KEY_SECURITY = "api-key";
    /**
     * Policy id of the FGA step; setFgaEnabled also uses it to find and remove existing FGA flows,
     * so a change here leaves previously written flows undetected.
     */
    private static final String AUTHZ_PEP_POLICY = "authz-pep";

    /**
     * Static FGA policy settings — identical for every MCP Studio. Only the Fine-Grained
     * Authorization on/off switch is configurable; these settings are fixed.
     */
    private static final Map<String, Object> FGA_PEP_CONFIG = Map.of(
        "subjectExpr",   "{#context.attributes['user']}",
        "subjectType",   "User",
        "actionExpr",    "{#context.attributes['mcp_tool_name']}",
        "resourceExpr",  "{#context.attributes['mcp_tool_name']}",
        "resourceType",  McpEngineType.TOOL.engineType(),
        "denyStatus",    403,
        "logDecisions",  true,
        "evalTimeoutMs", 250
    );

    /**
     * Creation goes through the use cases, while every later change to an existing API goes
     * through apiCrudService.get followed by updateApiDomainService.updateV4.
     */
    private final CreateHttpApiUseCase createHttpApiUseCase;
    private final CreatePlanUseCase createPlanUseCase;
    private final ApiService apiService;
    private final ApiStateService apiStateService;
    private final ApiCrudService apiCrudService;
    private final UpdateApiDomainService updateApiDomainService;
    /**
     * Serializes every endpoint, entrypoint, resource, plan security and step configuration to a
     * JSON string, and deep-copies endpoint groups in copyOf.
     */
    private final ObjectMapper objectMapper;

    /**
     * Writes the API through {@link CreateHttpApiUseCase}. Enriched tools/prompts/resources are
     * split by {@code backendRef}; the flows set on the command are carried through.
     */
    @Override
    public CreatedApi createApi(
        CreateMcpStudioCommand command,
        McpStudioEnrichedSpec enrichedSpec,
        ExecutionContext ctx,
        String userId
    ) {
        // Attributes the creation to the given user within the execution context.
        AuditInfo auditInfo = AuditInfoFactory.of(ctx, userId);

        // User-configured flows, plus the Fine-Grained Authorization flow when it is enabled.
        List<Flow> flows = new ArrayList<>(command.flows());
        // The FGA flow is appended after all user flows, to a copy, so the command's own list is
        // never modified.
        if (command.fgaEnabled()) {
            flows.addAll(buildFgaFlows());
        }

        // The API starts PRIVATE; setVisibilityPublic is the separate step that publishes it. With
        // no backends, the endpoint groups fall back to a single placeholder group.
        NewHttpApi newHttpApi = NewHttpApi.builder()
            .id(command.id())
            .name(command.name())
            .description(command.description())
            .apiVersion(command.version())
            .type(ApiType.MCP_PROXY)
            .definitionVersion(DefinitionVersion.V4)
            .visibility(Api.Visibility.PRIVATE)
            .listeners(List.of(buildListener(command)))
            .endpointGroups(buildEndpointGroups(command.backends(), enrichedSpec))
            .flowExecution(command.flowExecution())
            .flows(flows)
            .build();

        // The id returned to the caller is read from the API the use case persisted, not from
        // command.id().
        CreateHttpApiUseCase.Output result = createHttpApiUseCase.execute(
            new CreateHttpApiUseCase.Input(newHttpApi, auditInfo)
        );
        String apiId = result.api().getId();

        return new CreatedApi(apiId);
    }

    @Override
    public CreatedPlan createPlan(String apiId, CreateMcpProxyPlanCommand plan, ExecutionContext ctx, String userId) {
        AuditInfo auditInfo = AuditInfoFactory.of(ctx, userId);

        // Both factories ignore the API they receive. buildPlan creates a fresh plan with a random
        // id on every call, and the restrictions flow is derived from the command's restrictions
        // for the MCP_PROXY API type.
        CreatePlanUseCase.Output result = createPlanUseCase.execute(
            new CreatePlanUseCase.Input(
                apiId,
                api -> buildPlan(apiId, plan),
                api -> PlanRestrictionsFlowAdapter.created(plan.restrictions(), ApiType.MCP_PROXY, objectMapper),
                auditInfo
            )
        );
        return new CreatedPlan(result.id());
    }

    @Override
    public void deleteApi(String apiId, ExecutionContext ctx, String userId) {
        apiService.delete(ctx, apiId, true);
    }

    @Override
    public void setVisibilityPublic(String apiId, ExecutionContext ctx, String userId) {
        // Loads the stored API, flips only its visibility and persists it with an audit entry; the
        // definition type is not checked here.
        Api api = apiCrudService.get(apiId);
        api.setVisibility(Api.Visibility.PUBLIC);
        updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
    }

    @Override
    public void startApi(String apiId, ExecutionContext ctx, String userId) {
        // Starting goes through ApiStateService, which takes the user id directly rather than an
        // AuditInfo.
        apiStateService.start(ctx, apiId, userId);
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
        // The resource is built first and then passed to attachResource, which rejects it if the
        // API already has a resource with the same name.
        attachResource(apiId, buildOauth2AmResource(resourceName, amGatewayUrl, securityDomain, clientId, clientSecret), ctx, userId);
    }

    private Resource buildOauth2AmResource(String resourceName, String amGatewayUrl, String securityDomain, String clientId, String clientSecret) {
        // A HashMap rather than Map.of, so null arguments (for example a null clientSecret) are
        // stored as null values instead of throwing.
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("serverURL", amGatewayUrl);
        cfg.put("securityDomain", securityDomain);
        cfg.put("clientId", clientId);
        cfg.put("clientSecret", clientSecret);
        // Fixed settings: the user is taken from the "sub" claim, with version V3_X, and the token
        // check at introspection uses client credentials.
        cfg.put("userClaim", "sub");
        cfg.put("version", "V3_X");
        cfg.put("introspectionEndpointCheckTokenWithClientCredentials", true);
        // Plan security for OAuth2Am plans refers to this resource through its resourceName as
        // oauthResource.
        return Resource.builder()
            .name(resourceName)
            .type("oauth2-am-resource")
            .configuration(serializeConfiguration(cfg))
            .enabled(true)
            .build();
    }

    @Override
    public void attachGenericOAuthResource(String apiId, McpOAuth2GenericPlanConfig config, ExecutionContext ctx, String userId) {
        attachResource(apiId, buildGenericOAuth2Resource(config), ctx, userId);
    }

    /**
     * The resource is named after the config, so a plan's {@code oauthResource} can reference it.
     */
    private Resource buildGenericOAuth2Resource(McpOAuth2GenericPlanConfig config) {
        // The introspection method is passed by its enum constant name; the helper assembles the
        // plugin configuration map from the config's fields.
        Map<String, Object> pluginConfig = GenericOAuth2ResourceConfiguration.build(
            config.issuerUrl(),
            config.introspectionEndpoint(),
            config.introspectionEndpointMethod().name(),
            config.clientId(),
            config.clientSecret(),
            config.userInfoEndpoint()
        );

        // The name is the same config.name() value that buildPlanSecurityConfiguration writes as
        // oauthResource for OAuth2Generic plans.
        return Resource.builder()
            .name(config.name())
            .type("oauth2")
            .configuration(serializeConfiguration(pluginConfig))
            .enabled(true)
            .build();
    }

    @Override
    public void attachAuth0Resource(String apiId, McpOAuth2Auth0Config config, ExecutionContext ctx, String userId) {
        // Map.of throws NullPointerException if domain or audience is null. The resource name is
        // config.name(), which OAuth2Auth0 plans reference as oauthResource.
        attachResource(
            apiId,
            Resource.builder()
                .name(config.name())
                .type("oauth2-auth0")
                .configuration(
                    serializeConfiguration(Map.of("domain", config.domain(), "audience", config.audience(), "userClaim", "sub"))
                )
                .enabled(true)
                .build(),
            ctx,
            userId
        );
    }

    /**
     * Appends an already-built {@link Resource} to a deployed API's definition, rejecting a
     * resource whose name is already declared.
     */
    private void attachResource(String apiId, Resource resource, ExecutionContext ctx, String userId) {
        // Non-v4 definitions are rejected before anything is changed.
        Api api = apiCrudService.get(apiId);
        if (!(api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api definition)) {
            throw new UnsupportedOperationException("Unsupported API definition type");
        }
        // The resources may be null; always work on a fresh mutable list.
        List<Resource> resources = definition.getResources() == null ? new ArrayList<>() : new ArrayList<>(definition.getResources());
        // The name match is exact and case-sensitive. Example: attaching "idp" when a resource
        // "idp" of type oauth2 exists throws with a message naming type 'oauth2', and nothing is
        // persisted.
        Optional<Resource> clash = resources
            .stream()
            .filter(existing -> resource.getName().equals(existing.getName()))
            .findFirst();
        if (clash.isPresent()) {
            throw new InvalidMcpProxyRequestException(
                "This MCP studio already declares a resource named '" +
                resource.getName() +
                "' (type '" +
                clash.get().getType() +
                "'). Choose a different name, or remove that " +
                "resource on the studio's Resources page."
            );
        }
        // The new resource goes last, and the whole list is written back and persisted in one
        // update.
        resources.add(resource);
        definition.setResources(resources);
        updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
    }

    private List<EndpointGroup> buildEndpointGroups(List<? extends McpStudioBackend> backends, McpStudioEnrichedSpec enrichedSpec) {
        // Tools, prompts and resources are bucketed by backendRef. Collectors.groupingBy throws
        // NullPointerException for a null backendRef. Items whose backendRef matches no backend
        // name are never looked up, so they are dropped.
        Map<String, List<McpStudioEnrichedSpec.EnrichedTool>> toolsByBackend = enrichedSpec
            .tools()
            .stream()
            .collect(Collectors.groupingBy(McpStudioEnrichedSpec.EnrichedTool::backendRef));
        Map<String, List<McpStudioEnrichedSpec.EnrichedPrompt>> promptsByBackend = enrichedSpec
            .prompts()
            .stream()
            .collect(Collectors.groupingBy(McpStudioEnrichedSpec.EnrichedPrompt::backendRef));
        Map<String, List<McpStudioEnrichedSpec.EnrichedResource>> resourcesByBackend = enrichedSpec
            .resources()
            .stream()
            .collect(Collectors.groupingBy(McpStudioEnrichedSpec.EnrichedResource::backendRef));

        // One group per backend, in backend order. Example: backends [a, b] with tools referencing
        // only "a" give b an empty tools list, not a missing key.
        List<EndpointGroup> groups = backends
            .stream()
            .map(backend ->
                buildEndpointGroup(
                    backend,
                    toolsByBackend.getOrDefault(backend.name(), List.of()),
                    promptsByBackend.getOrDefault(backend.name(), List.of()),
                    resourcesByBackend.getOrDefault(backend.name(), List.of())
                )
            )
            .toList();

        if (groups.isEmpty()) {
            // Without backends, emit a placeholder group; a later `updateSpecification` replaces
            // it with the real backends.
            return List.of(buildPlaceholderEndpointGroup());
        }
        return groups;
    }

    /**
     * A placeholder endpoint group for an API with no backends yet. Its group and endpoint carry
     * the {@code tools-mcp} type; the {@code _} name prefix marks it as internal.
     */
    private EndpointGroup buildPlaceholderEndpointGroup() {
        // One endpoint named "default" with weight 1 and a fixed target, so the API has a valid
        // endpoint group before any backend exists.
        Endpoint endpoint = new Endpoint();
        endpoint.setName("default");
        endpoint.setType(TOOLS_MCP_TYPE);
        endpoint.setWeight(1);
        try {
            endpoint.setConfiguration(objectMapper.writeValueAsString(Map.of("target", "http://localhost")));
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to serialize MCP Studio placeholder endpoint config: " + e.getMessage(), e);
        }
        EndpointGroup group = new EndpointGroup();
        // applyBackends keeps only groups matching the desired backends, so this group disappears
        // once real backends are applied, unless a backend is itself named "_placeholder".
        group.setName("_placeholder");
        group.setType(TOOLS_MCP_TYPE);
        group.setEndpoints(List.of(endpoint));
        return group;
    }

    private EndpointGroup buildEndpointGroup(
        McpStudioBackend backend,
        List<McpStudioEnrichedSpec.EnrichedTool> tools,
        List<McpStudioEnrichedSpec.EnrichedPrompt> prompts,
        List<McpStudioEnrichedSpec.EnrichedResource> resources
    ) {
        // Workflow backends take a separate path that receives only the tools; this backend's
        // prompts and resources are not passed to it.
        if (backend.kind() == McpStudioBackendKind.MCP_WORKFLOW) {
            return buildWorkflowEndpointGroup(backend, tools);
        }
        // Any kind other than MCP_WORKFLOW and MCP_HTTP is treated as an MCP backend with the
        // tools-mcp type.
        boolean http = backend.kind() == McpStudioBackendKind.MCP_HTTP;
        String endpointType = http ? TOOLS_HTTP_TYPE : TOOLS_MCP_TYPE;

        // A mutable map because upstreamAuth, the protocol version keys and the specification are
        // added conditionally.
        Map<String, Object> endpointConfig = new HashMap<>();
        endpointConfig.put("target", backend.serverUrl());
        endpointConfig.put("groupName", backend.name());
        if (backend.upstreamAuth() != null) {
            // Upstream auth is converted to the connector's map shape only when the backend has
            // it; otherwise the key is absent.
            endpointConfig.put("upstreamAuth", McpUpstreamAuthConnectorMapper.toConnectorMap(backend.upstreamAuth()));
        }
        if (!http) {
            // Only MCP backends carry protocol versions; putBackendVersions leaves the map
            // untouched for a null or empty set.
            putBackendVersions(endpointConfig, backend.protocolVersions());
        }

        // The served specification: this backend's tools[] + prompts[] + resources[].
        Function<McpStudioEnrichedSpec.EnrichedTool, Map<String, Object>> toolMapper = http
            ? McpStudioServedSpecification::httpTool
            : McpStudioServedSpecification::mcpTool;
        // All three keys are always written, each possibly an empty list; HTTP and MCP backends
        // differ only in how tools are mapped.
        Map<String, Object> specification = new HashMap<>();
        specification.put("tools", tools.stream().map(toolMapper).toList());
        specification.put("prompts", prompts.stream().map(McpStudioServedSpecification::prompt).toList());
        specification.put("resources", resources.stream().map(McpStudioServedSpecification::resource).toList());
        endpointConfig.put("specification", specification);

        Endpoint endpoint = new Endpoint();
        // The "-mcp" suffix is what applyEndpoints matches on later. Example: backend "weather"
        // gives group "weather" and endpoint "weather-mcp"; changing the suffix would stop
        // deployed endpoints from being reused.
        endpoint.setName(backend.name() + "-mcp");
        endpoint.setType(endpointType);
        endpoint.setWeight(1);
        try {
            endpoint.setConfiguration(objectMapper.writeValueAsString(endpointConfig));
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to serialize MCP Studio endpoint config: " + e.getMessage(), e);
        }

        EndpointGroup group = new EndpointGroup();
        // The group name equals the backend name; applyBackends and updateBackendConnection both
        // locate groups by it.
        group.setName(backend.name());
        group.setType(endpointType);
        group.setEndpoints(List.of(endpoint));
        // A non-HTTP backend's connection settings go on the endpoint group's shared
        // configuration; endpoints without an override inherit them when they are set.
        if (!http && backend.sharedConfiguration() != null) {
            try {
                // The backend's connection settings are stored as a JSON string on the group; HTTP
                // backends never get one here.
                group.setSharedConfiguration(objectMapper.writeValueAsString(backend.sharedConfiguration()));
            } catch (JsonProcessingException e) {
                throw new TechnicalDomainException("Failed to serialize MCP Studio connection settings: " + e.getMessage(), e);
            }
        }
        // Sets each non-overridden endpoint's inherit flag to whether the group now has shared
        // configuration, so an HTTP group's endpoint ends up not inheriting.
        inheritGroupSettings(group);
        return group;
    }

    /**
     * Builds a {@code tools-arazzo} endpoint group for an MCP Workflow backend.
     *
     * <p>Unlike {@link #buildEndpointGroup}, the endpoint carries no {@code target}: it is
     * configured by the backend's Arazzo bundle ({@code arazzoDocument}, {@code sources} and
     * {@code stepAuth}). The enriched tools are advertised via {@code specification.tools}.
     */
    private EndpointGroup buildWorkflowEndpointGroup(McpStudioBackend backend, List<McpStudioEnrichedSpec.EnrichedTool> tools) {
        WorkflowArazzoBundle bundle = backend.workflowBundle();
        // A workflow backend without a bundle cannot be served, so creation or update fails before
        // any API change is persisted.
        if (bundle == null) {
            throw new TechnicalDomainException("Workflow backend '" + backend.name() + "' is missing its Arazzo bundle");
        }

        Map<String, Object> endpointConfig = new HashMap<>();
        // No target key: the Arazzo document and source server URLs are all the endpoint gets to
        // locate upstreams.
        endpointConfig.put("groupName", backend.name());
        endpointConfig.put("arazzoDocument", bundle.arazzoDocument());
        // Sources and step credentials keep the bundle's order and are reshaped entry by entry by
        // the mappers below.
        endpointConfig.put("sources", bundle.sources().stream().map(this::sourceToMap).toList());
        endpointConfig.put("stepAuth", bundle.stepAuth().stream().map(this::stepAuthToMap).toList());

        Map<String, Object> specification = new HashMap<>();
        // Each tool is mapped together with the bundle's workflowId.
        specification.put("tools",
            tools.stream().map(tool -> McpStudioServedSpecification.workflowTool(tool, bundle.workflowId())).toList());
        endpointConfig.put("specification", specification);

        Endpoint endpoint = new Endpoint();
        // The same "-mcp" naming as other backends, so applyEndpoints can match it on later
        // updates.
        endpoint.setName(backend.name() + "-mcp");
        endpoint.setType(TOOLS_ARAZZO_TYPE);
        endpoint.setWeight(1);
        try {
            endpoint.setConfiguration(objectMapper.writeValueAsString(endpointConfig));
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to serialize MCP Studio workflow endpoint config: " + e.getMessage(), e);
        }

        // There is no shared configuration and no inheritGroupSettings call here, so a fresh
        // workflow endpoint keeps the inherit flag a new Endpoint starts with; reuse still
        // recalculates it for a deployed group.
        EndpointGroup group = new EndpointGroup();
        group.setName(backend.name());
        group.setType(TOOLS_ARAZZO_TYPE);
        group.setEndpoints(List.of(endpoint));
        return group;
    }

    /** Maps a persisted source document to the {@code tools-arazzo} {@code sources} entry shape. */
    private Map<String, Object> sourceToMap(WorkflowSourceDocument source) {
        // Field names change: openApiContent becomes "content" and gatewayBaseUrl becomes
        // "serverUrl". A HashMap accepts null values, so all three keys are always present.
        Map<String, Object> map = new HashMap<>();
        map.put("sourceRef", source.sourceRef());
        map.put("content", source.openApiContent());
        map.put("serverUrl", source.gatewayBaseUrl());
        return map;
    }

    /**
     * Maps one per-step auth credential to a {@code tools-arazzo} {@code stepAuth} entry. Credential
     * fields that are not set are omitted.
     */
    private Map<String, Object> stepAuthToMap(WorkflowBackendAuth auth) {
        Map<String, Object> map = new HashMap<>();
        // baseUrl and type are always written, even when null; every other field is written only
        // when non-null. Example: a credential with only token set yields exactly three keys.
        map.put("baseUrl", auth.baseUrl());
        map.put("type", auth.type());
        if (auth.token() != null) {
            map.put("token", auth.token());
        }
        if (auth.apiKey() != null) {
            map.put("apiKey", auth.apiKey());
        }
        if (auth.apiKeyHeader() != null) {
            map.put("apiKeyHeader", auth.apiKeyHeader());
        }
        if (auth.username() != null) {
            map.put("username", auth.username());
        }
        if (auth.password() != null) {
            map.put("password", auth.password());
        }
        if (auth.tokenUrl() != null) {
            map.put("tokenUrl", auth.tokenUrl());
        }
        if (auth.clientId() != null) {
            map.put("clientId", auth.clientId());
        }
        if (auth.clientSecret() != null) {
            map.put("clientSecret", auth.clientSecret());
        }
        // Scopes are also omitted when the list is empty, not just when it is null.
        if (auth.scopes() != null && !auth.scopes().isEmpty()) {
            map.put("scopes", auth.scopes());
        }
        if (auth.audience() != null) {
            map.put("audience", auth.audience());
        }
        if (auth.subjectTokenType() != null) {
            map.put("subjectTokenType", auth.subjectTokenType());
        }
        if (auth.requestedTokenType() != null) {
            map.put("requestedTokenType", auth.requestedTokenType());
        }
        return map;
    }

    private HttpListener buildListener(CreateMcpStudioCommand command) {
        // The single listener path is the command's context path as given.
        Path path = new Path();
        path.setPath(command.contextPath());

        Entrypoint entrypoint = new Entrypoint();
        entrypoint.setType(MCP_STUDIO_ENTRYPOINT_TYPE);
        try {
            // Only the streamable-http transport is declared. Protocol versions are converted to
            // their string values and sorted in natural String order, so the JSON is the same
            // regardless of set iteration order.
            entrypoint.setConfiguration(
                objectMapper.writeValueAsString(
                    Map.of(
                        "supportedTransports",
                        List.of("streamable-http"),
                        "supportedProtocolVersions",
                        command.supportedProtocolVersions().stream().map(McpProtocolVersion::value).sorted().toList()
                    )
                )
            );
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to serialize MCP Studio entrypoint config: " + e.getMessage(), e);
        }

        HttpListener listener = new HttpListener();
        listener.setPaths(List.of(path));
        listener.setEntrypoints(List.of(entrypoint));
        // CORS is written only when the command supplies it; the second argument to the mapper is
        // always null here.
        if (command.cors() != null) {
            listener.setCors(CorsDefinitionMapper.toDefinition(command.cors(), null));
        }
        // Request validation is set only when rejectNullByte is given, so a null leaves the
        // listener's default.
        if (command.rejectNullByte() != null) {
            listener.setRequestValidation(CorsDefinitionMapper.toRequestValidation(command.rejectNullByte()));
        }
        return listener;
    }

    private Plan buildPlan(String apiId, CreateMcpProxyPlanCommand plan) {
        // A new random id each time, so repeated calls always create distinct plans.
        String planId = UuidString.generateRandom();

        PlanSecurity security = new PlanSecurity();
        // Type and configuration come from the same security variant; a Keyless variant throws
        // from the type mapping before the configuration is built.
        security.setType(apimSecurityType(plan.security()));
        security.setConfiguration(buildPlanSecurityConfiguration(plan.security()));

        // New plans are STANDARD mode and STAGING status; nothing in this method publishes them.
        io.gravitee.definition.model.v4.plan.Plan planDefinition = io.gravitee.definition.model.v4.plan.Plan.builder()
            .id(planId)
            .name(plan.name())
            .security(security)
            .mode(PlanMode.STANDARD)
            .status(PlanStatus.STAGING)
            .build();

        Plan built = Plan.builder()
            .name(plan.name())
            .description(plan.description())
            .characteristics(plan.characteristics())
            .validation(toApimValidationType(plan.validation()))
            .commentRequired(plan.commentRequired())
            .definitionVersion(DefinitionVersion.V4)
            .planDefinitionHttpV4(planDefinition)
            .apiType(ApiType.MCP_PROXY)
            .build();
        // The requested details are applied last, to the fully built plan.
        return PlanDetailsAdapter.applyRequested(built, plan);
    }

    private static Plan.PlanValidationType toApimValidationType(PlanValidation validation) {
        // Exhaustive over PlanValidation; a null validation throws NullPointerException at the
        // switch.
        return switch (validation) {
            case AUTO -> Plan.PlanValidationType.AUTO;
            case MANUAL -> Plan.PlanValidationType.MANUAL;
        };
    }

    /**
     * APIM plan security type for an MCP studio's plan. All OAuth2 variants map to the APIM
     * {@code oauth2} policy; keyless plans are rejected.
     */
    private static String apimSecurityType(McpProxyPlanSecurity security) {
        // Every OAuth2 flavour resolves to the same "oauth2" type and differs only in the
        // configuration below. Unsupported variants throw the exception built by
        // ApimMcpProxyWriter.unsupported.
        return switch (security) {
            case McpProxyPlanSecurity.ApiKey ignored -> API_KEY_SECURITY;
            case McpProxyPlanSecurity.OAuth2Am ignored -> "oauth2";
            case McpProxyPlanSecurity.OAuth2Generic ignored -> "oauth2";
            case McpProxyPlanSecurity.OAuth2Auth0 ignored -> "oauth2";
            case McpProxyPlanSecurity.OAuth2 ignored -> "oauth2";
            case McpProxyPlanSecurity.Keyless ignored -> throw new IllegalArgumentException("Keyless plans are not supported for MCP Studio");
            case McpProxyPlanSecurity.Jwt ignored -> "jwt";
            case McpProxyPlanSecurity.Mtls ignored -> "mtls";
            case McpProxyPlanSecurity.Unsupported unsupported -> throw ApimMcpProxyWriter.unsupported(unsupported);
        };
    }

    private String buildPlanSecurityConfiguration(McpProxyPlanSecurity security) {
        return switch (security) {
            // The ApiKey, plain OAuth2 and Jwt variants serialize their own configuration objects
            // unchanged.
            case McpProxyPlanSecurity.ApiKey apiKey -> serializeConfiguration(apiKey.configuration());
            // Only the resource name is written; it must match the name of the resource attached
            // by attachGenericOAuthResource.
            case McpProxyPlanSecurity.OAuth2Generic generic -> serializeConfiguration(
                Map.of("oauthResource", generic.configuration().name())
            );
            case McpProxyPlanSecurity.OAuth2Am oauth2Am -> {
                // The standard MCP scopes plus any the plan configures.
                Map<String, Object> config = new HashMap<>();
                config.put("oauthResource", oauth2Am.resourceName());
                // The standard scopes come first, then the configured ones, without
                // de-duplication. Example: configuring a scope already in the standard list makes
                // it appear twice in requiredScopes.
                List<String> scopes = new ArrayList<>(ApimMcpProxyWriter.MCP_STANDARD_SCOPES);
                if (oauth2Am.configuration().scopes() != null) {
                    scopes.addAll(oauth2Am.configuration().scopes());
                }
                config.put("requiredScopes", scopes);
                yield serializeConfiguration(config);
            }
            case McpProxyPlanSecurity.OAuth2Auth0 auth0 -> serializeConfiguration(Map.of("oauthResource", auth0.configuration().name()));
            case McpProxyPlanSecurity.OAuth2 oauth2 -> serializeConfiguration(oauth2.configuration());
            case McpProxyPlanSecurity.Keyless ignored -> throw new IllegalArgumentException("Keyless plans are not supported for MCP Studio");
            case McpProxyPlanSecurity.Jwt jwt -> serializeConfiguration(jwt.configuration());
            // mTLS carries no settings, so its configuration is an empty JSON object.
            case McpProxyPlanSecurity.Mtls ignored -> "{}";
            case McpProxyPlanSecurity.Unsupported unsupported -> throw ApimMcpProxyWriter.unsupported(unsupported);
        };
    }

    @Override
    public ReplacedSpecification updateSpecification(
        String apiId,
        List<? extends McpStudioBackend> backends,
        McpStudioEnrichedSpec enrichedSpec,
        ExecutionContext ctx,
        String userId
    ) {
        Api api = apiCrudService.get(apiId);
        // Non-v4 definitions are rejected before the snapshot is taken or anything changes.
        if (!(api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api definition)) {
            throw new UnsupportedOperationException("Unsupported API definition type");
        }
        // Capture the existing endpoint groups first so a rollback can put them back.
        List<EndpointGroup> replaced = copyOf(definition.getEndpointGroups());

        // Merge: a backend whose name is already deployed reuses the deployed group and its
        // endpoints, updated in place; other backends get freshly built groups.
        definition.setEndpointGroups(applyBackends(definition.getEndpointGroups(), backends, enrichedSpec));
        // A single persist after the in-place merge. The snapshot must be a deep copy because
        // applyBackends changes the deployed group and endpoint objects themselves.
        updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
        return new ReplacedEndpointGroups(replaced);
    }

    @Override
    public void restoreSpecification(String apiId, ReplacedSpecification replaced, ExecutionContext ctx, String userId) {
        // Only the record produced by updateSpecification is accepted; any other
        // ReplacedSpecification implementation is rejected.
        if (!(replaced instanceof ReplacedEndpointGroups rep)) {
            throw new IllegalArgumentException("The replaced specification was not produced by this writer.");
        }
        Api api = apiCrudService.get(apiId);
        if (!(api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api definition)) {
            throw new UnsupportedOperationException("Unsupported API definition type");
        }
        // Copy so the API's endpoint-group list stays mutable for later edits.
        definition.setEndpointGroups(new ArrayList<>(rep.groups()));
        // The restored groups replace whatever the API holds now, including groups added after the
        // snapshot.
        updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
    }

    @Override
    public boolean updateBackendConnection(
        String apiId,
        String backendName,
        CatalogServerConnection connection,
        ExecutionContext ctx,
        String userId
    ) {
        Api api = apiCrudService.get(apiId);
        // Unlike the other operations, a non-v4 definition or missing groups returns false instead
        // of throwing.
        if (!(api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api definition) ||
            definition.getEndpointGroups() == null) {
            return false;
        }
        // Tracks whether anything changed, so the API is persisted at most once, at the end.
        boolean changed = false;
        try {
            for (EndpointGroup group : definition.getEndpointGroups()) {
                // The exact name match updates every group with that name, not just the first.
                if (!backendName.equals(group.getName())) continue;
                // Group-level connection settings (ALL endpoints) + force inheritance.
                if (
                    connection.sharedConfiguration() != null && !sameJson(group.getSharedConfiguration(), connection.sharedConfiguration())
                ) {
                    // Written only when the settings differ as JSON trees, so a stored string that
                    // differs only in key order or whitespace is left as it is.
                    group.setSharedConfiguration(objectMapper.writeValueAsString(connection.sharedConfiguration()));
                    changed = true;
                }
                // The non-short-circuit |= makes inheritance run on every matched group, even when
                // changed is already true.
                changed |= inheritGroupSettings(group);
                // Endpoint target and protocol versions, preserving every other configuration key.
                for (Endpoint e : group.getEndpoints() == null ? List.<Endpoint>of() : group.getEndpoints()) {
                    // A null configuration is read as an empty object; the parsed map is copied so
                    // it can be changed and compared with its original.
                    Map<String, Object> cfg = new HashMap<>(
                        objectMapper.readValue(
                            e.getConfiguration() == null ? "{}" : e.getConfiguration(),
                            new TypeReference<Map<String, Object>>() {}
                        )
                    );
                    // A snapshot used to tell whether the target or version updates actually
                    // changed anything.
                    Map<String, Object> before = new HashMap<>(cfg);
                    // A null or blank serverUrl keeps the current target.
                    if (connection.serverUrl() != null && !connection.serverUrl().isBlank()) {
                        cfg.put("target", connection.serverUrl());
                    }
                    // A null or empty version set leaves the existing version keys unchanged.
                    putBackendVersions(cfg, connection.protocolVersions());
                    // Reserialized only on a real difference. Example: the same target and
                    // versions leave the endpoint string byte-for-byte as stored.
                    if (!cfg.equals(before)) {
                        e.setConfiguration(objectMapper.writeValueAsString(cfg));
                        changed = true;
                    }
                }
            }
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to update an MCP Studio backend connection: " + e.getMessage(), e);
        }
        // The return value tells the caller whether an update was persisted.
        if (changed) updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
        return changed;
    }

    /**
     * A null or blank stored value counts as different, so the first time settings are supplied
     * they are always written.
     */
    private boolean sameJson(@Nullable String stored, Map<String, Object> settings) throws JsonProcessingException {
        return (
            stored != null && !stored.isBlank() && objectMapper.readTree(stored).equals(objectMapper.valueToTree(settings))
        );
    }

    private static void putBackendVersions(Map<String, Object> endpointConfig, Set<McpProtocolVersion> versions) {
        // Returning early preserves any version keys already in the map.
        if (versions == null || versions.isEmpty()) {
            return;
        }
        // The highest version becomes the single protocolVersion; the policy's sorted values
        // become the full supported list.
        endpointConfig.put("protocolVersion", McpProtocolVersionPolicy.highest(versions).value());
        endpointConfig.put("supportedProtocolVersions", McpProtocolVersionPolicy.sortedValues(versions));
    }

    /**
     * Builds the groups for the desired {@code backends} and reuses any deployed group with the
     * same {@code name} (preserving its id). Without deployed groups the built ones are returned.
     */
    private List<EndpointGroup> applyBackends(
        @Nullable List<EndpointGroup> deployed,
        List<? extends McpStudioBackend> backends,
        McpStudioEnrichedSpec enrichedSpec
    ) {
        // Groups are built first, including the placeholder when there are no backends. With
        // nothing deployed they are used as-is.
        List<EndpointGroup> built = buildEndpointGroups(backends, enrichedSpec);
        if (deployed == null || deployed.isEmpty()) {
            return built;
        }
        // Groups with a null name are skipped, and for duplicate names the first group wins.
        Map<String, EndpointGroup> byName = deployed
            .stream()
            .filter(g -> g.getName() != null)
            .collect(Collectors.toMap(EndpointGroup::getName, Function.identity(), (a, b) -> a));
        // The result follows the built list, so deployed groups with no matching backend are
        // dropped. Example: deployed [a, b] with backends [b, c] gives [b reused, c new], and a is
        // removed.
        return built
            .stream()
            .map(g -> reuse(byName.get(g.getName()), g))
            .toList();
    }

    /**
     * Reuses the deployed endpoint group (preserving its id) and updates it with the desired
     * {@code built} group, else returns {@code built} fresh.
     */
    private EndpointGroup reuse(@Nullable EndpointGroup deployed, EndpointGroup built) {
        if (deployed == null) {
            return built;
        }
        // The deployed object is changed in place, which keeps its identity and any fields not set
        // here; its type may switch, for example from tools-mcp to tools-http.
        deployed.setType(built.getType());
        deployed.setEndpoints(applyEndpoints(deployed.getEndpoints(), built.getEndpoints()));
        // Adopt the built group's shared configuration when it has one; endpoints inherit
        // whenever the resulting group configuration is set.
        if (built.getSharedConfiguration() != null) {
            deployed.setSharedConfiguration(built.getSharedConfiguration());
        }
        // Recalculated after the endpoints and configuration are merged, so reused and new
        // endpoints both follow the final group settings.
        inheritGroupSettings(deployed);
        return deployed;
    }

    // Endpoints without their own override inherit the group configuration exactly when the
    // group has one. Mutates `group` in place; returns whether anything changed.
    static boolean inheritGroupSettings(EndpointGroup group) {
        // Presence alone decides: any non-null shared configuration, even "{}", turns inheritance
        // on.
        boolean hasSettings = group.getSharedConfiguration() != null;
        boolean changed = false;
        for (Endpoint e : group.getEndpoints() == null ? List.<Endpoint>of() : group.getEndpoints()) {
            // Don't touch an explicit per-endpoint override — the user manages it directly.
            if (e.getSharedConfigurationOverride() != null) continue;
            // Example: a group with shared configuration and an endpoint whose flag is false flips
            // the flag and returns true; a second call finds nothing to flip and returns false.
            if (e.isInheritConfiguration() != hasSettings) {
                e.setInheritConfiguration(hasSettings);
                changed = true;
            }
        }
        return changed;
    }

    /** Reuses the deployed endpoint entry per name (keeping its id); unmatched entries are new. */
    private List<Endpoint> applyEndpoints(@Nullable List<Endpoint> deployed, List<Endpoint> built) {
        // With no deployed endpoints the built ones are used unchanged.
        if (deployed == null || deployed.isEmpty()) {
            return built;
        }
        // Endpoints with a null name are never matched, and the first endpoint wins on duplicate
        // names; deployed endpoints absent from the built list are dropped.
        Map<String, Endpoint> byName = deployed
            .stream()
            .filter(e -> e.getName() != null)
            .collect(Collectors.toMap(Endpoint::getName, Function.identity(), (a, b) -> a));
        return built
            .stream()
            .map(b -> {
                Endpoint existing = byName.get(b.getName());
                if (existing == null) {
                    return b;
                }
                // Only type and configuration are replaced; weight, the inherit flag and any
                // per-endpoint override stay as deployed. Any manual edit to the deployed
                // configuration is overwritten.
                existing.setType(b.getType());
                existing.setConfiguration(b.getConfiguration());
                return existing;
            })
            .toList();
    }

    private List<EndpointGroup> copyOf(@Nullable List<EndpointGroup> groups) {
        // Nothing to restore becomes an immutable empty list.
        if (groups == null || groups.isEmpty()) {
            return List.of();
        }
        try {
            // A JSON round trip gives objects independent of the deployed ones, so later in-place
            // merges leave the snapshot intact. List.copyOf makes it unmodifiable, which is why
            // restoreSpecification wraps it in an ArrayList.
            return List.copyOf(objectMapper.readValue(objectMapper.writeValueAsBytes(groups), new TypeReference<List<EndpointGroup>>() {}));
        } catch (IOException e) {
            throw new TechnicalDomainException("Failed to capture the MCP Studio endpoint groups: " + e.getMessage(), e);
        }
    }

    /**
     * Makes the deployed MCP Studio carry exactly one Fine-Grained Authorization step on
     * {@code tools/call}, or none — an idempotent set, so repeated calls cannot stack duplicates.
     * Rebuilds the flow list rather than appending, dropping any existing FGA step first.
     */
    @Override
    public void setFgaEnabled(String apiId, boolean enabled, ExecutionContext ctx, String userId) {
        Api api = apiCrudService.get(apiId);
        // Non-v4 definitions are rejected before any flow is touched.
        if (!(api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api definition)) {
            throw new UnsupportedOperationException("Unsupported API definition type");
        }
        // A null flow list is treated as empty; the copy gives a mutable list for removal and
        // appending.
        List<Flow> currentFlows = definition.getFlows() == null ? new ArrayList<>() : new ArrayList<>(definition.getFlows());

        // Remove any existing FGA step anywhere in the flows (whichever flow carries the policy).
        currentFlows.removeIf(flow ->
            flow.getRequest() != null && flow.getRequest().stream().anyMatch(step -> AUTHZ_PEP_POLICY.equals(step.getPolicy()))
        );
        // Re-add the FGA flow once, only when enabling.
        if (enabled) {
            // Appended last, the same position createApi uses. The removal above drops any whole
            // flow with an authz-pep request step, including a user-defined one.
            currentFlows.addAll(buildFgaFlows());
        }

        // Persisted even when nothing changed, for example when disabling an API that had no FGA
        // flow.
        definition.setFlows(currentFlows);
        updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, userId));
    }

    private List<Flow> buildFgaFlows() {
        // The fixed settings are serialized afresh on each call, so every FGA step carries the
        // same configuration.
        Step pepStep = Step.builder()
            .name("Fine-Grained Authorization")
            .policy(AUTHZ_PEP_POLICY)
            .configuration(serializeConfiguration(FGA_PEP_CONFIG))
            .enabled(true)
            .build();

        McpSelector mcpSelector = new McpSelector();
        // Only tools/call requests match this flow; other MCP methods skip the authorization step.
        mcpSelector.setMethods(Set.of("tools/call"));

        Flow flow = new Flow();
        flow.setName("FGA Authorization");
        flow.setEnabled(true);
        flow.setSelectors(List.of(mcpSelector));
        // The step sits in the request phase, which is the phase setFgaEnabled inspects when
        // removing FGA flows.
        flow.setRequest(List.of(pepStep));

        return List.of(flow);
    }

    /**
     * Shared by plan security, resource and FGA step configurations; any serialization failure
     * becomes an unchecked IllegalStateException.
     */
    private String serializeConfiguration(Object configuration) {
        try {
            return objectMapper.writeValueAsString(configuration);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to serialize plan security configuration", e);
        }
    }

    /** The endpoint groups captured before a specification update, restorable on rollback. */
    private record ReplacedEndpointGroups(List<EndpointGroup> groups) implements ReplacedSpecification {}
}
