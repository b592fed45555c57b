/*
 * Converts a gateway plan and an optional list of its flows into the core LLM proxy plan record in
 * one static call. toCoreModel copies the plain fields directly and sends the rest through small
 * converters that accept null: the security type and its JSON configuration become a typed
 * security variant, status and validation are mapped by enum constant name, dates become instants,
 * and flows are serialized to a JSON tree. A missing security object, type label or status falls
 * back to keyless or staging.
 */
package com.mineza.gamma.module.aim.infra.adapter.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;
import com.mineza.gamma.module.aim.core.llm.model.ApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.JwtConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlan;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.llm.model.OAuthConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.PlanSecurityType;
import com.mineza.gamma.module.aim.infra.adapter.shared.PlanDetailsAdapter;
import com.mineza.gamma.module.aim.infra.adapter.wire.StudioFlow;

import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.definition.model.DefinitionVersion;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.plan.PlanSecurity;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.function.Supplier;

import lombok.CustomLog;

import org.jspecify.annotations.Nullable;

/**
 * Converts a {@link Plan} plus its flows to {@link LlmProxyPlan}.
 */
@CustomLog
public final class LlmProxyPlanAdapter {

    /**
     * Holds only static methods, so the private constructor blocks instantiation.
     */
    private LlmProxyPlanAdapter() {}

    public static LlmProxyPlan toCoreModel(
        Plan plan,
        @Nullable List<Flow> planFlows,
        ObjectMapper objectMapper
    ) {
        // The arguments must follow the field order of LlmProxyPlan's constructor.
        return new LlmProxyPlan(
            plan.getId(),
            plan.getName(),
            plan.getDescription(),
            plan.getReferenceId(),
            toSecurity(plan.getPlanSecurity(), objectMapper),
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
     * Flows passed in win even when the list is empty; only a null list falls back to the
     * definition, and null is returned when neither source has flows.
     */
    private static @Nullable JsonNode toFlows(Plan plan, @Nullable List<Flow> planFlows, ObjectMapper objectMapper) {
        if (planFlows != null) {
            return StudioFlow.toWireFlows(planFlows, objectMapper);
        }
        // Fall back to the flows held by the plan's own V4 definition
        final var definition = plan.getPlanDefinitionHttpV4();
        if (definition != null && definition.getFlows() != null) {
            return StudioFlow.toWireFlows(definition.getFlows(), objectMapper);
        }
        return null;
    }

    private static @Nullable PlanValidation toValidation(Plan.@Nullable PlanValidationType validation) {
        // Mapping by constant name requires the core enum to declare every gateway constant, or
        // valueOf throws IllegalArgumentException.
        return validation == null ? null : PlanValidation.valueOf(validation.name());
    }

    private static LlmProxyPlanSecurity toSecurity(@Nullable PlanSecurity security, ObjectMapper objectMapper) {
        // A plan with no security object is treated as keyless, the same as an explicit KEY_LESS
        // type.
        if (security == null) return new LlmProxyPlanSecurity.KeyLess();
        final var type = toSecurityType(security.getType());
        final var configurationJson = security.getConfiguration();
        // MTLS and KEY_LESS ignore the configuration JSON; the other three parse it into their own
        // configuration type.
        return switch (type) {
            case KEY_LESS -> new LlmProxyPlanSecurity.KeyLess();
            case MTLS -> new LlmProxyPlanSecurity.Mtls();
            // The supplier runs only when the JSON is null, blank, "{}" or fails to parse; for
            // example, "{}" yields an API-key configuration with the BEARER source and both flags
            // false.
            case API_KEY -> new LlmProxyPlanSecurity.ApiKey(
                parseOrDefault(configurationJson, ApiKeyConfiguration.class, objectMapper,
                    () -> new ApiKeyConfiguration(ApiKeyConfiguration.ApiKeySource.BEARER, false, null, false)));
            case JWT -> new LlmProxyPlanSecurity.Jwt(
                parseOrDefault(configurationJson, JwtConfiguration.class, objectMapper,
                    () -> new JwtConfiguration(JwtConfiguration.Signature.RSA_RS256, JwtConfiguration.PublicKeyResolver.GATEWAY_KEYS, null)));
            case OAUTH2 -> new LlmProxyPlanSecurity.OAuth2(
                parseOrDefault(configurationJson, OAuthConfiguration.class, objectMapper,
                    () -> new OAuthConfiguration(OAuthConfiguration.OAuthResource.GENERIC, false, false, null)));
        };
    }

    private static PlanSecurityType toSecurityType(@Nullable String label) {
        if (label == null) return PlanSecurityType.KEY_LESS;
        // The label goes through the REST model's label lookup, then crosses to the core enum by
        // constant name; an unknown label makes the lookup return null, which becomes KEY_LESS
        // instead of an exception.
        final var resolved = io.gravitee.rest.api.model.v4.plan.PlanSecurityType.valueOfLabel(label);
        return resolved == null ? PlanSecurityType.KEY_LESS : PlanSecurityType.valueOf(resolved.name());
    }

    private static PlanStatus toStatus(io.gravitee.definition.model.v4.plan.@Nullable PlanStatus status) {
        // An unset status becomes STAGING; any other value needs a same-named core constant.
        return status == null ? PlanStatus.STAGING : PlanStatus.valueOf(status.name());
    }

    private static @Nullable Instant toInstant(@Nullable ZonedDateTime date) {
        return date == null ? null : date.toInstant();
    }

    private static @Nullable String toDefinitionVersion(@Nullable DefinitionVersion version) {
        // The version is exposed as its enum constant name.
        return version == null ? null : version.name();
    }

    private static <T> T parseOrDefault(
        @Nullable String json,
        Class<T> type,
        ObjectMapper objectMapper,
        Supplier<T> defaultSupplier
    ) {
        // A trimmed "{}", such as " {} ", counts as empty, so it gets the default rather than an
        // object with every field null.
        if (json == null || json.isBlank() || "{}".equals(json.trim())) {
            return defaultSupplier.get();
        }
        try {
            // Unknown properties are ignored only on this derived reader, so extra configuration
            // keys don't fail parsing and the shared mapper's settings stay as they are.
            return objectMapper.readerFor(type)
                .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .readValue(json);
        } catch (JsonProcessingException e) {
            // Only the message is logged and the default returned, so malformed security JSON
            // never fails the plan conversion.
            log.warn("Failed to parse plan security configuration as {}: {}", type.getSimpleName(), e.getMessage());
            return defaultSupplier.get();
        }
    }
}
