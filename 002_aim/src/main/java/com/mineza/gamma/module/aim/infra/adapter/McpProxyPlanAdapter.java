/*
 * Converts an APIM plan into a McpProxyPlan by copying its identity fields and translating its
 * security, status, validation, timestamps, definition version and flows. Security is resolved in
 * two steps: the security label picks a type, then the configuration JSON is read for that type.
 * Oauth2 plans go to McpOAuthResourceAdapter along with the API's resources indexed by name. Flows
 * come from the caller's list when one is given, otherwise from the plan's HTTP v4 definition, and
 * StudioFlow turns them into wire JSON. Unreadable security configuration logs a warning and falls
 * back to a default instead of throwing.
 */
package com.mineza.gamma.module.aim.infra.adapter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;
import com.mineza.gamma.module.aim.core.mcp.model.McpApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpJwtConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpPlanSecurityType;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlan;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;
import com.mineza.gamma.module.aim.infra.adapter.shared.PlanDetailsAdapter;
import com.mineza.gamma.module.aim.infra.adapter.wire.StudioFlow;

import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.definition.model.DefinitionVersion;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.plan.PlanSecurity;
import io.gravitee.definition.model.v4.resource.Resource;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Maps an APIM plan to the MCP proxy's {@link McpProxyPlan}.
 */
public final class McpProxyPlanAdapter {

    private static final Logger log = NodeLoggerFactory.getLogger(McpProxyPlanAdapter.class);

    private McpProxyPlanAdapter() {}

    /**
     * @param apiResources the API's declared resources, used so an {@code oauth2}
     *        plan can resolve which identity provider protects it. Every other
     *        security flow ignores them.
     * @param planFlows the plan's flows when the caller has them, or {@code null} to
     *        fall back to the flows of the plan definition.
     */
    public static McpProxyPlan toCoreModel(
        Plan plan,
        @Nullable List<Flow> planFlows,
        List<Resource> apiResources,
        ObjectMapper objectMapper
    ) {
        // The name index is rebuilt on every call, and resources without a name are left out of
        // it, so a plan's oauthResource can only ever match a named resource.
        return new McpProxyPlan(
            plan.getId(),
            plan.getName(),
            plan.getDescription(),
            plan.getReferenceId(),
            toSecurity(plan.getPlanSecurity(), byName(apiResources), objectMapper),
            toStatus(plan.getPlanStatus()),
            plan.getCharacteristics(),
            toValidation(plan.getValidation()),
            plan.isCommentRequired(),
            toInstant(plan.getCreatedAt()),
            toInstant(plan.getUpdatedAt()),
            toDefinitionVersion(plan.getDefinitionVersion()),
            toFlows(plan, planFlows, objectMapper),
            PlanDetailsAdapter.toCore(plan)
        );
    }

    /**
     * The plan's flows: the caller's when given, else those of
     * {@link Plan#getPlanDefinitionHttpV4()}, else null.
     *
     * <p>An empty list is kept as is: it is a plan with no flows, not a missing answer.
     */
    private static @Nullable JsonNode toFlows(
        Plan plan,
        @Nullable List<Flow> planFlows,
        ObjectMapper objectMapper
    ) {
        // Any non-null list, even an empty one, takes precedence over the flows stored in the plan
        // definition.
        if (planFlows != null) {
            return StudioFlow.toWireFlows(planFlows, objectMapper);
        }

        // A missing definition or a null flow list gives null, which marks "no flow information",
        // unlike a plan that has an empty flow list.
        io.gravitee.definition.model.v4.plan.Plan definition = plan.getPlanDefinitionHttpV4();
        if (definition != null && definition.getFlows() != null) {
            return StudioFlow.toWireFlows(definition.getFlows(), objectMapper);
        }
        return null;
    }

    private static @Nullable PlanValidation toValidation(Plan.@Nullable PlanValidationType validation) {
        // The mapping is by constant name, so every APIM validation constant needs a
        // PlanValidation constant with the same name, or valueOf throws IllegalArgumentException.
        return validation == null ? null : PlanValidation.valueOf(validation.name());
    }

    /**
     * A missing {@code planSecurity} maps to {@link McpProxyPlanSecurity.Keyless}
     * rather than throwing. Malformed configuration degrades to a default.
     */
    private static McpProxyPlanSecurity toSecurity(
        @Nullable PlanSecurity security,
        Map<String, Resource> resourcesByName,
        ObjectMapper objectMapper
    ) {
        if (security == null) {
            return new McpProxyPlanSecurity.Keyless();
        }
        var type = toSecurityType(security.getType());
        // The raw configuration string is passed on unparsed, and each branch below decides how to
        // read it, or ignores it as keyless, mtls and unsupported do.
        var configurationJson = security.getConfiguration();
        return switch (type) {
            case KEYLESS -> new McpProxyPlanSecurity.Keyless();
            // An empty or unreadable api-key configuration falls back to one that takes the key
            // from the BEARER source.
            case API_KEY ->
                new McpProxyPlanSecurity.ApiKey(
                    parseOrDefault(
                        configurationJson,
                        McpApiKeyConfiguration.class,
                        objectMapper,
                        () -> new McpApiKeyConfiguration(McpApiKeyConfiguration.ApiKeySource.BEARER, false, null, false)
                    )
                );
            // toSecurityType only ever yields OAUTH2_AM for an oauth2 label, but all four oauth
            // cases route here, where the resource adapter picks the carried-through policy, AM,
            // generic or Auth0 from the configuration and the named resource.
            case OAUTH2_AM, OAUTH2_GENERIC, OAUTH2_AUTH0, OAUTH2 -> McpOAuthResourceAdapter.toOAuth2Security(
                configurationJson,
                resourcesByName,
                objectMapper
            );
            // An empty or unreadable jwt configuration falls back to RSA_RS256 signatures with
            // keys resolved through GATEWAY_KEYS.
            case JWT ->
                new McpProxyPlanSecurity.Jwt(
                    parseOrDefault(
                        configurationJson,
                        McpJwtConfiguration.class,
                        objectMapper,
                        () -> new McpJwtConfiguration(McpJwtConfiguration.Signature.RSA_RS256, McpJwtConfiguration.PublicKeyResolver.GATEWAY_KEYS, null)
                    )
                );
            case MTLS -> new McpProxyPlanSecurity.Mtls();
            // The original label is kept so that the unrecognised security type can still be
            // reported as it was written.
            case UNSUPPORTED -> new McpProxyPlanSecurity.Unsupported(security.getType());
        };
    }

    /**
     * Indexes the declared resources by name, the first declaration of a name winning.
     */
    private static Map<String, Resource> byName(List<Resource> resources) {
        // For example, if two resources are both named "auth", putIfAbsent keeps the first one,
        // and the LinkedHashMap preserves the order in which they were declared.
        var byName = new LinkedHashMap<String, Resource>();
        for (var resource : resources) {
            if (resource.getName() != null) {
                byName.putIfAbsent(resource.getName(), resource);
            }
        }
        return byName;
    }

    private static McpPlanSecurityType toSecurityType(@Nullable String label) {
        if (label == null || label.isBlank()) {
            // A missing label reads as keyless
            return McpPlanSecurityType.KEYLESS;
        }
        // Labels match exactly and case-sensitively, so "OAuth2" or "apikey" falls through to
        // UNSUPPORTED.
        return switch (label) {
            case "api-key" -> McpPlanSecurityType.API_KEY;
            // Every oauth2 plan is read as OAUTH2_AM here; the oauth2 resource adapter
            // resolves its actual provider.
            case "oauth2" -> McpPlanSecurityType.OAUTH2_AM;
            case "key-less" -> McpPlanSecurityType.KEYLESS;
            case "jwt" -> McpPlanSecurityType.JWT;
            case "mtls" -> McpPlanSecurityType.MTLS;
            default -> McpPlanSecurityType.UNSUPPORTED;
        };
    }

    private static PlanStatus toStatus(io.gravitee.definition.model.v4.plan.@Nullable PlanStatus status) {
        // A missing status reads as STAGING; any other status maps by constant name, like the
        // validation mapping does.
        return status == null ? PlanStatus.STAGING : PlanStatus.valueOf(status.name());
    }

    private static @Nullable Instant toInstant(@Nullable ZonedDateTime date) {
        return date == null ? null : date.toInstant();
    }

    private static @Nullable String toDefinitionVersion(@Nullable DefinitionVersion version) {
        return version == null ? null : version.name();
    }

    private static <T> T parseOrDefault(
        @Nullable String json,
        Class<T> type,
        ObjectMapper objectMapper,
        Supplier<T> defaultSupplier
    ) {
        // The input is trimmed first, so " {} " also takes the default instead of producing an
        // object whose fields are all unset.
        if (json == null || json.isBlank() || "{}".equals(json.trim())) {
            return defaultSupplier.get();
        }
        try {
            // Unknown properties are ignored, so extra fields in stored configuration do not fail
            // the read; only malformed JSON or a type mismatch reaches the catch.
            return objectMapper
                .readerFor(type)
                .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .readValue(json);
        } catch (JsonProcessingException e) {
            // The log entry records only the target type's simple name and the parser message, not
            // the configuration itself.
            log.warn("Failed to parse plan security configuration as {}: {}", type.getSimpleName(), e.getMessage());
            return defaultSupplier.get();
        }
    }
}
