package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyPlanCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpAmProvisionSnapshot;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2AmPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpPlanSecurityType;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioEnrichedSpec;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpAuthProvisioningPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpServerPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpStudioWriterPort;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Write-side orchestrator for MCP Studio proxy creation.
 *
 * <ol>
 *   <li>Optionally provision an AM OAuth2 domain (if any plan uses OAUTH2_AM)</li>
 *   <li>Create the APIM api</li>
 *   <li>Create and publish plans, attach OAuth resources, then set visibility PUBLIC</li>
 *   <li>Start the APIM api (best-effort)</li>
 *   <li>Persist the GammaMcpProxy record</li>
 * </ol>
 *
 * <p>Any failure outside the start step rolls back the AM domain and the APIM api.</p>
 */
@AllArgsConstructor
public class McpStudioWriteDomainService {

    private final ApimMcpStudioWriterPort apimWriter;
    private final McpProxyPlanWriteDomainService planWriter;
    private final GammaMcpProxyRepository gammaMcpProxyRepository;
    private final AmMcpAuthProvisioningPort amAuthProvisioning;

    // ─────────────────────────────────────────────────────────────────────────
    // Create
    // ─────────────────────────────────────────────────────────────────────────

    public McpProxyGammaRecord create(
        CreateMcpStudioCommand command,
        McpStudioEnrichedSpec enrichedSpec,
        String enrichedSpecJson,
        ExecutionContext ctx,
        String userId,
        Instant now) {

        // AM provisioning runs only when at least one plan uses OAUTH2_AM.
        boolean needsAm = command.plans().stream()
            .anyMatch(p -> p.security().type() == McpPlanSecurityType.OAUTH2_AM);

        // Declared outside the try so rollback knows what was created; null means the step has not
        // succeeded.
        AmMcpAuthProvisioningPort.AmProvisionResult amResult = null;
        ApimMcpStudioWriterPort.CreatedApi createdApi = null;

        try {
            // Step 1 — AM provisioning
            if (needsAm) {
                List<AmMcpServerPort.McpToolFeature> toolFeatures = buildToolFeatures(enrichedSpec);
                amResult = amAuthProvisioning.provision(
                    command.name(),
                    command.contextPath(),
                    toolFeatures,
                    List.of(),
                    ctx);
            }

            // Step 2 — Create APIM API
            createdApi = apimWriter.createApi(command, enrichedSpec, ctx, userId);
        } catch (RuntimeException e) {
            // If createApi fails after AM provisioning, apiId is null here, so only the AM domain
            // is rolled back.
            rollback(createdApi == null ? null : createdApi.apiId(), amResult, ctx, userId, e);
            throw e;
        }

        // Step 3 — Enrich AM plan scopes with the tool names
        List<String> toolScopes = enrichedSpec.tools().stream()
            .map(McpStudioEnrichedSpec.EnrichedTool::name)
            .distinct()
            .toList();
        // The enriched list keeps the size and order of command.plans(), which step 7 relies on
        // when pairing names with ids by index.
        List<CreateMcpProxyPlanCommand> enrichedPlans = enrichPlansWithToolScopes(command.plans(), toolScopes);

        List<String> planIds;
        try {
            // Step 4 — Create and publish APIM plans
            planIds = planWriter.createAndPublishAll(createdApi.apiId(), enrichedPlans, ctx, userId);

            // Step 4b — Attach AM OAuth resource if a managed AM domain was provisioned
            attachAmResourceToApi(createdApi.apiId(), amResult, enrichedPlans, ctx, userId);

            // Step 4c — Attach external IdP (Generic, Auth0) resources if configured
            attachExternalIdpResources(createdApi.apiId(), enrichedPlans, ctx, userId);

            // Step 5 — Set visibility PUBLIC now that the API is fully configured (plans + OAuth resource)
            apimWriter.setVisibilityPublic(createdApi.apiId(), ctx, userId);
        } catch (RuntimeException e) {
            // Deleting the API is the only cleanup for plans and resources created in this block.
            rollback(createdApi.apiId(), amResult, ctx, userId, e);
            throw e;
        }

        // Step 6 — Start APIM api (best-effort — failures do not block the create)
        try {
            // A start failure leaves the API created and unstarted; nothing is rolled back.
            apimWriter.startApi(createdApi.apiId(), ctx, userId);
        } catch (RuntimeException ignored) {
            // start failures are ignored
        }

        // Step 7 — Persist the GammaMcpProxy record
        // Map each user-defined plan name to its APIM plan id.
        try {
            LinkedHashMap<String, String> apimPlanIds = new LinkedHashMap<>();
            List<? extends CreateMcpProxyPlanCommand> planCommands = command.plans();
            for (int i = 0; i < planCommands.size(); i++) {
                // Pairs by index. A repeated plan name overwrites the earlier entry, keeping the
                // last id.
                apimPlanIds.put(planCommands.get(i).name(), planIds.get(i));
            }
            return gammaMcpProxyRepository.saveStudio(
                command,
                enrichedSpecJson,
                createdApi.apiId(),
                ctx.getEnvironmentId(),
                ctx.getOrganizationId(),
                userId,
                now,
                amResult != null ? McpAmProvisionSnapshot.from(amResult) : null);
        } catch (RuntimeException e) {
            // A persistence failure rolls back the AM domain and the API even if the API was
            // started.
            rollback(createdApi.apiId(), amResult, ctx, userId, e);
            throw e;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Internals
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Returns new plan commands where each OAuth2_AM security has its scopes
     * extended with the tool names.
     * Non-AM plans, and all plans when there are no tool scopes, are returned unchanged.
     */
    private List<CreateMcpProxyPlanCommand> enrichPlansWithToolScopes(
        List<? extends CreateMcpProxyPlanCommand> plans, List<String> toolScopes) {
        if (toolScopes.isEmpty()) {
            // With no tool names, plans are copied unchanged.
            return List.copyOf(plans);
        }
        return plans.stream()
            .<CreateMcpProxyPlanCommand>map(plan -> {
                McpProxyPlanSecurity security = plan.security();
                if (security instanceof McpProxyPlanSecurity.OAuth2Am oauth2Am) {
                    // Null scopes count as empty. No deduplication is done, so a scope already
                    // present is added again.
                    List<String> existing = oauth2Am.configuration().scopes() != null
                        ? oauth2Am.configuration().scopes()
                        : List.of();
                    ArrayList<String> merged = new ArrayList<>(existing);
                    merged.addAll(toolScopes);
                    McpProxyPlanSecurity.OAuth2Am enrichedSecurity =
                        new McpProxyPlanSecurity.OAuth2Am(new McpOAuth2AmPlanConfig(merged), oauth2Am.resourceName());
                    // The substitute command carries only the name and the new security.
                    return new EnrichedPlanCommand(plan.name(), enrichedSecurity);
                }
                return plan;
            })
            .toList();
    }

    /**
     * Builds the list of {@link AmMcpServerPort.McpToolFeature} entries from the enriched spec.
     * The key is {@code backendRef + ":" + toolName} when the same tool name appears
     * on several backends, otherwise the plain {@code toolName}.
     */
    private List<AmMcpServerPort.McpToolFeature> buildToolFeatures(McpStudioEnrichedSpec enrichedSpec) {
        List<McpStudioEnrichedSpec.EnrichedTool> tools = enrichedSpec.tools();
        if (tools.isEmpty()) {
            return List.of();
        }

        // Maps each tool name to the set of backendRefs it appears on. An empty backendRef counts
        // as one backend.
        Map<String, Set<String>> backendsByName = tools.stream()
            .collect(Collectors.groupingBy(
                McpStudioEnrichedSpec.EnrichedTool::name,
                Collectors.mapping(
                    McpStudioEnrichedSpec.EnrichedTool::backendRef,
                    Collectors.toSet())));

        return tools.stream()
            .map(tool -> {
                // Example: "search" on backends "x" and "y" gives keys "x:search" and "y:search".
                // If it is only on "x", the key is "search". The same name twice on one backend
                // gives the same key twice.
                boolean crossBackendCollision = backendsByName.getOrDefault(tool.name(), Set.of()).size() > 1;
                String key = crossBackendCollision
                    ? tool.backendRef() + ":" + tool.name()
                    : tool.name();
                // The key serves both as the feature name and as its single scope. A missing
                // description falls back to the tool name.
                String description = tool.description() != null ? tool.description() : tool.name();
                return new AmMcpServerPort.McpToolFeature(key, description, List.of(key));
            })
            .toList();
    }

    private void attachAmResourceToApi(
        String apiId,
        AmMcpAuthProvisioningPort.@Nullable AmProvisionResult amResult,
        List<CreateMcpProxyPlanCommand> plans,
        ExecutionContext ctx,
        String userId) {
        // No-op when no AM domain was provisioned.
        if (amResult == null) {
            return;
        }
        apimWriter.attachAmOAuthResource(
            apiId,
            amResult.amGatewayUrl(),
            amResult.domainHrid(),
            amResult.clientId(),
            amResult.clientSecret(),
            // the resource takes the name the AM plans refer to
            plans.stream().map(CreateMcpProxyPlanCommand::security).filter(McpProxyPlanSecurity.OAuth2Am.class::isInstance).map(security -> ((McpProxyPlanSecurity.OAuth2Am) security).resourceName()).findFirst().orElse("gravitee-am"),
            ctx,
            userId);
    }

    private void attachExternalIdpResources(
        String apiId,
        List<? extends CreateMcpProxyPlanCommand> plans,
        ExecutionContext ctx,
        String userId) {
        // One resource is attached per plan, so two generic plans attach two resources. The
        // pattern switch must be exhaustive, so a new security variant will not compile until it
        // is handled here.
        for (CreateMcpProxyPlanCommand plan : plans) {
            switch (plan.security()) {
                case McpProxyPlanSecurity.OAuth2Generic g -> apimWriter.attachGenericOAuthResource(
                    apiId, g.configuration(), ctx, userId);
                case McpProxyPlanSecurity.OAuth2Auth0 a -> apimWriter.attachAuth0Resource(
                    apiId, a.configuration(), ctx, userId);
                case McpProxyPlanSecurity.OAuth2Am ignored -> {/* AM handled by attachAmResourceToApi */}
                case McpProxyPlanSecurity.ApiKey ignored -> {/* no resource */}
                case McpProxyPlanSecurity.Keyless ignored -> {/* no resource */}
                case McpProxyPlanSecurity.OAuth2 ignored -> {/* refers to a resource of the API */}
                case McpProxyPlanSecurity.Jwt ignored -> {/* no resource */}
                case McpProxyPlanSecurity.Mtls ignored -> {/* no resource */}
                case McpProxyPlanSecurity.Unsupported ignored -> {/* no resource */}
            }
        }
    }

    private void rollback(
        @Nullable String apiId,
        AmMcpAuthProvisioningPort.@Nullable AmProvisionResult amResult,
        ExecutionContext ctx,
        String userId,
        RuntimeException origin) {

        // AM is rolled back before the API is deleted. Each cleanup failure is added as suppressed
        // to origin, so both attempts run and the original exception still propagates.
        if (amResult != null) {
            try {
                amAuthProvisioning.rollback(amResult, ctx);
            } catch (RuntimeException e) {
                origin.addSuppressed(e);
            }
        }
        if (apiId != null) {
            try {
                apimWriter.deleteApi(apiId, ctx, userId);
            } catch (RuntimeException e) {
                origin.addSuppressed(e);
            }
        }
    }

    /** Internal record used to substitute the security of a plan command without touching the original. */
    private record EnrichedPlanCommand(String name, McpProxyPlanSecurity security)
        implements CreateMcpProxyPlanCommand {}
}
