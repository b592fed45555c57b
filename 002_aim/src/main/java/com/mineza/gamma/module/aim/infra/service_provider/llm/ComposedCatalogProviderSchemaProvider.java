package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.gamma.module.aim.core.source.model.AuthMethod;
import com.mineza.gamma.module.aim.core.source.model.LlmProviderSourceDef;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidCatalogReferenceException;
import com.mineza.gamma.module.aim.core.llm.model.CatalogProviderSchema;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.CatalogProviderSchemaPort;

import io.gravitee.rest.api.service.v4.EndpointConnectorPluginService;

import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Composes the catalog-backed LLM provider schema fragments from the {@code llm-proxy} connector
 * schema and emits them as the two {@link CatalogProviderSchema} strings.
 *
 * <p>Two fragments:
 * <ul>
 *   <li><b>provider</b> (source-bound) — the {@code credentials} field, sliced to the single
 *       {@code authentication} variant selected by the source's auth type, trimmed to the manual
 *       credentials (the type and {@code headerName} are fixed by the source); plus
 *       {@code modelGovernance} with its {@code prefixPolicy} definition.</li>
 *   <li><b>model-override</b> — the per-model override fields ({@code aliases},
 *       {@code parametersOverride}) extracted from the connector's {@code models.items}.</li>
 * </ul>
 * The auth variants live under the connector's {@code authentication.oneOf}, distinguished by
 * {@code type.const}; the secret fields {@code apiKey}/{@code bearer} of the sliced credential are
 * marked {@code format: password}.
 */
@Component
public class ComposedCatalogProviderSchemaProvider implements CatalogProviderSchemaPort {

    private static final String LLM_PROXY_PLUGIN_ID = "llm-proxy";
    /**
     * Both composed fragments declare draft-07 as their $schema.
     */
    private static final String DRAFT_07 = "http://json-schema.org/draft-07/schema#";

    /**
     * Source-bound credential fields, dropped from the composed object: {@code type} and
     * {@code headerName} are fixed by the source's {@code authMethod}.
     */
    private static final Set<String> SOURCE_OWNED_AUTH_FIELDS = Set.of("type", "headerName");

    /** Credential fields that carry a secret and are stamped {@code format: password}. */
    private static final Set<String> SECRET_CREDENTIAL_FIELDS = Set.of("apiKey", "bearer");

    private final LlmProviderSourceResolver sourceResolver;
    private final EndpointConnectorPluginService endpointConnectorPluginService;
    private final ObjectMapper objectMapper;

    public ComposedCatalogProviderSchemaProvider(
        CatalogSourceRepository catalogSourceRepository,
        EndpointConnectorPluginService endpointConnectorPluginService,
        ObjectMapper objectMapper
    ) {
        this.sourceResolver = new LlmProviderSourceResolver(catalogSourceRepository);
        this.endpointConnectorPluginService = endpointConnectorPluginService;
        this.objectMapper = objectMapper;
    }

    @Override
    public CatalogProviderSchema get(String environmentId, UUID sourceId) {
        // The source is resolved before the connector schema is read, so catalog errors
        // (unavailable, not found, incomplete) surface ahead of any schema-shape error.
        AuthMethod.Type authType = resolveAuthType(environmentId, sourceId);
        // The connector schema is fetched and parsed again on every call; nothing is cached.
        JsonNode definitions = requireNode(reactorSchema(), "definitions", "connector schema has no definitions");
        return new CatalogProviderSchema(
            writeString(buildProviderFragment(definitions, authType)),
            writeString(buildModelOverrideFragment(definitions))
        );
    }

    @Override
    public CatalogProviderSchema managedProvider() {
        // Managed providers have no catalog source, so no credentials property is composed (authType=null).
        JsonNode definitions = requireNode(reactorSchema(), "definitions", "connector schema has no definitions");
        return new CatalogProviderSchema(
            writeString(buildProviderFragment(definitions, null)),
            writeString(buildModelOverrideFragment(definitions))
        );
    }

    private AuthMethod.Type resolveAuthType(String environmentId, UUID sourceId) {
        LlmProviderSourceDef llmDef = sourceResolver.resolve(environmentId, sourceId);
        var authMethod = llmDef.authMethod();
        // A source without authMethod or its type is reported as CATALOG_SOURCE_INCOMPLETE before
        // any slicing, rather than failing later on a null type.
        if (authMethod == null || authMethod.type() == null) {
            throw new InvalidCatalogReferenceException(
                InvalidCatalogReferenceException.Code.CATALOG_SOURCE_INCOMPLETE,
                "Catalog source " + sourceId + " is missing authMethod."
            );
        }
        return authMethod.type();
    }

    /**
     * The source-bound fragment: the single auth variant {@code authType} selects as
     * {@code credentials} (omitted when {@code authType} is null), plus {@code modelGovernance} and
     * the {@code prefixPolicy} definition it pulls in.
     */
    private ObjectNode buildProviderFragment(JsonNode definitions, AuthMethod.@Nullable Type authType) {
        // Copies keep the composed fragment independent of the parsed connector tree.
        JsonNode modelGovernance = requireNode(definitions, "modelGovernance", "connector schema has no modelGovernance")
            .deepCopy();
        JsonNode prefixPolicy = requireNode(definitions, "prefixPolicy", "connector schema has no prefixPolicy").deepCopy();

        ObjectNode fragment = objectMapper.createObjectNode();
        fragment.put("$schema", DRAFT_07);
        fragment.put("type", "object");
        ObjectNode properties = fragment.putObject("properties");
        // With a null authType the fragment has no credentials property at all, which is the
        // managed-provider shape.
        if (authType != null) {
            JsonNode authentication = requireNode(definitions, "authentication", "connector schema has no authentication");
            properties.set("credentials", sliceCredentials(requireAuthVariant(authentication, authType)));
        }
        properties.set("modelGovernance", modelGovernance);
        // modelGovernance refers to prefixPolicy, so that definition is copied under the
        // fragment's own definitions.
        fragment.putObject("definitions").set("prefixPolicy", prefixPolicy);
        return fragment;
    }

    /** Clones the {@code authentication.oneOf} variant whose {@code type.const} matches {@code authType}. */
    private ObjectNode requireAuthVariant(JsonNode authentication, AuthMethod.Type authType) {
        JsonNode variants = authentication.get("oneOf");
        if (variants == null || !variants.isArray()) {
            throw new IllegalStateException("connector authentication schema has no oneOf variants");
        }
        for (JsonNode variant : variants) {
            // The match is an exact, case-sensitive comparison of the enum name with type.const. A
            // variant without a const reads as null and never matches.
            if (authType.name().equals(variant.path("properties").path("type").path("const").asText(null))) {
                // This is a copy because sliceCredentials mutates the variant in place.
                return variant.deepCopy();
            }
        }
        // A missing variant is a connector-schema problem and is raised as IllegalStateException,
        // not as a catalog error.
        throw new IllegalStateException("connector authentication schema has no variant for type " + authType);
    }

    /** Keeps the manual credentials, drops the source-bound {@link #SOURCE_OWNED_AUTH_FIELDS}. */
    private ObjectNode sliceCredentials(ObjectNode variant) {
        // These overwrite whatever type and title the variant declared.
        variant.put("type", "object");
        variant.put("title", "Credentials");
        JsonNode properties = variant.get("properties");
        if (properties instanceof ObjectNode props) {
            SOURCE_OWNED_AUTH_FIELDS.forEach(props::remove);
            // Mark the secret fields as password-formatted.
            SECRET_CREDENTIAL_FIELDS.forEach(field -> {
                JsonNode node = props.get(field);
                if (node instanceof ObjectNode secret) {
                    secret.put("format", "password");
                }
            });
        }
        // Required entries for the removed fields are dropped, so the schema does not require
        // properties it no longer declares. The array is rebuilt rather than edited in place.
        JsonNode required = variant.get("required");
        if (required instanceof ArrayNode req) {
            ArrayNode kept = objectMapper.createArrayNode();
            req.forEach(item -> {
                if (!SOURCE_OWNED_AUTH_FIELDS.contains(item.asText())) {
                    kept.add(item);
                }
            });
            variant.set("required", kept);
        }
        return variant;
    }

    /**
     * The per-model override fragment: the {@code aliases} and {@code parametersOverride} fields of the
     * connector's model items.
     */
    private ObjectNode buildModelOverrideFragment(JsonNode definitions) {
        // path() yields a MissingNode instead of null at any absent step, so a single check after
        // the chain covers items and properties.
        JsonNode itemProperties = requireNode(definitions, "models", "connector schema has no models")
            .path("items")
            .path("properties");
        if (itemProperties.isMissingNode()) {
            throw new IllegalStateException("connector models schema has no item properties");
        }

        ObjectNode fragment = objectMapper.createObjectNode();
        fragment.put("$schema", DRAFT_07);
        fragment.put("type", "object");
        ObjectNode properties = fragment.putObject("properties");
        properties.set(
            "aliases",
            requireNode(itemProperties, "aliases", "connector models schema has no aliases").deepCopy()
        );
        properties.set(
            "parametersOverride",
            requireNode(itemProperties, "parametersOverride", "connector models schema has no parametersOverride").deepCopy()
        );
        return fragment;
    }

    private JsonNode reactorSchema() {
        try {
            return objectMapper.readTree(endpointConnectorPluginService.getSchema(LLM_PROXY_PLUGIN_ID));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("llm-proxy connector schema is not valid JSON", e);
        }
    }

    /**
     * get() returns null for an absent field. A field present with JSON null passes this check and
     * is returned as a NullNode.
     */
    private JsonNode requireNode(JsonNode parent, String field, String message) {
        JsonNode node = parent.get(field);
        if (node == null || node.isMissingNode()) {
            throw new IllegalStateException(message);
        }
        return node;
    }

    private String writeString(ObjectNode node) {
        try {
            return objectMapper.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("failed to serialize composed catalog schema", e);
        }
    }
}
