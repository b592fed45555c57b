package com.mineza.gamma.module.aim.infra.adapter.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.model.LlmModel;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProviderAuth;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxy;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyEndpointGroup;
import com.mineza.gamma.module.aim.core.llm.model.LlmRequestFormat;
import com.mineza.gamma.module.aim.core.llm.model.LlmRouting;
import com.mineza.gamma.module.aim.core.llm.model.LlmStatus;
import com.mineza.gamma.module.aim.core.llm.model.LlmType;
import com.mineza.gamma.module.aim.core.llm.model.ModelGovernance;
import com.mineza.gamma.module.aim.core.llm.model.ProviderConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.Publisher;

import io.gravitee.common.component.Lifecycle;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.definition.model.v4.listener.Listener;
import io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.repository.management.model.Api;
import io.gravitee.repository.management.model.LifecycleState;
import io.gravitee.repository.management.model.Visibility;
import io.gravitee.rest.api.model.PrimaryOwnerEntity;
import io.gravitee.rest.api.model.v4.api.ApiEntity;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Converts APIM API entities ({@link Api}, {@link ApiEntity},
 * {@link io.gravitee.apim.core.api.model.Api}) and their V4 definitions to the
 * core {@link LlmProxy} and {@link LlmProxyDetail} models.
 *
 * <p>Three entry points:
 * <ul>
 *   <li>{@link #toCoreModel(Api, ObjectMapper)} — from a repository
 *       {@link Api} plus its JSON {@code definition}.</li>
 *   <li>{@link #toCoreModel(ApiEntity, ObjectMapper)} — from a Management
 *       API {@link ApiEntity}.</li>
 *   <li>{@link #toCoreDetail(io.gravitee.apim.core.api.model.Api, io.gravitee.definition.model.v4.Api, ObjectMapper)}
 *       — single-entity detail projection from a core {@code Api} + its V4 definition.</li>
 * </ul>
 *
 * <p>The {@code models} count is derived by parsing each endpoint's inline
 * configuration and counting its {@code models} array.
 */
public final class LlmProxyAdapter {

    /**
     * Type token reused by every readValue call, so configurations bind to Map<String, Object>.
     */
    private static final Logger log = NodeLoggerFactory.getLogger(LlmProxyAdapter.class);
    private static final TypeReference<Map<String, Object>> CONFIGURATION_TYPE = new TypeReference<>() {};
    /**
     * Matched case-insensitively against entrypoint types.
     */
    private static final String LLM_PROXY_CONNECTOR_TYPE = "llm-proxy";

    private LlmProxyAdapter() {}

    // ── Entry points ────────────────────────────────────────────────────────

    public static LlmProxy toCoreModel(Api source, ObjectMapper objectMapper) {
        // The raw JSON definition is parsed twice, once to count models and once for the context
        // path. A failure in one yields 0 or null without affecting the other.
        String definition = source.getDefinition();
        // Type, routing, providers, the 0.0 value, primary owner and tags are fixed here. Only id,
        // name, status, model count, context path and update time come from the source.
        return new LlmProxy(
                source.getId(),
                source.getName(),
                LlmType.UNIVERSAL,
                LlmRouting.RANDOM,
                List.of(),
                toStatus(source.getLifecycleState()),
                0.0,
                countModelsFromJson(definition, objectMapper),
                extractContextPathFromJson(definition, objectMapper),
                null,
                List.of(),
                toInstant(source.getUpdatedAt()));
    }

    /**
     * Unlike the repository variant, owner and tags come from the entity, and models are counted
     * from typed endpoint groups whose configuration must be a JSON string.
     */
    public static LlmProxy toCoreModel(ApiEntity source, ObjectMapper objectMapper) {
        return new LlmProxy(
                source.getId(),
                source.getName(),
                LlmType.UNIVERSAL,
                LlmRouting.RANDOM,
                List.of(),
                toStatus(source.getState()),
                0.0,
                countModelsFromEndpointGroups(source.getEndpointGroups(), objectMapper),
                extractContextPath(source.getListeners()),
                toPrimaryOwner(source.getPrimaryOwner()),
                toTags(source.getTags()),
                toInstant(source.getUpdatedAt()));
    }

    /**
     * With a null v4Definition, the entity id and context path are null and providers are empty,
     * so the model count is 0.
     */
    public static LlmProxyDetail toCoreDetail(
            io.gravitee.apim.core.api.model.Api api,
            io.gravitee.definition.model.v4.@Nullable Api v4Definition,
            ObjectMapper objectMapper) {
        // The entity id argument receives the first endpoint group's name.
        return buildDetail(
                api.getId(),
                extractEndpointGroupName(v4Definition),
                api.getName(),
                api.getDescription(),
                api.getVersion(),
                toStatus(api.getLifecycleState()),
                toVisibility(api.getVisibility()),
                toInstant(api.getCreatedAt()),
                toInstant(api.getUpdatedAt()),
                toProviders(v4Definition, objectMapper),
                extractContextPath(v4Definition));
    }

    private static LlmProxyDetail buildDetail(
            String id,
            @Nullable String entityId,
            String name,
            @Nullable String description,
            String version,
            LlmStatus status,
            LlmProxyDetail.@Nullable Visibility visibility,
            @Nullable Instant createdAt,
            @Nullable Instant updatedAt,
            List<LlmProvider> providers,
            @Nullable String contextPath) {
        // The model count comes from the derived providers, so endpoints skipped by toProvider
        // contribute nothing. It can therefore differ from the count in toCoreModel.
        return new LlmProxyDetail(
                id,
                entityId,
                name,
                description,
                LlmType.UNIVERSAL,
                LlmRouting.RANDOM,
                providers,
                status,
                0.0,
                countModels(providers),
                contextPath,
                version,
                visibility,
                createdAt,
                updatedAt,
                null);
    }

    // ── Shared value conversions ─────────────────────────────────────────────

    static LlmStatus toStatus(@Nullable LifecycleState state) {
        // Null and every state other than STARTED map to STOPPED.
        return state == LifecycleState.STARTED
                ? LlmStatus.RUNNING
                : LlmStatus.STOPPED;
    }

    static LlmStatus toStatus(io.gravitee.apim.core.api.model.Api.@Nullable LifecycleState state) {
        return state == io.gravitee.apim.core.api.model.Api.LifecycleState.STARTED
                ? LlmStatus.RUNNING
                : LlmStatus.STOPPED;
    }

    static LlmStatus toStatus(Lifecycle.@Nullable State state) {
        return state == Lifecycle.State.STARTED ? LlmStatus.RUNNING : LlmStatus.STOPPED;
    }

    static LlmProxyDetail.@Nullable PrimaryOwner toPrimaryOwner(@Nullable PrimaryOwnerEntity owner) {
        if (owner == null) {
            return null;
        }
        return new LlmProxyDetail.PrimaryOwner(owner.getId(), owner.getDisplayName(), owner.getType());
    }

    static List<String> toTags(@Nullable Set<String> tags) {
        // Null and empty both give an immutable empty list. List.copyOf follows the set's
        // iteration order and throws on a null element.
        return tags == null || tags.isEmpty() ? List.of() : List.copyOf(tags);
    }

    static LlmProxyDetail.@Nullable Visibility toVisibility(@Nullable Visibility visibility) {
        // The mapping is by constant name: valueOf throws IllegalArgumentException unless
        // LlmProxyDetail.Visibility declares a constant with the same name.
        return visibility == null ? null : LlmProxyDetail.Visibility.valueOf(visibility.name());
    }

    static LlmProxyDetail.@Nullable Visibility toVisibility(
            io.gravitee.apim.core.api.model.Api.@Nullable Visibility visibility) {
        return visibility == null ? null : LlmProxyDetail.Visibility.valueOf(visibility.name());
    }

    static @Nullable Instant toInstant(@Nullable ZonedDateTime dateTime) {
        return dateTime == null ? null : dateTime.toInstant();
    }

    static @Nullable Instant toInstant(@Nullable Date date) {
        return date == null ? null : date.toInstant();
    }

    // ── Provider derivation ──────────────────────────────────────────────────

    /**
     * Projects one endpoint group onto the {@link LlmProxyEndpointGroup} shape:
     * the group-level {@code sharedConfiguration} plus the connection settings
     * of each of its named endpoints.
     */
    public static LlmProxyEndpointGroup toEndpointGroup(EndpointGroup group, ObjectMapper objectMapper) {
        // The group name serves both as the projected name and in the parse-failure log label.
        return new LlmProxyEndpointGroup(
                group.getName(),
                parseConfiguration(group.getSharedConfiguration(), "group " + group.getName(), objectMapper),
                endpointConnectionSettingsOf(group, objectMapper));
    }

    /**
     * The per-endpoint connection settings of a group's named endpoints. An
     * endpoint inheriting the group-level configuration carries {@code null};
     * any other carries its own override ({@code Map.of()} when absent or
     * unparseable).
     */
    private static List<LlmProxyEndpointGroup.EndpointConnectionSettings> endpointConnectionSettingsOf(
            EndpointGroup group, ObjectMapper objectMapper) {
        if (group.getEndpoints() == null) {
            return List.of();
        }
        // Endpoints with a null or blank name are dropped, so the list can be shorter than the
        // group's endpoints. null settings mean "inherits", which is distinct from an empty
        // override.
        return group.getEndpoints().stream()
                .filter(endpoint -> isPresent(endpoint.getName()))
                .map(endpoint -> new LlmProxyEndpointGroup.EndpointConnectionSettings(
                        endpoint.getName(),
                        endpoint.isInheritConfiguration()
                                ? null
                                : configurationInForceFor(endpoint, objectMapper)))
                .toList();
    }

    /**
     * The endpoint's own {@code sharedConfigurationOverride}, or an empty map
     * when it is absent or unparseable.
     */
    private static Map<String, Object> configurationInForceFor(Endpoint endpoint, ObjectMapper objectMapper) {
        Map<String, Object> own = parseConfiguration(
                endpoint.getSharedConfigurationOverride(),
                "endpoint " + endpoint.getName(),
                objectMapper);
        // An absent or unparseable override collapses to Map.of(), which is indistinguishable from
        // an explicit empty object.
        return own == null ? Map.of() : own;
    }

    /**
     * Parses a JSON-encoded configuration into a map, or {@code null} when
     * the input is blank/absent or unparseable (logged at warn).
     */
    static @Nullable Map<String, Object> parseConfiguration(
            @Nullable String json, String endpointLabel, ObjectMapper objectMapper) {
        // Blank or absent input returns null without logging; only parse failures warn.
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            // JSON arrays or scalars fail to bind to a map and are caught below as
            // JsonProcessingException.
            return objectMapper.readValue(json, CONFIGURATION_TYPE);
        } catch (JsonProcessingException e) {
            log.warn("Failed to parse configuration of LLM endpoint {}: {}", endpointLabel, e.getMessage());
            return null;
        }
    }

    /**
     * The endpoint's name when present, otherwise a labelled placeholder —
     * never {@code null}.
     */
    private static String describe(Endpoint endpoint) {
        String name = endpoint.getName();
        // For example, an unnamed endpoint of type "llm-proxy" reads "<unnamed llm-proxy>", and
        // one without a type reads "<unnamed endpoint>".
        return isPresent(name) ? name : "<unnamed " + (isPresent(endpoint.getType()) ? endpoint.getType() : "endpoint") + ">";
    }

    /** The name of the definition's first endpoint group, or {@code null} when there is none. */
    static @Nullable String extractEndpointGroupName(io.gravitee.definition.model.v4.@Nullable Api v4Definition) {
        if (v4Definition == null || v4Definition.getEndpointGroups() == null
                || v4Definition.getEndpointGroups().isEmpty()) {
            return null;
        }
        // Only the first group's name is used; later groups are ignored.
        return v4Definition.getEndpointGroups().getFirst().getName();
    }

    /**
     * Each endpoint configuration on a v4 definition becomes one
     * {@link LlmProvider}. Endpoints whose configuration doesn't carry a
     * request-format {@code provider} + a {@code target} URL, or that have no
     * {@code name}, are skipped.
     */
    static List<LlmProvider> toProviders(
            io.gravitee.definition.model.v4.@Nullable Api v4Definition, ObjectMapper objectMapper) {
        // Groups with null endpoints are skipped. Provider order follows group order, then
        // endpoint order.
        if (v4Definition == null || v4Definition.getEndpointGroups() == null) {
            return List.of();
        }
        return v4Definition.getEndpointGroups().stream()
                .filter(group -> group.getEndpoints() != null)
                .flatMap(group -> group.getEndpoints().stream())
                .map(endpoint -> toProvider(endpoint, objectMapper))
                .filter(Objects::nonNull)
                .toList();
    }

    /** Whether {@code endpoint} reads as a provider, i.e. {@link #toProvider} yields one. */
    public static boolean readsAsProvider(Endpoint endpoint, ObjectMapper objectMapper) {
        // This runs the full conversion, so it logs the same skip warnings as toProviders.
        return toProvider(endpoint, objectMapper) != null;
    }

    /**
     * Projects one endpoint configuration onto an inline {@link LlmProvider},
     * or {@code null} when the endpoint has no parseable configuration, lacks a
     * request-format {@code provider}, a {@code target} or a {@code name}, or
     * carries a request format that {@link LlmRequestFormat} does not model.
     * Each skip is logged at warn.
     */
    private static @Nullable LlmProvider toProvider(Endpoint endpoint, ObjectMapper objectMapper) {
        // The label is computed first so that warnings can identify endpoints without a name.
        String label = describe(endpoint);
        String rawConfiguration = endpoint.getConfiguration();
        Map<String, Object> config = parseConfiguration(rawConfiguration, label, objectMapper);
        if (config == null) {
            // The warning is only for an absent configuration, since parseConfiguration has
            // already warned about an unparseable one.
            if (!isPresent(rawConfiguration)) {
                log.warn("Skipping LLM endpoint {} — no configuration", label);
            }
            // An unparseable record has already been logged by parseConfiguration.
            return null;
        }
        // Non-string values count as missing.
        String rawFormat = asString(config.get("provider"));
        String targetUrl = asString(config.get("target"));
        // The name only needs to be non-null here; endpointConnectionSettingsOf additionally
        // requires it to be non-blank.
        if (rawFormat != null && targetUrl != null && endpoint.getName() != null) {
            LlmRequestFormat format;
            try {
                // fromValue signals an unknown format with IllegalArgumentException, and its
                // message is logged.
                format = LlmRequestFormat.fromValue(rawFormat);
            } catch (IllegalArgumentException e) {
                // An unknown request format cannot be represented, so the endpoint is skipped.
                log.warn("Skipping LLM endpoint {} — {}", label, e.getMessage());
                return null;
            }
            return new LlmProvider.Inline(
                    null,
                    endpoint.getName(),
                    format,
                    targetUrl,
                    toAuth(config.get("authentication")),
                    toModels(config.get("models")),
                    toGovernance(config.get("modelGovernance"), label),
                    toProviderConfiguration(config.get("providerConfiguration")));
        }
        // Reached when provider, target or name is missing or not a string.
        log.warn("Skipping LLM endpoint {} — missing provider/target/name", label);
        return null;
    }

    /**
     * Decodes the {@code modelGovernance} block. An absent or non-map block maps
     * to {@link ModelGovernance#defaultGovernance()}. A present
     * {@code modelPattern} accepts unregistered models matching it; otherwise
     * only registered models are accepted, optionally by alias only.
     */
    private static ModelGovernance toGovernance(@Nullable Object raw, String label) {
        // Null or any non-map value gives the default governance.
        if (!(raw instanceof Map<?, ?> map)) {
            return ModelGovernance.defaultGovernance();
        }
        ModelGovernance.PrefixPolicy prefixPolicy = toPrefixPolicy(map.get("prefixPolicy"), label);
        String modelPattern = asString(map.get("modelPattern"));
        // A blank pattern counts as absent and falls through to RegisteredOnly.
        if (isPresent(modelPattern)) {
            return new ModelGovernance.AcceptUnregistered(prefixPolicy, modelPattern);
        }
        // Only a JSON boolean true enables alias-only; the string "true" does not.
        return new ModelGovernance.RegisteredOnly(prefixPolicy, Boolean.TRUE.equals(map.get("aliasOnly")));
    }

    /**
     * Parses the governance {@code prefixPolicy}, defaulting when absent and warning
     * then defaulting on an unknown value.
     */
    private static ModelGovernance.PrefixPolicy toPrefixPolicy(@Nullable Object raw, String label) {
        // prefixPolicy must be an object with a "policy" string; a plain string prefixPolicy is
        // treated as absent.
        String policy = raw instanceof Map<?, ?> map ? asString(map.get("policy")) : null;
        if (policy == null) {
            return ModelGovernance.defaultGovernance().prefixPolicy();
        }
        try {
            // valueOf is case-sensitive, so the value must match a constant name exactly.
            return ModelGovernance.PrefixPolicy.valueOf(policy);
        } catch (IllegalArgumentException e) {
            log.warn(
                    "LLM endpoint {} — unknown prefix policy '{}', using the connector default",
                    label, policy);
            return ModelGovernance.defaultGovernance().prefixPolicy();
        }
    }

    /**
     * Decodes the {@code providerConfiguration} block. Only the Vertex
     * discriminator is modelled; any other type (or an absent block) maps
     * to {@code null}.
     */
    private static @Nullable ProviderConfiguration toProviderConfiguration(@Nullable Object raw) {
        // The discriminator must equal "VERTEX_AI" exactly. projectId, location and publisher may
        // each be null.
        if (raw instanceof Map<?, ?> map && "VERTEX_AI".equals(asString(map.get("type")))) {
            return new ProviderConfiguration.VertexAi(
                    asString(map.get("projectId")),
                    asString(map.get("location")),
                    toPublisher(asString(map.get("publisher"))));
        }
        return null;
    }

    /** Maps a publisher discriminator (enum value or name) to {@link Publisher}, or {@code null}. */
    private static @Nullable Publisher toPublisher(@Nullable String value) {
        if (value == null) {
            return null;
        }
        for (Publisher publisher : Publisher.values()) {
            // Matching is case-insensitive on either the value or the constant name; the first
            // match in declaration order wins.
            if (publisher.getValue().equalsIgnoreCase(value) || publisher.name().equalsIgnoreCase(value)) {
                return publisher;
            }
        }
        return null;
    }

    /** Maps the {@code models} array of one provider's configuration to SDK models. */
    private static List<LlmModel> toModels(@Nullable Object raw) {
        // A non-list value gives no models; non-map entries and entries without a string name are
        // dropped.
        if (!(raw instanceof List<?> list)) {
            return List.of();
        }
        return list.stream()
                .filter(Map.class::isInstance)
                .map(Map.class::cast)
                .map(LlmProxyAdapter::toModel)
                .filter(Objects::nonNull)
                .toList();
    }

    /** Projects one {@code models} entry onto an SDK {@link LlmModel}; no {@code name} means no model. */
    private static @Nullable LlmModel toModel(Map<?, ?> entry) {
        String name = asString(entry.get("name"));
        if (name == null) {
            return null;
        }
        // Prices are null when absent or non-numeric, so a quoted "0.5" becomes null.
        // parametersOverride is kept only when it is a string.
        return new LlmModel(
                name,
                asDouble(entry.get("inputPrice")),
                asDouble(entry.get("outputPrice")),
                asDouble(entry.get("cacheReadPrice")),
                asDouble(entry.get("cacheWritePrice")),
                toAliases(entry.get("aliases")),
                asString(entry.get("parametersOverride")));
    }

    /** Projects a model's configured {@code aliases} array onto an SDK list (empty when absent). */
    private static List<String> toAliases(@Nullable Object raw) {
        if (!(raw instanceof List<?> list)) {
            return List.of();
        }
        // Non-string aliases are dropped silently.
        return list.stream()
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .toList();
    }

    /**
     * Decodes the {@code authentication} block. An absent block or an unknown
     * method maps to {@link LlmProviderAuth.None}; so does a method other than
     * {@code NONE} without its credential, or an API key without a header name.
     */
    private static LlmProviderAuth toAuth(@Nullable Object raw) {
        if (!(raw instanceof Map<?, ?> map)) {
            return new LlmProviderAuth.None();
        }
        final LlmProviderAuth.AuthType type;
        try {
            // String.valueOf turns a missing type into "null", which fails valueOf like any
            // unknown method. Matching is case-sensitive.
            type = LlmProviderAuth.AuthType.valueOf(String.valueOf(map.get("type")));
        } catch (IllegalArgumentException e) {
            // An auth method this parser does not model decodes as None.
            return new LlmProviderAuth.None();
        }
        // The secret is null when the method names no credential field, or when that field is
        // absent or not a string.
        String secret = asString(type.credentialField().map(map::get).orElse(null));
        // A missing or blank credential downgrades to None rather than failing.
        if (type != LlmProviderAuth.AuthType.NONE && !isPresent(secret)) {
            return new LlmProviderAuth.None();
        }
        // The switch expression must cover every AuthType, so a new constant needs a case here.
        return switch (type) {
            case NONE -> new LlmProviderAuth.None();
            case API_KEY -> {
                String headerName = asString(map.get("headerName"));
                // A missing or blank header name also downgrades to None.
                yield isPresent(headerName) ? new LlmProviderAuth.ApiKey(headerName, secret) : new LlmProviderAuth.None();
            }
            case BEARER -> new LlmProviderAuth.Bearer(secret);
            case SERVICE_ACCOUNT -> new LlmProviderAuth.ServiceAccount(secret);
        };
    }

    private static boolean isPresent(@Nullable String value) {
        // Blank counts as absent.
        return value != null && !value.isBlank();
    }

    private static @Nullable String asString(@Nullable Object value) {
        // No toString conversion: any non-string value gives null.
        return value instanceof String s ? s : null;
    }

    private static @Nullable Double asDouble(@Nullable Object value) {
        // Any Number is widened, so integer prices such as 3 become 3.0.
        return value instanceof Number n ? n.doubleValue() : null;
    }

    // ── Model counting ───────────────────────────────────────────────────────

    /**
     * Sums the {@code models} arrays of every endpoint in the JSON definition.
     * An endpoint's {@code configuration} may be an inline object or a JSON
     * string; a string that fails to parse is logged and skipped. An
     * unparseable definition counts as {@code 0}.
     */
    static int countModelsFromJson(@Nullable String definitionJson, ObjectMapper objectMapper) {
        if (definitionJson == null || definitionJson.isBlank()) {
            return 0;
        }
        try {
            JsonNode root = objectMapper.readTree(definitionJson);
            // path returns a missing node rather than null, so the chained lookups below need no
            // null checks.
            JsonNode groups = root.path("endpointGroups");
            if (!groups.isArray()) {
                return 0;
            }
            int count = 0;
            for (JsonNode group : groups) {
                // A missing "endpoints" iterates as empty.
                for (JsonNode endpoint : group.path("endpoints")) {
                    JsonNode configNode = endpoint.path("configuration");
                    JsonNode models;
                    // The configuration may be an inline object or a JSON string holding one.
                    if (configNode.isObject()) {
                        models = configNode.path("models");
                    } else if (configNode.isTextual()) {
                        try {
                            // A failure here skips only this endpoint; the rest are still counted.
                            models = objectMapper.readTree(configNode.asText()).path("models");
                        } catch (JsonProcessingException e) {
                            log.warn("Failed to parse inline endpoint configuration: {}", e.getMessage());
                            continue;
                        }
                    } else {
                        continue;
                    }
                    if (models.isArray()) {
                        // Every array element is counted, named or not. For example, models
                        // [{"name":"a"},{}] counts 2 here, while toModels keeps 1.
                        count += models.size();
                    }
                }
            }
            return count;
        } catch (JsonProcessingException e) {
            // Reached only when the whole definition fails to parse.
            log.warn("Failed to count models from definition: {}", e.getMessage());
            return 0;
        }
    }

    /**
     * The entrypoint context-path lives at {@code listeners[*].paths[0].path}
     * in the JSON definition.
     */
    static @Nullable String extractContextPathFromJson(@Nullable String definitionJson, ObjectMapper objectMapper) {
        if (definitionJson == null || definitionJson.isBlank()) {
            return null;
        }
        try {
            JsonNode root = objectMapper.readTree(definitionJson);
            JsonNode listeners = root.path("listeners");
            if (!listeners.isArray()) {
                return null;
            }
            for (JsonNode listener : listeners) {
                JsonNode paths = listener.path("paths");
                // Only each listener's first path is considered; the first non-blank one wins.
                if (paths.isArray() && !paths.isEmpty()) {
                    // A missing "path" gives null through the default.
                    String path = paths.get(0).path("path").asText(null);
                    if (path != null && !path.isBlank()) {
                        return path;
                    }
                }
            }
            return null;
        } catch (JsonProcessingException e) {
            log.warn("Failed to extract context-path from definition: {}", e.getMessage());
            return null;
        }
    }

    /** Sums per-provider model counts. */
    private static int countModels(List<LlmProvider> providers) {
        // Uses each provider's own modelCount.
        return providers.stream().mapToInt(LlmProvider::modelCount).sum();
    }

    /**
     * The LLM entrypoint settings: the context path plus the {@code enforceUsage}
     * and {@code injectTokenHeaders} flags of the {@code llm-proxy} entrypoint,
     * or {@code null} when the definition has no context path.
     */
    public static @Nullable LlmEntrypointConfig extractEntrypointConfig(
            io.gravitee.definition.model.v4.@Nullable Api v4Definition, ObjectMapper objectMapper) {
        // Without a context path the result is null, even if an llm-proxy entrypoint exists.
        String contextPath = extractContextPath(v4Definition);
        if (contextPath == null) {
            return null;
        }
        // The configuration may be null, in which case both flags default to false.
        Map<String, Object> configuration = llmEntrypointConfiguration(v4Definition, objectMapper);
        return new LlmEntrypointConfig(
                contextPath,
                entrypointFlag(configuration, "enforceUsage"),
                entrypointFlag(configuration, "injectTokenHeaders"));
    }

    /** The parsed configuration of the {@code llm-proxy} entrypoint, or {@code null}. */
    private static @Nullable Map<String, Object> llmEntrypointConfiguration(
            io.gravitee.definition.model.v4.@Nullable Api v4Definition, ObjectMapper objectMapper) {
        if (v4Definition == null || v4Definition.getListeners() == null) {
            return null;
        }
        for (Listener listener : v4Definition.getListeners()) {
            if (listener instanceof HttpListener httpListener && httpListener.getEntrypoints() != null) {
                for (Entrypoint entrypoint : httpListener.getEntrypoints()) {
                    // The first llm-proxy entrypoint found wins; later ones are ignored.
                    if (LLM_PROXY_CONNECTOR_TYPE.equalsIgnoreCase(entrypoint.getType())) {
                        return parseConfiguration(entrypoint.getConfiguration(), describe(entrypoint), objectMapper);
                    }
                }
            }
        }
        return null;
    }

    /** The boolean flag at {@code field}, defaulting to {@code false} when absent or non-boolean. */
    private static boolean entrypointFlag(@Nullable Map<String, Object> configuration, String field) {
        // Only a JSON boolean counts; a string "true" yields false.
        return configuration != null && configuration.get(field) instanceof Boolean flag && flag;
    }

    /** The entrypoint's type when present, otherwise a labelled placeholder (never {@code null}). */
    private static String describe(Entrypoint entrypoint) {
        // For example, type "llm-proxy" reads "<llm-proxy entrypoint>".
        return isPresent(entrypoint.getType())
                ? "<" + entrypoint.getType() + " entrypoint>"
                : "<unnamed entrypoint>";
    }

    private static @Nullable String extractContextPath(
            io.gravitee.definition.model.v4.@Nullable Api v4Definition) {
        if (v4Definition == null) {
            return null;
        }
        return extractContextPath(v4Definition.getListeners());
    }

    private static @Nullable String extractContextPath(@Nullable List<Listener> listeners) {
        if (listeners == null) {
            return null;
        }
        for (Listener listener : listeners) {
            // Non-HTTP listeners are ignored. The first HTTP listener whose first path is
            // non-blank supplies the result.
            if (listener instanceof HttpListener httpListener
                    && httpListener.getPaths() != null
                    && !httpListener.getPaths().isEmpty()) {
                Path firstPath = httpListener.getPaths().getFirst();
                if (firstPath != null) {
                    String path = firstPath.getPath();
                    if (path != null && !path.isBlank()) {
                        return path;
                    }
                }
            }
        }
        return null;
    }

    private static int countModelsFromEndpointGroups(
            @Nullable List<EndpointGroup> groups, ObjectMapper objectMapper) {
        if (groups == null) {
            return 0;
        }
        int count = 0;
        for (EndpointGroup group : groups) {
            if (group.getEndpoints() == null) {
                continue;
            }
            for (Endpoint endpoint : group.getEndpoints()) {
                Map<String, Object> config =
                        parseConfiguration(endpoint.getConfiguration(), describe(endpoint), objectMapper);
                // Unlike countModelsFromJson, this path accepts only a string configuration. Every
                // list element counts, named or not.
                if (config == null || !(config.get("models") instanceof List<?> models)) {
                    continue;
                }
                count += models.size();
            }
        }
        return count;
    }
}
