package com.mineza.gamma.module.aim.infra.adapter.a2a;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.a2a.model.A2aApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.a2a.model.A2aJwtConfiguration;
import com.mineza.gamma.module.aim.core.a2a.model.A2aOAuthConfiguration;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlan;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;
import com.mineza.gamma.module.aim.infra.adapter.shared.PlanDetailsAdapter;

import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.definition.model.v4.plan.PlanMode;
import io.gravitee.definition.model.v4.plan.PlanSecurity;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Translates APIM v4 {@link Plan} records into the A2A capability's
 * {@link A2aProxyPlan} domain model, keyed by the proxy's id. The APIM plan id
 * doubles as the A2A plan id; the security-type literals cover A2A's narrower
 * vocabulary.
 */
public final class A2aProxyPlanAdapter {

    private static final Logger log = NodeLoggerFactory.getLogger(A2aProxyPlanAdapter.class);

    // PlanSecurity.getType() literals (A2A accepts a subset).
    private static final String KEY_LESS_SECURITY = "key-less";
    private static final String API_KEY_SECURITY = "api-key";
    private static final String JWT_SECURITY = "jwt";
    private static final String OAUTH2_SECURITY = "oauth2";
    private static final String MTLS_SECURITY = "mtls";

    private A2aProxyPlanAdapter() {}

    /**
     * Maps one APIM v4 {@link Plan} to its A2A plan domain model.
     *
     * <p>Returns {@code null} when the plan cannot be expressed in A2A's plan surface:
     * <ul>
     *   <li>{@link PlanMode#PUSH} — A2A models no push plans.</li>
     *   <li>a {@code null} {@link Plan#getPlanSecurity()} on a non-push plan.</li>
     *   <li>a security type A2A does not model.</li>
     * </ul>
     * </p>
     *
     * @param plan       the APIM v4 plan
     * @param a2aProxyId the A2A proxy id this plan belongs to
     * @param objectMapper the JSON mapper reading {@code planSecurity.configuration}
     * @return the {@link A2aProxyPlan} domain model, or {@code null} when the plan has
     *         no A2A representation
     */
    public static @Nullable A2aProxyPlan toCoreModel(Plan plan, String a2aProxyId, ObjectMapper objectMapper) {
        String planId = plan.getId();

        // A2A does not model push plans; such a plan is skipped.
        if (plan.getPlanMode() == PlanMode.PUSH) {
            // Push plans are expected, so this logs at DEBUG; the cases below log at WARN.
            log.debug("Skipping push plan {} on A2A proxy {}: A2A does not model push plans", planId, a2aProxyId);
            return null;
        }
        // A non-push plan with no security block is dropped with a warning.
        PlanSecurity planSecurity = plan.getPlanSecurity();
        if (planSecurity == null) {
            log.warn(
                "Dropping plan {} on A2A proxy {}: no security block and no push mode to explain it",
                planId,
                a2aProxyId
            );
            return null;
        }

        // A null or unlisted security type comes back as null here, and the whole plan is then
        // dropped.
        A2aProxyPlanSecurity security = toSecurity(planSecurity, objectMapper, planId, a2aProxyId);
        if (security == null) {
            log.warn(
                "Dropping plan {} on A2A proxy {}: security type '{}' is not modelled by A2A",
                planId,
                a2aProxyId,
                planSecurity.getType()
            );
            return null;
        }
        // This only warns, and the plan is still returned.
        warnOnMissingOAuthResource(security, planId, a2aProxyId);

        // The APIM plan id fills both id components. Validation is mapped by constant name, so
        // PlanValidation must declare every APIM name or valueOf throws IllegalArgumentException.
        return new A2aProxyPlan(
            planId,
            planId,
            a2aProxyId,
            plan.getName(),
            security,
            toStatus(plan.getPlanStatus()),
            toInstant(plan.getCreatedAt()),
            plan.getDescription(),
            plan.getCharacteristics(),
            plan.getValidation() == null ? null : PlanValidation.valueOf(plan.getValidation().name()),
            plan.isCommentRequired(),
            PlanDetailsAdapter.toCore(plan)
        );
    }

    /** Translates APIM's security block into A2A's plan security, or {@code null} when unmodelled. */
    private static @Nullable A2aProxyPlanSecurity toSecurity(
        PlanSecurity security,
        ObjectMapper objectMapper,
        String planId,
        String a2aProxyId
    ) {
        // This carries both ids so that parseOrDefault can log which plan fell back to defaults.
        PlanRef plan = new PlanRef(planId, a2aProxyId);
        // Without the null case, a null type would throw NullPointerException from the string
        // switch.
        return switch (security.getType()) {
            case KEY_LESS_SECURITY -> new A2aProxyPlanSecurity.KeyLess();
            case MTLS_SECURITY -> new A2aProxyPlanSecurity.Mtls();
            // An empty or unparseable API-key configuration falls back to the BEARER source with
            // null and false for the rest.
            case API_KEY_SECURITY -> new A2aProxyPlanSecurity.ApiKey(
                parseOrDefault(security.getConfiguration(), objectMapper, A2aApiKeyConfiguration.class, plan, () ->
                    new A2aApiKeyConfiguration(
                        A2aApiKeyConfiguration.ApiKeySource.BEARER,
                        false,
                        null,
                        false
                    )
                )
            );
            // An empty or unparseable JWT configuration falls back to RSA_RS256 with GATEWAY_KEYS.
            case JWT_SECURITY -> new A2aProxyPlanSecurity.Jwt(
                parseOrDefault(security.getConfiguration(), objectMapper, A2aJwtConfiguration.class, plan, () ->
                    new A2aJwtConfiguration(
                        A2aJwtConfiguration.Signature.RSA_RS256,
                        A2aJwtConfiguration.PublicKeyResolver.GATEWAY_KEYS,
                        null
                    )
                )
            );
            // The default has a null oauthResource, so any OAuth2 plan that falls back here also
            // triggers the missing-resource warning.
            case OAUTH2_SECURITY -> new A2aProxyPlanSecurity.OAuth2(
                parseOrDefault(
                    security.getConfiguration(),
                    objectMapper,
                    A2aOAuthConfiguration.class,
                    plan,
                    () -> new A2aOAuthConfiguration(null, false, false, null)
                )
            );
            // A missing or any other security type is not modelled by A2A.
            case null, default -> null;
        };
    }

    /** {@code null} defaults to the {@code STAGING} state. */
    private static PlanStatus toStatus(io.gravitee.definition.model.v4.plan.@Nullable PlanStatus status) {
        if (status == null) {
            return PlanStatus.STAGING;
        }
        // Any other constant, including STAGING itself, maps to STAGING.
        return switch (status) {
            case PUBLISHED -> PlanStatus.PUBLISHED;
            case DEPRECATED -> PlanStatus.DEPRECATED;
            case CLOSED -> PlanStatus.CLOSED;
            default -> PlanStatus.STAGING;
        };
    }

    private static @Nullable Instant toInstant(@Nullable ZonedDateTime date) {
        return date == null ? null : date.toInstant();
    }

    /**
     * Warns when an OAuth2 plan names no {@code oauthResource}: the gateway cannot
     * resolve a token validator for such a plan.
     */
    private static void warnOnMissingOAuthResource(A2aProxyPlanSecurity security, String planId, String a2aProxyId) {
        // This matches only OAuth2 security and binds its configuration. A blank oauthResource
        // warns the same as a null one.
        if (
            security instanceof
            A2aProxyPlanSecurity.OAuth2(
                A2aOAuthConfiguration configuration
            ) &&
            (configuration.oauthResource() == null || configuration.oauthResource().isBlank())
        ) {
            log.warn(
                "OAuth2 plan {} on A2A proxy {} names no 'oauthResource'; the gateway cannot resolve a token validator for it",
                planId,
                a2aProxyId
            );
        }
    }

    private record PlanRef(String planId, String a2aProxyId) {}

    /**
     * Parses a security configuration blob leniently: an absent or empty blob logs at
     * DEBUG, a malformed one logs at WARN, and both yield the given defaults so the
     * plan still surfaces. Unknown properties are ignored.
     */
    private static <T> T parseOrDefault(
        @Nullable String json,
        ObjectMapper objectMapper,
        Class<T> configurationType,
        PlanRef plan,
        Supplier<T> defaultSupplier
    ) {
        // Surrounding whitespace is trimmed, so " {} " counts as absent. This means "{}" yields
        // the supplied defaults rather than a parsed object full of nulls and false.
        if (json == null || json.isBlank() || "{}".equals(json.trim())) {
            log.debug(
                "Plan {} on A2A proxy {} stores no {} configuration; substituting defaults",
                plan.planId(),
                plan.a2aProxyId(),
                configurationType.getSimpleName()
            );
            return defaultSupplier.get();
        }
        try {
            // The feature is disabled only on this derived reader, and the shared mapper keeps its
            // own setting.
            return objectMapper
                .readerFor(configurationType)
                .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .readValue(json);
        } catch (JsonProcessingException e) {
            // Only the message is logged, without the stack trace, and the plan still surfaces
            // with defaults.
            log.warn(
                "Plan {} on A2A proxy {} has unparseable {} configuration, substituting defaults: {}",
                plan.planId(),
                plan.a2aProxyId(),
                configurationType.getSimpleName(),
                e.getMessage()
            );
            return defaultSupplier.get();
        }
    }
}
