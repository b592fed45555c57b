/*
 * Builds the Gravitee v4 API definition pieces for an LLM proxy: a new private HTTP API with one
 * listener and one endpoint group, plus the JSON configuration strings for the proxy entrypoint
 * and each provider endpoint. Each configuration is assembled as a Jackson object node and
 * serialized with the shared ObjectMapper, which is the only state. The update paths
 * (applyEntrypointConfig, rewriteEndpoint) start from the JSON already stored, so keys this class
 * does not manage survive while the keys it writes are overwritten. readEntrypointConfig runs the
 * entrypoint write in reverse, turning a listener back into an LlmEntrypointConfig and filling
 * defaults.
 */
package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointPath;
import com.mineza.gamma.module.aim.core.llm.model.LlmProviderAuth;
import com.mineza.gamma.module.aim.core.llm.model.ModelGovernance;
import com.mineza.gamma.module.aim.core.llm.model.ProviderConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.ResolvedLlmProxyDefinition;
import com.mineza.gamma.module.aim.core.llm.model.ResolvedLlmProxyDefinition.ResolvedProvider;
import com.mineza.gamma.module.aim.core.llm.model.ResolvedLlmProxyDefinition.ResolvedProvider.ResolvedModel;

import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api.model.NewHttpApi;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.definition.model.v4.listener.entrypoint.AbstractEntrypoint;
import io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@RequiredArgsConstructor
class LlmProxyApiDefinitionBuilder {

    /**
     * Used as the type of the entrypoint, the endpoint group and every endpoint, and also as the
     * filter that picks the proxy entrypoint out of a listener's entrypoints.
     */
    static final String LLM_PROXY_TYPE = "llm-proxy";

    private static final String EMPTY_JSON = "{}";

    private final ObjectMapper objectMapper;

    /**
     * Empty tags become null rather than an empty set; otherwise a LinkedHashSet keeps the tag
     * order and drops duplicates. The single endpoint group is named after entityId.
     */
    NewHttpApi build(ResolvedLlmProxyDefinition definition, String entityId) {
        return NewHttpApi.builder()
            .name(definition.name())
            .apiVersion(definition.version())
            .description(definition.description())
            .type(ApiType.LLM_PROXY)
            .visibility(Api.Visibility.PRIVATE)
            .allowedInApiProducts(true)
            .listeners(List.of(buildListener(definition)))
            .endpointGroups(List.of(buildEndpointGroup(definition.providers(), entityId)))
            .tags(definition.tags().isEmpty() ? null : new LinkedHashSet<>(definition.tags()))
            .build();
    }

    HttpListener buildListener(ResolvedLlmProxyDefinition definition) {
        return buildListener(definition.entrypointConfig());
    }

    /**
     * A new listener gets exactly one path, taken from contextPath, and one proxy entrypoint; the
     * config's full path list is only applied by applyEntrypointConfig.
     */
    HttpListener buildListener(LlmEntrypointConfig entrypointConfig) {
        return HttpListener.builder()
            .paths(List.of(Path.builder().path(entrypointConfig.contextPath()).build()))
            .entrypoints(
                List.of(Entrypoint.builder().type(LLM_PROXY_TYPE).configuration(buildEntrypointConfiguration(entrypointConfig)).build())
            )
            .build();
    }

    String buildEntrypointConfiguration(ResolvedLlmProxyDefinition definition) {
        return buildEntrypointConfiguration(definition.entrypointConfig());
    }

    String buildEntrypointConfiguration(LlmEntrypointConfig config) {
        return buildEntrypointConfiguration(config, null);
    }

    /**
     * Always returns a fresh mutable object node. Null, blank, unparsable or non-object JSON (such
     * as an array or a number) all yield an empty object, so unusable stored content is dropped
     * instead of failing the write.
     */
    private ObjectNode readExistingConfiguration(@Nullable String existing) {
        if (existing == null || existing.isBlank()) return objectMapper.createObjectNode();
        try {
            JsonNode parsed = objectMapper.readTree(existing);
            return parsed.isObject() ? (ObjectNode) parsed : objectMapper.createObjectNode();
        } catch (JsonProcessingException e) {
            return objectMapper.createObjectNode();
        }
    }

    /**
     * Options are copied over the existing keys first and the two flags are written last, so the
     * flags win even if the options carry keys with the same names. For example, existing
     * {"a":1,"enforceUsage":false} with options {"b":2} and trackTokensInStream true gives a, b,
     * enforceUsage true and injectTokenHeaders.
     */
    private String buildEntrypointConfiguration(LlmEntrypointConfig config, @Nullable String existing) {
        var node = readExistingConfiguration(existing);
        if (config.options() != null) {
            config.options().forEach((key, value) -> node.set(key, objectMapper.valueToTree(value)));
        }
        node.put("enforceUsage", config.trackTokensInStream());
        node.put("injectTokenHeaders", config.injectTokenUsageHeaders());
        return toJson(node);
    }

    /**
     * Replaces every listener path with the config's rows, setting a host only when the row has
     * one. It then merges the config into the first proxy entrypoint, creating and appending one
     * when none exists, so other entrypoints are left untouched.
     */
    void applyEntrypointConfig(HttpListener listener, LlmEntrypointConfig config) {
        listener.setPaths(
            config
                .paths()
                .stream()
                .map(row ->
                    Path.builder()
                        .path(row.path())
                        .host(row.hasHost() ? row.host() : null)
                        .overrideAccess(row.overrideAccess())
                        .build()
                )
                .toList()
        );
        List<Entrypoint> entrypoints = listener.getEntrypoints() == null ? List.of() : listener.getEntrypoints();
        Entrypoint entrypoint = entrypoints.stream().filter(e -> LLM_PROXY_TYPE.equals(e.getType())).findFirst().orElse(null);
        if (entrypoint == null) {
            entrypoint = Entrypoint.builder().type(LLM_PROXY_TYPE).build();
            // A copy is needed because the List.of() fallback cannot be appended to; the copy also
            // keeps the other entrypoints in their original order.
            ArrayList<Entrypoint> appended = new ArrayList<>(entrypoints);
            appended.add(entrypoint);
            listener.setEntrypoints(appended);
        }
        entrypoint.setConfiguration(buildEntrypointConfiguration(config, entrypoint.getConfiguration()));
    }

    /**
     * With no listener paths the result holds a single "/" path. Without a proxy entrypoint, or
     * when its configuration cannot be parsed, enforceUsage falls back to true, injectTokenHeaders
     * to false and options to null. A missing or non-boolean flag key also falls back to these
     * defaults.
     */
    LlmEntrypointConfig readEntrypointConfig(HttpListener listener) {
        List<Path> listenerPaths = listener.getPaths() == null ? List.of() : listener.getPaths();
        List<LlmEntrypointPath> paths = listenerPaths.isEmpty()
            ? List.of(LlmEntrypointPath.of("/"))
            : listenerPaths
                .stream()
                .map(p -> new LlmEntrypointPath(stripTrailingSlash(p.getPath()), p.getHost(), p.isOverrideAccess()))
                .toList();
        boolean enforceUsage = true;
        boolean injectTokenHeaders = false;
        List<Entrypoint> entrypoints = listener.getEntrypoints() == null ? List.<Entrypoint>of() : listener.getEntrypoints();
        String configuration = entrypoints.stream()
            .filter(e -> LLM_PROXY_TYPE.equals(e.getType()))
            .findFirst()
            .map(AbstractEntrypoint::getConfiguration)
            .orElse(null);
        Map<String, Object> options = null;
        if (configuration != null) {
            try {
                var node = objectMapper.readTree(configuration);
                enforceUsage = node.path("enforceUsage").asBoolean(true);
                injectTokenHeaders = node.path("injectTokenHeaders").asBoolean(false);
                if (node.isObject()) {
                    // The whole object becomes the options map, including the two flag keys; a
                    // later write overwrites those keys with the flags. convertValue can throw
                    // IllegalArgumentException, which is why that exception is caught below.
                    options = objectMapper.convertValue(node, new TypeReference<LinkedHashMap<String, Object>>() {});
                }
            } catch (JsonProcessingException | IllegalArgumentException ignored) {
                // keep defaults
            }
        }
        return new LlmEntrypointConfig(paths, enforceUsage, injectTokenHeaders, options);
    }

    /**
     * Removes every trailing slash but never empties a lone root: "/chat//" becomes "/chat" and
     * "/" stays "/".
     */
    private static String stripTrailingSlash(String path) {
        String stripped = path;
        while (stripped.length() > 1 && stripped.endsWith("/")) {
            stripped = stripped.substring(0, stripped.length() - 1);
        }
        return stripped;
    }

    /**
     * One endpoint per provider, kept in the given order; an empty provider list yields a group
     * with no endpoints. The shared configuration is always an empty JSON object.
     */
    EndpointGroup buildEndpointGroup(List<ResolvedProvider> providers, String entityId) {
        return EndpointGroup.builder()
            .name(entityId)
            .type(LLM_PROXY_TYPE)
            .sharedConfiguration(EMPTY_JSON)
            .endpoints(providers.stream().map(this::buildEndpoint).toList())
            .build();
    }

    /**
     * Mutates the endpoint in place and returns the same instance. Its name and
     * inheritConfiguration are kept, and the configuration is merged over the one already stored.
     */
    Endpoint rewriteEndpoint(Endpoint endpoint, ResolvedProvider provider) {
        endpoint.setType(LLM_PROXY_TYPE);
        endpoint.setConfiguration(buildEndpointConfiguration(provider, endpoint.getConfiguration()));
        return endpoint;
    }

    /**
     * A new endpoint is named after the provider's entityId and inherits the group's shared
     * configuration.
     */
    Endpoint buildEndpoint(ResolvedProvider provider) {
        return Endpoint.builder()
            .name(provider.entityId())
            .type(LLM_PROXY_TYPE)
            .inheritConfiguration(true)
            .configuration(buildEndpointConfiguration(provider, null))
            .build();
    }

    /**
     * Provider, target, models, modelGovernance and authentication are rewritten on every call.
     * putArray replaces any stored models array, so models dropped from the provider do not
     * linger, while other stored keys are kept.
     */
    private String buildEndpointConfiguration(ResolvedProvider provider, @Nullable String existing) {
        var node = readExistingConfiguration(existing);
        node.put("provider", provider.format().getValue());
        node.put("target", provider.targetUrl());
        ArrayNode models = node.putArray("models");
        provider.models().forEach(model -> models.add(toModelNode(model)));
        node.set("modelGovernance", toModelGovernanceNode(provider.governance()));
        node.set("authentication", toAuthenticationNode(provider.auth()));
        // A modelled provider configuration left over from the existing config is dropped when none is set.
        if (provider.providerConfiguration() != null) {
            node.set("providerConfiguration", toProviderConfigurationNode(provider.providerConfiguration()));
        } else if (isModelledProviderConfiguration(node.path("providerConfiguration"))) {
            node.remove("providerConfiguration");
        }
        return toJson(node);
    }

    /**
     * path() yields a missing node when the key is absent, and asText(null) then returns null, so
     * an absent configuration counts as not modelled.
     */
    private static boolean isModelledProviderConfiguration(JsonNode providerConfiguration) {
        return "VERTEX_AI".equals(providerConfiguration.path("type").asText(null));
    }

    /**
     * Writes the discriminator "type" plus the variant's fields. For Vertex AI, projectId is left
     * out when null, while location and publisher are always written.
     */
    private ObjectNode toProviderConfigurationNode(ProviderConfiguration configuration) {
        var node = objectMapper.createObjectNode();
        return switch (configuration) {
            case ProviderConfiguration.VertexAi vertexAi -> {
                node.put("type", "VERTEX_AI");
                if (vertexAi.projectId() != null) {
                    node.put("projectId", vertexAi.projectId());
                }
                node.put("location", vertexAi.location());
                node.put("publisher", vertexAi.publisher().getValue());
                yield node;
            }
        };
    }

    // An unknown price is left out rather than written as zero.
    private ObjectNode toModelNode(ResolvedModel model) {
        // The aliases key is only written when aliases exist, and parametersOverride only when it
        // is set.
        var node = objectMapper.createObjectNode();
        node.put("name", model.name());
        var prices = model.prices();
        putPriceIfKnown(node, "inputPrice", prices.input());
        putPriceIfKnown(node, "outputPrice", prices.output());
        putPriceIfKnown(node, "cacheReadPrice", prices.cacheRead());
        putPriceIfKnown(node, "cacheWritePrice", prices.cacheWrite());
        if (!model.aliases().isEmpty()) {
            ArrayNode aliases = node.putArray("aliases");
            model.aliases().forEach(aliases::add);
        }
        if (model.parametersOverride() != null) {
            node.put("parametersOverride", model.parametersOverride());
        }
        return node;
    }

    private static void putPriceIfKnown(ObjectNode node, String field, @Nullable Double price) {
        if (price != null) {
            node.put(field, price);
        }
    }

    /**
     * prefixPolicy is nested as {"policy": <enum name>}. RegisteredOnly writes its aliasOnly flag
     * and an empty modelPattern; AcceptUnregistered forces aliasOnly to false and puts its glob in
     * modelPattern, for example "gpt-*".
     */
    private ObjectNode toModelGovernanceNode(ModelGovernance governance) {
        var node = objectMapper.createObjectNode();
        node.putObject("prefixPolicy").put("policy", governance.prefixPolicy().name());
        switch (governance) {
            case ModelGovernance.RegisteredOnly registered -> {
                node.put("aliasOnly", registered.aliasOnly());
                node.put("modelPattern", "");
            }
            case ModelGovernance.AcceptUnregistered unregistered -> {
                node.put("aliasOnly", false);
                node.put("modelPattern", unregistered.glob());
            }
        }
        return node;
    }

    /**
     * The auth type is written as its enum name, and headerName only for API-key auth. The
     * credential key name comes from the auth itself; when that key exists but the secret is
     * absent, a JSON null is written under it.
     */
    private ObjectNode toAuthenticationNode(LlmProviderAuth auth) {
        var node = objectMapper.createObjectNode();
        node.put("type", auth.type().name());
        if (auth instanceof LlmProviderAuth.ApiKey apiKey) {
            node.put("headerName", apiKey.headerName());
        }
        auth.credentialField().ifPresent(field -> node.put(field, auth.secret().orElse(null)));
        return node;
    }

    /**
     * Turns the checked Jackson exception into an unchecked IllegalStateException, so builder
     * callers need not declare it.
     */
    private String toJson(ObjectNode node) {
        try {
            return objectMapper.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to serialize LLM proxy endpoint configuration", e);
        }
    }
}
