package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanExcludedGroupsDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanLifecycleDomainService;
import com.mineza.gamma.module.aim.core.deployable.model.PlanEdit;
import com.mineza.gamma.module.aim.core.deployable.model.SecurityConfigurationKeys;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpPlanNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpJwtConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuthConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpPlanSecurityType;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlan;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.mcp.model.UpdateMcpProxyPlanCommand;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpWriterPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Set;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Updates an MCP plan's editable fields and, when it changed, its security configuration.
 * The security type family of the plan must stay the same.
 */
@UseCase
@AllArgsConstructor
public class McpUpdatePlanUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final PlanLifecycleDomainService planLifecycle;
    private final ApimMcpWriterPort apimWriter;
    private final PlanExcludedGroupsDomainService excludedGroups;

    /**
     * Order matters: the plan is resolved with the caller's visibility first, then the edit and
     * its checks run inside the lifecycle update, and the returned plan is built locally rather
     * than re-read.
     */
    public Output execute(Input input) {
        McpProxyPlan plan = requirePlan(input);
        UpdateMcpProxyPlanCommand cmd = input.command();

        // The lifecycle update runs the checks below: the security type family must not change
        // and every newly added excluded group must exist.
        planLifecycle.update(
            input.mcpProxyId(),
            input.planId(),
            plan.status(),
            PlanEdit.of(cmd, securityConfiguration(cmd, plan), securityKeys(cmd.security())),
            input.executionContext(),
            input.userId(),
            () -> {
                // Families are compared, not exact types, so switching between the OAuth2 AM,
                // generic and Auth0 variants passes, while Keyless to ApiKey throws.
                PlanLifecycleDomainService.requireSameSecurityType(
                    securityFamily(plan.security()),
                    securityFamily(cmd.security())
                );
                // Only groups present in the command but absent from the stored plan are checked;
                // groups already excluded are not re-validated.
                excludedGroups.ensureAddedExist(input.executionContext(), cmd.excludedGroups(), plan.details().excludedGroups());
            }
        );

        // For the OAuth2 variants the returned plan keeps the stored security rather than the command's.
        McpProxyPlanSecurity written = isOAuth2(cmd.security()) ? plan.security() : cmd.security();
        return new Output(plan.withEdit(cmd, written));
    }

    /** Collapses the OAuth2 variants into {@link McpPlanSecurityType#OAUTH2_AM}. */
    private static McpPlanSecurityType securityFamily(McpProxyPlanSecurity security) {
        // Example: OAuth2Generic and OAuth2Auth0 both map to OAUTH2_AM, Keyless keeps its own
        // type. The plain OAuth2 variant is not collapsed and keeps security.type().
        return isOAuth2(security) ? McpPlanSecurityType.OAUTH2_AM : security.type();
    }

    /** True for the OAuth2 AM, generic and Auth0 security variants. */
    private static boolean isOAuth2(McpProxyPlanSecurity security) {
        return (
            security instanceof McpProxyPlanSecurity.OAuth2Am ||
            security instanceof McpProxyPlanSecurity.OAuth2Generic ||
            security instanceof McpProxyPlanSecurity.OAuth2Auth0
        );
    }

    /**
     * The security configuration to write with the plan edit, or {@code null} when the security is
     * unchanged or the security type carries no configuration.
     */
    private @Nullable String securityConfiguration(UpdateMcpProxyPlanCommand cmd, McpProxyPlan plan) {
        // Relies on the security records' equals: an identical security yields no configuration,
        // so only a changed security is rewritten.
        if (cmd.security().equals(plan.security())) {
            return null;
        }
        return switch (cmd.security()) {
            case McpProxyPlanSecurity.OAuth2Am ignoredAm -> null;
            case McpProxyPlanSecurity.OAuth2Generic ignoredGeneric -> null;
            case McpProxyPlanSecurity.OAuth2Auth0 ignoredAuth0 -> null;
            /* keyless carries no security config — api key / oauth2 / jwt do. */
            case McpProxyPlanSecurity.Keyless ignoredKeyless -> null;
            // Only ApiKey, OAuth2 and Jwt produce a configuration, and only through the APIM
            // writer.
            case McpProxyPlanSecurity.ApiKey apiKey -> apimWriter.planSecurityConfiguration(apiKey);
            case McpProxyPlanSecurity.OAuth2 oauth2 -> apimWriter.planSecurityConfiguration(oauth2);
            case McpProxyPlanSecurity.Jwt jwt -> apimWriter.planSecurityConfiguration(jwt);
            /* mTLS / unsupported plans carry no configuration. */
            case McpProxyPlanSecurity.Mtls ignoredMtls -> null;
            case McpProxyPlanSecurity.Unsupported ignoredUnsupported -> null;
        };
    }

    /**
     * The configuration keys of the edited security type: those of the JWT or OAuth2 configuration,
     * {@code null} for every other security type.
     */
    private static @Nullable Set<String> securityKeys(McpProxyPlanSecurity security) {
        // Unlike securityConfiguration, this ignores whether the security changed. ApiKey gets
        // null here even though it has a configuration.
        return switch (security) {
            case McpProxyPlanSecurity.Jwt ignored -> SecurityConfigurationKeys.of(McpJwtConfiguration.class);
            case McpProxyPlanSecurity.OAuth2 ignored -> SecurityConfigurationKeys.of(McpOAuthConfiguration.class);
            default -> null;
        };
    }

    /**
     * A missing plan and one the caller cannot see both raise McpPlanNotFoundException.
     */
    private McpProxyPlan requirePlan(Input input) {
        return lookupService
            .findPlanById(
                input.executionContext(),
                input.isAdmin(),
                input.userId(),
                input.mcpProxyId(),
                input.planId()
            )
            .orElseThrow(() -> new McpPlanNotFoundException(input.mcpProxyId(), input.planId()));
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String mcpProxyId, String planId, UpdateMcpProxyPlanCommand command) {}
    public record Output(McpProxyPlan plan) {}
}
