package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpAmProvisionSnapshot;
import com.mineza.gamma.module.aim.core.mcp.model.McpIdentityProvider;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpAuthProvisioningPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpWriterPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Creates an MCP proxy end-to-end: AM is provisioned when the command declares a Gravitee AM
 * identity provider, the API is created, every plan is created and published, the OAuth resources
 * are attached, the API is made public and optionally started, and only then is GAMMA's record
 * saved. A failure along the way rolls back the AM provisioning and deletes the API.
 */
@DomainService
@AllArgsConstructor
public class McpProxyWriteDomainService {

    private final ApimMcpWriterPort apimWriter;
    private final McpProxyPlanWriteDomainService planWriter;
    private final GammaMcpProxyRepository gammaMcpProxyRepository;
    private final AmMcpAuthProvisioningPort amAuthProvisioning;

    public McpProxyGammaRecord create(CreateMcpProxyCommand command, ExecutionContext ctx, String userId, Instant now) {
        command.entityId();

        List<McpIdentityProvider> providers = command.identityProviders();
        // Only the first Gravitee AM provider is used; the scopes it is provisioned with are
        // collected from all OAuth2 AM plans.
        Optional<McpIdentityProvider.GraviteeAm> amProvider = providers
            .stream()
            .filter(McpIdentityProvider.GraviteeAm.class::isInstance)
            .map(McpIdentityProvider.GraviteeAm.class::cast)
            .findFirst();
        boolean needsAm = amProvider.isPresent();
        // distinct keeps the first-seen order. Scopes are gathered from every OAuth2Am plan and
        // are only used when an AM provider is declared.
        List<String> proxyScopes = command
            .plans()
            .stream()
            .filter(p -> p.security() instanceof McpProxyPlanSecurity.OAuth2Am)
            .map(p -> ((McpProxyPlanSecurity.OAuth2Am) p.security()).configuration())
            .flatMap(c -> c.scopes().stream())
            .distinct()
            .toList();

        // Both start as null so rollback can tell which steps completed.
        AmMcpAuthProvisioningPort.AmProvisionResult amResult = null;
        ApimMcpWriterPort.CreatedApi createdApi = null;
        try {
            if (needsAm) {
                amResult = amAuthProvisioning.provision(command.name(), command.contextPath(), List.of(), proxyScopes, ctx);
            }
            createdApi = apimWriter.createApi(command, ctx, userId);
        } catch (RuntimeException e) {
            // If createApi threw, createdApi is still null, so only the AM provisioning is rolled
            // back.
            rollback(createdApi == null ? null : createdApi.apiId(), amResult, ctx, userId, e);
            throw e;
        }

        try {
            // The returned ids are not used. A failure anywhere in this block rolls back AM and
            // deletes the API.
            planWriter.createAndPublishAll(createdApi.apiId(), command.plans(), ctx, userId);
            // The AM resource takes the declared provider's name. When no AM provider exists,
            // amResult is null and nothing is attached.
            attachAmResourceToApi(createdApi.apiId(), amResult, amProvider.map(McpIdentityProvider.GraviteeAm::name).orElse("gravitee-am"), ctx, userId);
            attachExternalIdpResources(createdApi.apiId(), providers, ctx, userId);
            // Set once all plans exist.
            apimWriter.setVisibilityPublic(createdApi.apiId(), ctx, userId);
        } catch (RuntimeException e) {
            rollback(createdApi.apiId(), amResult, ctx, userId, e);
            throw e;
        }

        // Deploying is best-effort: a start failure does not fail the creation.
        if (command.deploy()) {
            try {
                apimWriter.startApi(createdApi.apiId(), ctx, userId);
            } catch (RuntimeException ignored) {
                // the proxy is still created
            }
        }

        try {
            // The AM snapshot is stored only when AM was provisioned, and null otherwise.
            return gammaMcpProxyRepository.save(
                command,
                createdApi.apiId(),
                ctx.getEnvironmentId(),
                ctx.getOrganizationId(),
                userId,
                now,
                amResult != null ? McpAmProvisionSnapshot.from(amResult) : null
            );
        } catch (RuntimeException e) {
            rollback(createdApi.apiId(), amResult, ctx, userId, e);
            throw e;
        }
    }

    /**
     * Attaches the gateway OAuth2 resource for the AM-provisioned client. A no-op when AM was not
     * provisioned. A failure propagates so {@link #create} rolls the whole proxy back.
     */
    private void attachAmResourceToApi(
        String apiId,
        AmMcpAuthProvisioningPort.@Nullable AmProvisionResult amResult,
        String resourceName,
        ExecutionContext ctx,
        String userId
    ) {
        if (amResult == null) {
            return;
        }
        apimWriter.attachAmOAuthResource(
            apiId,
            amResult.amGatewayUrl(),
            amResult.domainHrid(),
            amResult.clientId(),
            amResult.clientSecret(),
            resourceName,
            ctx,
            userId
        );
    }

    /**
     * Attaches one gateway OAuth2 resource per declared generic or Auth0 provider, after the plans
     * exist.
     */
    private void attachExternalIdpResources(String apiId, List<McpIdentityProvider> providers, ExecutionContext ctx, String userId) {
        for (McpIdentityProvider provider : providers) {
            // A pattern switch with no default must be exhaustive, so a new provider subtype fails
            // compilation here until a case is added.
            switch (provider) {
                case McpIdentityProvider.Generic g -> apimWriter.attachGenericOAuthResource(apiId, g.configuration(), ctx, userId);
                case McpIdentityProvider.Auth0 a -> apimWriter.attachAuth0Resource(apiId, a.configuration(), ctx, userId);
                case McpIdentityProvider.GraviteeAm ignored -> {
                    /* AM uses attachAmOAuthResource */
                }
            }
        }
    }

    /**
     * Best-effort: rolls back the AM provisioning, then deletes the API. A rollback step that itself
     * fails is added as suppressed to the original error, so the cause is never masked.
     */
    private void rollback(@Nullable String apiId, AmMcpAuthProvisioningPort.@Nullable AmProvisionResult amResult, ExecutionContext ctx, String userId, RuntimeException origin) {
        // AM is rolled back first, then the API is deleted. Each step has its own try, so one
        // failing does not skip the other.
        if (amResult != null) {
            try {
                amAuthProvisioning.rollback(amResult, ctx);
            } catch (RuntimeException e) {
                // The original exception stays the one the caller rethrows, and the rollback
                // failure is attached to it.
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
}
