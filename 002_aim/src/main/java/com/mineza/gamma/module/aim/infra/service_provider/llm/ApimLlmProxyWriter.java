/*
 * Connects the LLM proxy port to APIM services: it creates LLM proxy APIs and plans, edits
 * endpoint groups, providers, entrypoints, tags and flows, and starts, deploys or deletes APIs.
 * Most edits follow one path: load the current API with apiSearchService, copy it into an
 * UpdateApiEntity with buildUpdateApiEntity, change one aspect, and send the whole entity to
 * apiService.update. Fields that were not touched are therefore written back as they were read.
 * updateLlmProxyProviders returns a JSON snapshot of the endpoint groups that
 * restoreLlmProxyEndpointGroups can write back later. Studio flow payloads pass through a
 * dedicated strict mapper and explicit null checks before they become core flows.
 */
package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidTypeIdException;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;
import com.mineza.gamma.module.aim.core.llm.exception.EndpointGroupNotFoundException;
import com.mineza.gamma.module.aim.core.llm.exception.InvalidEndpointGroupNameException;
import com.mineza.gamma.module.aim.core.llm.exception.LlmPlanNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.CreatePlanCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyEndpointGroup;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyEndpointGroupChange;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.llm.model.PlanSecurityType;
import com.mineza.gamma.module.aim.core.llm.model.ResolvedLlmProxyDefinition;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyApimWriterPort;
import com.mineza.gamma.module.aim.infra.adapter.llm.LlmProxyAdapter;
import com.mineza.gamma.module.aim.infra.adapter.shared.PlanDetailsAdapter;
import com.mineza.gamma.module.aim.infra.adapter.shared.PlanRestrictionsFlowAdapter;
import com.mineza.gamma.module.aim.infra.adapter.wire.StudioConditionSelector;
import com.mineza.gamma.module.aim.infra.adapter.wire.StudioFlow;
import com.mineza.gamma.module.aim.infra.adapter.wire.StudioFlowExecution;
import com.mineza.gamma.module.aim.infra.adapter.wire.StudioHttpSelector;
import com.mineza.gamma.module.aim.infra.adapter.wire.StudioMcpSelector;
import com.mineza.gamma.module.aim.infra.service_provider.apim.ApimRefusals;
import com.mineza.gamma.module.aim.infra.service_provider.apim.AuditInfoFactory;
import com.mineza.gamma.module.aim.infra.service_provider.deployable.ClassicListenerPaths;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.domain_service.UpdateApiDomainService;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api.use_case.CreateHttpApiUseCase;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.core.plan.model.PlanUpdates;
import io.gravitee.apim.core.plan.use_case.CreatePlanUseCase;
import io.gravitee.apim.core.plan.use_case.GetPlansUseCase;
import io.gravitee.apim.core.plan.use_case.UpdatePlanUseCase;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.endpointgroup.AbstractEndpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.plan.PlanMode;
import io.gravitee.definition.model.v4.plan.PlanSecurity;
import io.gravitee.definition.model.v4.plan.PlanStatus;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.model.api.ApiDeploymentEntity;
import io.gravitee.rest.api.model.v4.api.ApiEntity;
import io.gravitee.rest.api.model.v4.api.UpdateApiEntity;
import io.gravitee.rest.api.model.v4.api.properties.PropertyEntity;
import io.gravitee.rest.api.model.v4.plan.GenericPlanEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.UuidString;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;
import io.gravitee.rest.api.service.v4.ApiSearchService;
import io.gravitee.rest.api.service.v4.ApiService;
import io.gravitee.rest.api.service.v4.ApiStateService;
import io.gravitee.rest.api.service.v4.EndpointConnectorPluginService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Spring component whose collaborators are injected through a Lombok-generated constructor over
 * the final fields; it keeps no mutable state, and builders and placements are created fresh on
 * each call.
 */
@Component
@RequiredArgsConstructor
public class ApimLlmProxyWriter implements LlmProxyApimWriterPort {

    private static final Logger log = NodeLoggerFactory.getLogger(ApimLlmProxyWriter.class);

    /**
     * Configuration stored for key-less and mTLS plans, which carry no security settings.
     */
    private static final String EMPTY_JSON = "{}";

    /** Mapper for Studio's flow wire format: strict on subtypes and enums, tolerant of unknown properties. */
    private static final ObjectMapper WIRE_MAPPER = JsonMapper
        .builder()
        .enable(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE)
        .enable(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
        .build();

    /**
     * Type token that keeps the generic element type, so that readFlows gets StudioFlow objects
     * rather than maps.
     */
    private static final TypeReference<List<StudioFlow>> STUDIO_FLOW_LIST_TYPE = new TypeReference<>() {};

    /**
     * Type token used to read a snapshot's JSON back into endpoint group objects.
     */
    private static final TypeReference<List<EndpointGroup>> ENDPOINT_GROUPS = new TypeReference<>() {};

    private final CreateHttpApiUseCase createHttpApiUseCase;
    private final CreatePlanUseCase createPlanUseCase;
    private final ApiService apiService;
    private final ApiSearchService apiSearchService;
    private final ApiStateService apiStateService;
    private final ApiCrudService apiCrudService;
    private final UpdateApiDomainService updateApiDomainService;
    private final GetPlansUseCase getPlansUseCase;
    private final UpdatePlanUseCase updatePlanUseCase;
    private final EndpointConnectorPluginService endpointConnectorPluginService;
    /**
     * Injected mapper used for snapshots, connector configuration and plan security JSON, and
     * passed to the builders and adapters; the Studio wire format uses WIRE_MAPPER instead.
     */
    private final ObjectMapper objectMapper;

    @Override
    public CreatedApi createLlmProxyApi(ResolvedLlmProxyDefinition definition, ExecutionContext ctx, String actingUserId) {
        // The builder receives the resolved definition and its entityId, and the use case persists
        // the result with audit info for the acting user; only the new API's id is handed back.
        var newApi = new LlmProxyApiDefinitionBuilder(objectMapper).build(definition, definition.entityId());
        var audit = AuditInfoFactory.of(ctx, actingUserId);
        var output = createHttpApiUseCase.execute(new CreateHttpApiUseCase.Input(newApi, audit));
        return new CreatedApi(output.api().getId());
    }

    /**
     * Reads an LLM Proxy API's endpoint groups back from APIM.
     */
    @Override
    public List<LlmProxyEndpointGroup> readLlmProxyEndpointGroups(String apiId, ExecutionContext ctx) {
        // endpointGroupsOf throws InvalidDataException on a null or empty list, so an API without
        // groups is reported as an error rather than returning an empty result.
        var api = apiSearchService.findById(ctx, apiId);
        return endpointGroupsOf(api.getEndpointGroups())
            .stream()
            .map(endpointGroup -> LlmProxyAdapter.toEndpointGroup(endpointGroup, objectMapper))
            .toList();
    }

    /**
     * Renames an endpoint group or replaces its shared configuration, as described by
     * {@link LlmProxyEndpointGroupChange}. Returns the updated group.
     */
    @Override
    public LlmProxyEndpointGroup changeLlmProxyEndpointGroup(
        String apiId,
        String endpointGroupName,
        LlmProxyEndpointGroupChange change,
        ExecutionContext ctx,
        String actingUserId
    ) {
        var api = apiSearchService.findById(ctx, apiId);
        // All edits are made on this copy, so fields this method does not touch are sent back
        // unchanged.
        var update = buildUpdateApiEntity(api);
        var endpointGroups = endpointGroupsOf(update.getEndpointGroups());
        // The group is taken from the update's own list, so the mutations below change the entity
        // that is saved instead of a detached copy.
        var updated = groupNamed(endpointGroups, endpointGroupName);

        // Exhaustive switch over the change kinds: a rename is checked for collisions first, and a
        // settings replacement is checked against the connector schema.
        switch (change) {
            case LlmProxyEndpointGroupChange.Rename rename -> {
                // The check runs before setName and excludes the renamed group by identity, so
                // renaming a group to its current name passes unless one of its endpoints already
                // uses that name.
                requireNameFree(endpointGroups, updated, rename.name());
                updated.setName(rename.name());
            }
            case LlmProxyEndpointGroupChange.ReplaceSettings settings -> {
                // The stored value is the validator's output for the group's connector type, not
                // the raw map that was submitted.
                updated.setSharedConfiguration(validatedConfiguration(updated.getType(), settings.sharedConfiguration()));
                // When the flag is false, each endpoint keeps its own inherit flag and override as
                // they were.
                if (settings.providersTakeThem()) {
                    // providers drop their own overrides and inherit the group's settings
                    LlmProxyProviderPlacement.endpointsOf(updated).forEach(endpoint -> {
                        endpoint.setInheritConfiguration(true);
                        endpoint.setSharedConfigurationOverride(null);
                    });
                }
            }
        }

        // The returned group is built from the locally mutated object and is not read back from
        // APIM after the update.
        apiService.update(ctx, apiId, update, actingUserId);
        return LlmProxyAdapter.toEndpointGroup(updated, objectMapper);
    }

    /** The endpoint group with the given name. */
    private static EndpointGroup groupNamed(List<EndpointGroup> endpointGroups, String name) {
        // The first group with an equal name wins; a group with a null name never matches, and no
        // match throws EndpointGroupNotFoundException.
        return endpointGroups
            .stream()
            .filter(endpointGroup -> name.equals(endpointGroup.getName()))
            .findFirst()
            .orElseThrow(() -> new EndpointGroupNotFoundException(name));
    }

    /**
     * Rejects a rename onto a name another group or any endpoint of the API already uses.
     */
    private static void requireNameFree(List<EndpointGroup> endpointGroups, EndpointGroup renamed, String newName) {
        // Collects the names of all other groups, plus the endpoint names of every group including
        // the renamed one. Example: with groups A (endpoint a1) and B (endpoint b1), renaming A to
        // "B" or to "a1" is refused, while renaming A to "A" is allowed.
        var taken = endpointGroups
            .stream()
            .flatMap(endpointGroup ->
                Stream.concat(
                    endpointGroup == renamed ? Stream.empty() : Stream.of(endpointGroup.getName()),
                    LlmProxyProviderPlacement.endpointsOf(endpointGroup).stream().map(AbstractEndpoint::getName)
                )
            )
            .filter(Objects::nonNull)
            .anyMatch(newName::equals);
        // Null names were filtered out above, so a missing name never counts as a collision.
        if (taken) {
            throw InvalidEndpointGroupNameException.alreadyUsedInApi(newName);
        }
    }

    /**
     * Shared guard for the read and change paths: null and empty lists are both rejected, and any
     * other list is returned as it is.
     */
    private static List<EndpointGroup> endpointGroupsOf(@Nullable List<EndpointGroup> endpointGroups) {
        if (endpointGroups == null || endpointGroups.isEmpty()) {
            throw new InvalidDataException("Cannot read or configure the endpoint groups of an API that has none");
        }
        return endpointGroups;
    }

    /**
     * Checks the settings against the connector schema and returns the configuration produced by
     * the validator.
     */
    private String validatedConfiguration(String connectorType, Map<String, Object> configuration) {
        try {
            // Finds the connector plugin by the group's type and validates the map after it is
            // serialized to a JSON string.
            var connector = endpointConnectorPluginService.findById(connectorType);
            return endpointConnectorPluginService.validateSharedConfiguration(connector, objectMapper.writeValueAsString(configuration));
        } catch (JsonProcessingException e) {
            // A map that cannot be serialized becomes a TechnicalDomainException that carries
            // Jackson's message.
            throw new TechnicalDomainException("Failed to serialize the endpoint group shared configuration: " + e.getMessage(), e);
        }
    }

    @Override
    public void deleteApi(String apiId, ExecutionContext ctx, String actingUserId) {
        apiService.delete(ctx, apiId, true);
    }

    @Override
    public CreatedPlan createPlan(String apiId, CreatePlanCommand command, ExecutionContext ctx, String actingUserId) {
        // Audit info is built once and passed to the use case together with two suppliers.
        var audit = AuditInfoFactory.of(ctx, actingUserId);
        // Both suppliers ignore the API argument the use case gives them: one builds the plan from
        // the command, and the other turns the requested restrictions into flows for the LLM_PROXY
        // API type.
        var output = createPlanUseCase.execute(
            new CreatePlanUseCase.Input(
                apiId,
                api -> buildPlan(apiId, command),
                api -> PlanRestrictionsFlowAdapter.created(command.restrictions(), ApiType.LLM_PROXY, objectMapper),
                audit
            )
        );
        // Returns the id reported by the use case output, which is the random id generated in
        // buildPlan.
        return new CreatedPlan(output.id());
    }

    @Override
    public void setVisibilityPublic(String apiId, ExecutionContext ctx, String actingUserId) {
        // This path goes through the crud and domain services instead of apiService.update, and
        // only the visibility field is changed before the V4 update is audited.
        var api = apiCrudService.get(apiId);
        api.setVisibility(Api.Visibility.PUBLIC);
        updateApiDomainService.updateV4(api, AuditInfoFactory.of(ctx, actingUserId));
    }

    @Override
    public void startApi(String apiId, ExecutionContext ctx, String actingUserId) {
        // Start and deploy both run through ApimRefusals.asDomain, so any translation that helper
        // performs applies the same way to both calls.
        ApimRefusals.asDomain(() -> apiStateService.start(ctx, apiId, actingUserId));
    }

    @Override
    public void updateApiTags(String apiId, List<String> tags, ExecutionContext ctx, String actingUserId) {
        var api = apiSearchService.findById(ctx, apiId);
        var update = buildUpdateApiEntity(api);
        // A LinkedHashSet keeps the caller's order and drops duplicates, so ["a", "b", "a"]
        // becomes [a, b]; the given tags replace the existing set completely.
        update.setTags(new LinkedHashSet<>(tags));
        apiService.update(ctx, apiId, update, actingUserId);
    }

    @Override
    public void deployApi(String apiId, ExecutionContext ctx, String actingUserId) {
        ApimRefusals.asDomain(() -> apiStateService.deploy(ctx, apiId, actingUserId, new ApiDeploymentEntity()));
    }

    /**
     * Places the definition's providers on the API and returns a JSON snapshot of the endpoint
     * groups as they stood before the change.
     */
    @Override
    public EndpointGroupsSnapshot updateLlmProxyProviders(String apiId, ResolvedLlmProxyDefinition definition, ExecutionContext ctx, String actingUserId) {
        var api = apiSearchService.findById(ctx, apiId);
        var update = buildUpdateApiEntity(api);
        // The snapshot is serialized before placeProviders runs, so it holds the groups as they
        // were before the change; swapping these two steps would capture the new state instead. A
        // null group list is stored as the JSON text null.
        var snapshot = new EndpointGroupsSnapshot(apiId, toJson(update.getEndpointGroups()));
        update.setEndpointGroups(placeProviders(update.getEndpointGroups(), definition));
        // The snapshot is returned only after the update call returns, so a failed update yields
        // no snapshot.
        apiService.update(ctx, apiId, update, actingUserId);
        return snapshot;
    }

    /**
     * Restores the endpoint groups of a {@link #updateLlmProxyProviders} snapshot.
     */
    @Override
    public void restoreLlmProxyEndpointGroups(EndpointGroupsSnapshot snapshot, ExecutionContext ctx, String actingUserId) {
        // Everything except the endpoint groups comes from the API's current state, so changes
        // made to other aspects since the snapshot are kept.
        var api = apiSearchService.findById(ctx, snapshot.apiId());
        var update = buildUpdateApiEntity(api);
        try {
            // Replaces the groups wholesale with the snapshot; a snapshot holding the JSON null
            // restores a null group list.
            update.setEndpointGroups(objectMapper.readValue(snapshot.endpointGroups(), ENDPOINT_GROUPS));
        } catch (JsonProcessingException e) {
            // A snapshot that cannot be parsed aborts the restore before anything is saved.
            throw new IllegalStateException("Unreadable endpoint groups snapshot of api " + snapshot.apiId(), e);
        }
        apiService.update(ctx, snapshot.apiId(), update, actingUserId);
    }

    private String toJson(@Nullable List<EndpointGroup> endpointGroups) {
        try {
            // Called on the groups before they are modified; the result is the text later parsed
            // by restoreLlmProxyEndpointGroups with the same mapper.
            return objectMapper.writeValueAsString(endpointGroups);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Endpoint groups cannot be serialized", e);
        }
    }

    /**
     * Marketplace UPDATE: refreshes the name, version, description, the HTTP listener's entrypoint
     * and the providers from {@code definition}, keeping the existing flows and plans.
     */
    @Override
    public void updateLlmProxyFromImport(String apiId, ResolvedLlmProxyDefinition definition, ExecutionContext ctx, String actingUserId) {
        var api = apiSearchService.findById(ctx, apiId);
        // Flows, plans and all other fields come from the copy, so only the fields set below
        // change.
        var update = buildUpdateApiEntity(api);
        var builder = new LlmProxyApiDefinitionBuilder(objectMapper);

        update.setName(definition.name());
        update.setApiVersion(definition.version());
        update.setDescription(definition.description());
        // The first HTTP listener is updated in place, or a new listener is built when the API has
        // none.
        update.setListeners(applyImportedListener(update.getListeners(), definition, builder));
        // Providers are placed against the current groups, as in updateLlmProxyProviders, but no
        // snapshot is taken here.
        update.setEndpointGroups(placeProviders(update.getEndpointGroups(), definition));

        apiService.update(ctx, apiId, update, actingUserId);
    }

    /**
     * Places {@code definition.providers()} as endpoints via {@link LlmProxyProviderPlacement#place}.
     */
    private List<EndpointGroup> placeProviders(@Nullable List<EndpointGroup> endpointGroups, ResolvedLlmProxyDefinition definition) {
        // A fresh placement is created for each call from a new builder and the injected mapper;
        // it receives the current groups, the definition's providers and its entityId.
        return new LlmProxyProviderPlacement(new LlmProxyApiDefinitionBuilder(objectMapper), objectMapper).place(
            endpointGroups,
            definition.providers(),
            definition.entityId()
        );
    }

    /**
     * Updates the context path and the llm-proxy entrypoint of the first HTTP listener in place,
     * or adds a new listener when the API has no HTTP listener.
     */
    private List<io.gravitee.definition.model.v4.listener.Listener> applyImportedListener(
        @Nullable List<io.gravitee.definition.model.v4.listener.Listener> existing,
        ResolvedLlmProxyDefinition definition,
        LlmProxyApiDefinitionBuilder builder
    ) {
        // The list is copied so that adding a listener does not grow the caller's list; a null
        // list is treated as empty, which leads to a new listener being added.
        var listeners = existing == null ? new ArrayList<io.gravitee.definition.model.v4.listener.Listener>() : new ArrayList<>(existing);
        // Only the first HTTP listener is considered, and any later HTTP listeners stay untouched.
        var httpListener = listeners
            .stream()
            .filter(io.gravitee.definition.model.v4.listener.http.HttpListener.class::isInstance)
            .map(io.gravitee.definition.model.v4.listener.http.HttpListener.class::cast)
            .findFirst();
        // With no HTTP listener, the builder creates a complete listener from the definition and
        // none of the edits below apply.
        if (httpListener.isEmpty()) {
            listeners.add(builder.buildListener(definition));
            return listeners;
        }
        var listener = httpListener.get();
        // The listener object is shared with the input list, because the copy above is shallow, so
        // the path replacement changes it in place.
        ClassicListenerPaths.replacePrimaryPath(listener, definition.entrypointConfig().contextPath());
        // Entrypoints are copied so an llm-proxy entrypoint can be appended; a null list is
        // treated as empty.
        var entrypoints = listener.getEntrypoints() == null
            ? new ArrayList<io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint>()
            : new ArrayList<>(listener.getEntrypoints());
        // The configuration is built once and used both when an existing entrypoint is replaced
        // and when a new one is created.
        var configuration = builder.buildEntrypointConfiguration(definition);
        // The first entrypoint of type llm-proxy gets the new configuration and other entrypoints
        // are left alone; if there is none, a new llm-proxy entrypoint is appended.
        entrypoints
            .stream()
            .filter(entrypoint -> "llm-proxy".equals(entrypoint.getType()))
            .findFirst()
            .ifPresentOrElse(
                entrypoint -> entrypoint.setConfiguration(configuration),
                () -> entrypoints.add(
                    io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint.builder()
                        .type("llm-proxy")
                        .configuration(configuration)
                        .build()
                )
            );
        // Setting the list back is needed because the entrypoints were edited on a copy.
        listener.setEntrypoints(entrypoints);
        return listeners;
    }

    /**
     * Reads the LLM Proxy entrypoint settings back from APIM.
     */
    @Override
    public LlmEntrypointConfig readLlmProxyEntrypoints(String apiId, ExecutionContext ctx) {
        var api = apiSearchService.findById(ctx, apiId);
        // Only the first HTTP listener is read; an API without one gets an InvalidDataException.
        var listener = api
            .getListeners()
            .stream()
            .filter(io.gravitee.definition.model.v4.listener.http.HttpListener.class::isInstance)
            .map(io.gravitee.definition.model.v4.listener.http.HttpListener.class::cast)
            .findFirst()
            .orElseThrow(() -> new InvalidDataException("Cannot read the entrypoint of an API without an HTTP listener"));
        return new LlmProxyApiDefinitionBuilder(objectMapper).readEntrypointConfig(listener);
    }

    /**
     * Updates the LLM Proxy entrypoint settings and returns the values as they stood before.
     */
    @Override
    public LlmEntrypointConfig updateLlmProxyEntrypoints(String apiId, LlmEntrypointConfig entrypointConfig, ExecutionContext ctx, String actingUserId) {
        var api = apiSearchService.findById(ctx, apiId);
        var update = buildUpdateApiEntity(api);
        // The listener comes from the update's own listener list, so the in-place changes made by
        // applyEntrypointConfig reach apiService.update.
        var listener = update
            .getListeners()
            .stream()
            .filter(io.gravitee.definition.model.v4.listener.http.HttpListener.class::isInstance)
            .map(io.gravitee.definition.model.v4.listener.http.HttpListener.class::cast)
            .findFirst()
            .orElseThrow(() -> new InvalidDataException("Cannot configure the entrypoint of an API without an HTTP listener"));

        var builder = new LlmProxyApiDefinitionBuilder(objectMapper);
        // The current values are read before the new config is applied, so the returned object
        // holds the values from before the change, which a caller can use to revert.
        var previous = builder.readEntrypointConfig(listener);
        builder.applyEntrypointConfig(listener, entrypointConfig);
        apiService.update(ctx, apiId, update, actingUserId);
        return previous;
    }

    /**
     * Replaces the API's shared flows and flow execution from a Studio save. Either argument may be
     * {@code null} to leave that aspect untouched. Each flow is deserialized from the Studio wire
     * format; a malformed flow aborts the whole save.
     */
    @Override
    public void updateApiFlows(
        String apiId,
        @Nullable JsonNode commonFlows,
        @Nullable JsonNode flowExecution,
        ExecutionContext ctx,
        String actingUserId
    ) {
        var api = apiSearchService.findById(ctx, apiId);
        var update = buildUpdateApiEntity(api);

        // A missing argument and an explicit JSON null both leave the API's current flows
        // unchanged.
        if (commonFlows != null && !commonFlows.isNull()) {
            update.setFlows(readFlows(commonFlows));
        }

        if (flowExecution != null && !flowExecution.isNull()) {
            try {
                // convertValue reports mapping failures as IllegalArgumentException. Because this
                // runs before apiService.update, a bad flow execution payload also discards valid
                // commonFlows sent in the same save.
                var studio = WIRE_MAPPER.convertValue(flowExecution, StudioFlowExecution.class);
                update.setFlowExecution(studio.toCoreFlowExecution());
            } catch (IllegalArgumentException e) {
                throw new InvalidDataException("Invalid flow execution payload", e);
            }
        }

        // A single update writes both aspects, so the save either applies both or neither.
        apiService.update(ctx, apiId, update, actingUserId);
    }

    /**
     * Builds an {@link UpdateApiEntity} copy of the current API.
     */
    public static UpdateApiEntity buildUpdateApiEntity(ApiEntity api) {
        // Shallow copy of the entity: only the fields set below are carried, and collections are
        // shared with the source API except properties, where each one is wrapped in a new
        // PropertyEntity.
        var update = new UpdateApiEntity();
        update.setId(api.getId());
        update.setCrossId(api.getCrossId());
        update.setHrid(api.getHrid());
        update.setName(api.getName());
        update.setApiVersion(api.getApiVersion());
        update.setDefinitionVersion(api.getDefinitionVersion());
        update.setType(api.getType());
        update.setDescription(api.getDescription());
        update.setTags(api.getTags());
        update.setListeners(api.getListeners());
        update.setEndpointGroups(api.getEndpointGroups());
        update.setAnalytics(api.getAnalytics());
        update.setFailover(api.getFailover());
        update.setProperties(
            api.getProperties() == null ? null : api.getProperties().stream().map(PropertyEntity::new).collect(Collectors.toList())
        );
        update.setResources(api.getResources());
        update.setFlowExecution(api.getFlowExecution());
        update.setFlows(api.getFlows());
        update.setResponseTemplates(api.getResponseTemplates());
        update.setServices(api.getServices());
        update.setGroups(api.getGroups());
        update.setVisibility(api.getVisibility());
        update.setPicture(api.getPicture());
        update.setPictureUrl(api.getPictureUrl());
        update.setCategories(api.getCategories());
        update.setLabels(api.getLabels());
        update.setLifecycleState(api.getLifecycleState());
        update.setDisableMembershipNotifications(api.isDisableMembershipNotifications());
        update.setAllowMultiJwtOauth2Subscriptions(api.isAllowMultiJwtOauth2Subscriptions());
        update.setAllowedInApiProducts(api.getAllowedInApiProducts());
        update.setBackground(api.getBackground());
        update.setBackgroundUrl(api.getBackgroundUrl());
        return update;
    }

    @Override
    public void updatePlanFlows(String apiId, String planId, @Nullable JsonNode flows, ExecutionContext ctx, String actingUserId) {
        // Looks the plan up under the API reference type; if no plan is found,
        // LlmPlanNotFoundException is thrown with the plan and API ids.
        var plan = getPlansUseCase
            .execute(GetPlansUseCase.Input.of(apiId, planId, GenericPlanEntity.ReferenceType.API))
            .plan()
            .orElseThrow(() -> new LlmPlanNotFoundException(planId, apiId));

        // Round-trip the plan's fields; null flows clears every flow.
        var planUpdates = PlanUpdates.builder()
            .id(plan.getId())
            .name(plan.getName())
            .crossId(plan.getCrossId())
            .description(plan.getDescription())
            .commentRequired(plan.isCommentRequired())
            .commentMessage(plan.getCommentMessage())
            .generalConditions(plan.getGeneralConditions())
            .excludedGroups(plan.getExcludedGroups())
            .characteristics(plan.getCharacteristics())
            .order(plan.getOrder())
            .tags(plan.getPlanTags())
            .selectionRule(plan.getSelectionRule())
            .securityConfiguration(plan.getPlanSecurity() != null ? plan.getPlanSecurity().getConfiguration() : null)
            .validation(plan.getValidation())
            .referenceId(plan.getReferenceId())
            .referenceType(plan.getReferenceType())
            .build();
        // A missing value or JSON null becomes an empty list, which clears the plan's flows. Any
        // other value goes through the same validation as API flows, before the use case runs.
        var newFlows = flows == null || flows.isNull() ? List.<Flow>of() : readFlows(flows);

        // The flow provider ignores the API argument and returns the flows parsed above.
        updatePlanUseCase.execute(
            UpdatePlanUseCase.Input.builder()
                .planToUpdate(planUpdates)
                .flowProvider(api -> newFlows)
                .apiId(apiId)
                .auditInfo(AuditInfoFactory.of(ctx, actingUserId))
                .build()
        );
    }

    /**
     * Deserializes a Studio-shaped flow list. A non-array payload, an unknown or missing selector
     * type, or any malformed flow fails the whole save.
     */
    private static List<Flow> readFlows(JsonNode flows) {
        // Example: an object such as {"name":"x"} is rejected here, before any mapping happens.
        if (!flows.isArray()) {
            throw new InvalidDataException("Flows must be an array");
        }
        List<StudioFlow> studioFlows;
        try {
            // Unknown or missing selector types fail because FAIL_ON_INVALID_SUBTYPE is enabled;
            // unknown properties are ignored.
            studioFlows = WIRE_MAPPER.convertValue(flows, STUDIO_FLOW_LIST_TYPE);
        } catch (IllegalArgumentException e) {
            throw new InvalidDataException(toWireErrorMessage(e), e);
        }
        // The conversion keeps null elements; reject them explicitly.
        for (var studioFlow : studioFlows) {
            // The checks run flow by flow in a fixed order, so the first offending flow decides
            // the error message.
            if (studioFlow == null) {
                throw new InvalidDataException("Flow must be an object");
            }
            if (studioFlow.selectors() != null && studioFlow.selectors().contains(null)) {
                throw new InvalidDataException("Flow selector must be an object");
            }
            if (hasNullStep(studioFlow)) {
                throw new InvalidDataException("Flow step must be an object");
            }
            if (studioFlow.tags() != null && studioFlow.tags().contains(null)) {
                throw new InvalidDataException("Flow tag must be a string");
            }
            if (hasNullSelectorMethod(studioFlow)) {
                throw new InvalidDataException("Flow selector method must be a string");
            }
        }
        // Conversion to core flows starts only after every flow has passed the checks, so no
        // partial list is ever produced.
        return studioFlows.stream().map(StudioFlow::toCoreFlow).toList();
    }

    /** A null step inside any of the four step lists. */
    private static boolean hasNullStep(StudioFlow studioFlow) {
        // Checks the request, response, subscribe and publish lists, skipping absent ones; a
        // request list such as [step, null] fails.
        return Stream.of(studioFlow.request(), studioFlow.response(), studioFlow.subscribe(), studioFlow.publish())
            .filter(Objects::nonNull)
            .anyMatch(steps -> steps.contains(null));
    }

    /** A null method inside an HTTP or MCP selector. */
    private static boolean hasNullSelectorMethod(StudioFlow studioFlow) {
        // A flow without selectors has no methods to check.
        if (studioFlow.selectors() == null) {
            return false;
        }
        // The switch covers the three selector kinds; a condition selector has no methods list, so
        // it never fails this check.
        return studioFlow.selectors().stream().anyMatch(selector ->
            switch (selector) {
                case StudioHttpSelector http -> http.methods() != null && http.methods().contains(null);
                case StudioMcpSelector mcp -> mcp.methods() != null && mcp.methods().contains(null);
                case StudioConditionSelector ignored -> false;
            }
        );
    }

    /** Names the offending type id for an unknown/missing selector subtype, else a generic message. */
    private static String toWireErrorMessage(IllegalArgumentException e) {
        // A type id exception with a null id means the type property was absent. Example: a
        // selector typed "foo" yields "Unsupported flow selector type: foo".
        if (e.getCause() instanceof InvalidTypeIdException invalidTypeId) {
            return invalidTypeId.getTypeId() == null
                ? "Flow selector is missing a type"
                : "Unsupported flow selector type: " + invalidTypeId.getTypeId();
        }
        // Other mapping failures use Jackson's original message, which leaves out the location
        // details.
        if (e.getCause() instanceof JsonMappingException mapping) {
            return "Invalid flows payload: " + mapping.getOriginalMessage();
        }
        return "Invalid flows payload";
    }

    private Plan buildPlan(String apiId, CreatePlanCommand command) {
        // Each call generates a new random id, so repeated calls with the same command create
        // distinct plans.
        var planId = UuidString.generateRandom();

        var planSecurity = new PlanSecurity();
        planSecurity.setType(toApimSecurityLabel(command.security().type()));
        planSecurity.setConfiguration(buildPlanSecurityConfiguration(command.security()));

        // New plans always start in STAGING status and STANDARD mode.
        var planDefinition = io.gravitee.definition.model.v4.plan.Plan.builder()
            .id(planId)
            .name(command.name())
            .security(planSecurity)
            .status(PlanStatus.STAGING)
            .mode(PlanMode.STANDARD)
            .build();

        var plan = new Plan(apiId, planDefinition);
        plan.setDescription(command.description());
        plan.setCharacteristics(command.characteristics());
        plan.setValidation(toApimValidationType(command.validation()));
        plan.setCommentRequired(command.commentRequired());
        plan.setApiType(ApiType.LLM_PROXY);
        // The requested details are applied last, after the fields set above.
        return PlanDetailsAdapter.applyRequested(plan, command);
    }

    /**
     * Maps the domain security type to the plan security label that is stored on the APIM plan;
     * the switch covers every enum constant.
     */
    private static String toApimSecurityLabel(PlanSecurityType type) {
        return switch (type) {
            case KEY_LESS -> "key-less";
            case API_KEY -> "api-key";
            case OAUTH2 -> "oauth2";
            case JWT -> "jwt";
            case MTLS -> "mtls";
        };
    }

    /**
     * One-to-one mapping from the domain validation mode to APIM's validation type.
     */
    private static Plan.PlanValidationType toApimValidationType(PlanValidation validation) {
        return switch (validation) {
            case AUTO -> Plan.PlanValidationType.AUTO;
            case MANUAL -> Plan.PlanValidationType.MANUAL;
        };
    }

    /** Serializes the configuration of an already-built {@link LlmProxyPlanSecurity}. */
    @Override
    public String planSecurityConfiguration(LlmProxyPlanSecurity security) {
        // Uses the same serialization as plan creation, so callers get JSON identical to what a
        // newly created plan stores.
        return buildPlanSecurityConfiguration(security);
    }

    private String buildPlanSecurityConfiguration(LlmProxyPlanSecurity security) {
        return switch (security) {
            // Key-less and mTLS plans always store "{}", whatever the security object holds.
            case LlmProxyPlanSecurity.KeyLess ignored -> EMPTY_JSON;
            case LlmProxyPlanSecurity.Mtls ignored -> EMPTY_JSON;
            case LlmProxyPlanSecurity.ApiKey apiKey -> serializeConfiguration(apiKey.configuration());
            case LlmProxyPlanSecurity.Jwt jwt -> serializeConfiguration(jwt.configuration());
            case LlmProxyPlanSecurity.OAuth2 oauth2 -> serializeConfiguration(oauth2.configuration());
        };
    }

    /**
     * A serialization failure becomes an IllegalStateException that wraps the Jackson exception.
     */
    private String serializeConfiguration(Object configuration) {
        try {
            return objectMapper.writeValueAsString(configuration);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to serialize plan security configuration", e);
        }
    }
}
