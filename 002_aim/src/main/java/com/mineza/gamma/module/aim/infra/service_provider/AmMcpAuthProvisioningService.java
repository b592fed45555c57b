/*
 * Provisions, rolls back and re-points the MCP server authorization resources that Access
 * Management holds for an API. provision checks the organization's connection, resolves the domain
 * HRID and AM gateway URL, creates all scopes in one batch and then creates the MCP server
 * resource. The resource identifier is the APIM gateway URL joined with the API context path. The
 * returned result records the resource, client credentials, domain and scope ids, and rollback
 * uses it to delete the scopes and then the resource. updateResourceIdentifier rebuilds the
 * identifier after a context path change.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.mineza.gamma.module.aim.core.identity.model.Domain;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmDirectoryClient;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpAuthProvisioningPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpScopePort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpServerPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimGatewayUrlPort;

import io.gravitee.apim.plugin.gamma.api.identity.AmConnection;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnectionRepository;
import io.gravitee.apim.plugin.gamma.api.identity.AmNotConfiguredException;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Infra adapter implementing {@link AmMcpAuthProvisioningPort} — orchestrates AM MCP resource
 * provisioning by delegating to three ports:
 * <ul>
 *     <li>{@link AmMcpScopePort} — scope creation and deletion</li>
 *     <li>{@link AmMcpServerPort} — MCP server resource creation, update and deletion</li>
 *     <li>{@link ApimGatewayUrlPort} — APIM gateway base-URL resolution</li>
 * </ul>
 *
 * <p>The AM domain and gateway URL come from the organization's {@link AmConnection}. If either is
 * missing the call fails with {@link AmNotConfiguredException}.
 */
@AllArgsConstructor
public class AmMcpAuthProvisioningService implements AmMcpAuthProvisioningPort {

    private static final Logger log = NodeLoggerFactory.getLogger(AmMcpAuthProvisioningService.class);

    private final AmConnectionRepository amConnectionRepository;
    private final AmDirectoryClient amDirectoryClient;
    private final AmMcpServerPort amMcpServerPort;
    private final AmMcpScopePort amMcpScopePort;
    private final ApimGatewayUrlPort apimGatewayUrlPort;

    /**
     * Reports only the first gap found, checking the connection, then the default domain, then the
     * gateway URL. An empty result does not cover the HRID lookup that provision also needs.
     */
    @Override
    public java.util.Optional<String> unavailabilityReason(String organizationId) {
        AmConnection conn = amConnectionRepository.findByOrg(organizationId).orElse(null);
        if (conn == null || !conn.isConfigured()) {
            return java.util.Optional.of("no Gravitee Access Management connection is configured for the organization");
        }
        if (conn.defaultDomainId() == null || conn.defaultDomainId().isBlank()) {
            return java.util.Optional.of("the Access Management connection of the organization names no default domain");
        }
        if (conn.gatewayUrl() == null || conn.gatewayUrl().isBlank()) {
            return java.util.Optional.of("the Access Management connection of the organization names no gateway URL");
        }
        return java.util.Optional.empty();
    }

    /**
     * A missing or unconfigured connection returns null, not an exception, so callers must treat
     * null as meaning AM was skipped. A missing default domain, HRID or gateway URL throws
     * AmNotConfiguredException.
     */
    @Nullable
    @Override
    public AmProvisionResult provision(
        String apiName,
        String baseContextPath,
        List<AmMcpServerPort.McpToolFeature> toolFeatures,
        List<String> scopes,
        ExecutionContext ctx
    ) {
        AmConnection conn = amConnectionRepository.findByOrg(ctx.getOrganizationId()).orElse(null);
        if (conn == null || !conn.isConfigured()) {
            return null; // AM not configured for this org — skip silently
        }
        if (conn.defaultDomainId() == null || conn.defaultDomainId().isBlank()) {
            throw new AmNotConfiguredException("AM default domain not configured for this org");
        }

        // The HRID is needed to build the authorization server URL. Null means neither the stored
        // connection nor a live domain lookup produced one.
        String domainHrid = resolveHrid(conn, ctx.getOrganizationId(), ctx.getEnvironmentId());
        if (domainHrid == null) {
            throw new AmNotConfiguredException(
                "AM default domain HRID could not be resolved — open the AIM AM connection panel and re-save to populate it"
            );
        }

        // strip() drops surrounding whitespace and the regex removes every trailing slash, so a
        // value ending in "/gw//" becomes one ending in "/gw" and can be joined with "/".
        String amGatewayUrl =
            conn.gatewayUrl() != null && !conn.gatewayUrl().isBlank()
                ? conn.gatewayUrl().strip().replaceAll("/+$", "")
                : null;
        if (amGatewayUrl == null) {
            throw new AmNotConfiguredException(
                "AM Gateway URL not configured for this org — set 'Gateway URL' in the AIM AM connection panel and recreate the Studio"
            );
        }

        // With a gateway ending in "/gw" and HRID "dom" this gives a URL ending in "/gw/dom/oidc".
        String authorizationServerUrl = amGatewayUrl + "/" + domainHrid + "/oidc";
        String orgId = ctx.getOrganizationId();
        String envId = ctx.getEnvironmentId();
        String domainId = conn.defaultDomainId();

        // ── 1. Batch-create all scopes (standard OIDC + tool scopes + endpoint scopes) ──
        // Throws on failure, aborting before the MCP server resource is created
        ArrayList<AmMcpScopePort.NewScopeDefinition> allScopeDefs = new ArrayList<>();
        // The four standard OIDC scopes always head the batch, followed by one scope per tool
        // feature, then each requested scope with its own name as its description.
        allScopeDefs.add(new AmMcpScopePort.NewScopeDefinition("openid", "OpenID Connect"));
        allScopeDefs.add(new AmMcpScopePort.NewScopeDefinition("profile", "User Profile"));
        allScopeDefs.add(new AmMcpScopePort.NewScopeDefinition("email", "User Email"));
        allScopeDefs.add(new AmMcpScopePort.NewScopeDefinition("offline_access", "Offline Access (refresh tokens)"));
        // No deduplication is done, so a requested scope that repeats a tool key or a standard
        // scope name is sent twice.
        for (AmMcpServerPort.McpToolFeature t : toolFeatures) {
            allScopeDefs.add(new AmMcpScopePort.NewScopeDefinition(t.key(), t.description()));
        }
        for (String s : scopes) {
            allScopeDefs.add(new AmMcpScopePort.NewScopeDefinition(s, s));
        }
        // createdScopes holds the ids needed both for cleanup if resource creation fails and for
        // the result that rollback later uses.
        List<AmMcpScopePort.CreatedScope> createdScopes = allScopeDefs.isEmpty()
            ? List.of()
            : amMcpScopePort.createScopes(orgId, envId, domainId, allScopeDefs);

        // ── 2. Create the MCP Server resource; on failure the created scopes are deleted again ──
        // Build the full resource identifier: gateway URL normalised + same context path.
        String apimGatewayBaseUrl = apimGatewayUrlPort.resolveDefaultHttpGatewayUrl(ctx);
        // The identifier uses the APIM gateway URL, which is separate from the AM gateway URL used
        // for the authorization server.
        String resourceIdentifier = normalizeAMProvisioningURL(apimGatewayBaseUrl, baseContextPath);
        AmMcpServerPort.CreatedMcpServerResource created;
        try {
            created = amMcpServerPort.createMcpServerResource(
                orgId,
                envId,
                domainId,
                apiName,
                resourceIdentifier,
                toolFeatures,
                scopes
            );
        } catch (RuntimeException e) {
            // Only scopes returned by createScopes are deleted. When all deletions succeed, the
            // original creation failure is rethrown unchanged.
            for (AmMcpScopePort.CreatedScope scope : createdScopes) {
                amMcpScopePort.deleteScope(orgId, envId, domainId, scope.id());
            }
            throw e;
        }

        // The result keeps only scope ids, because rollback deletes scopes by id.
        List<String> createdScopeIds = createdScopes.stream().map(AmMcpScopePort.CreatedScope::id).toList();

        // The client secret is returned to the caller in the result and is not kept by this class.
        return new AmProvisionResult(
            created.resourceId(),
            created.clientId(),
            created.clientSecret(),
            domainHrid,
            domainId,
            amGatewayUrl,
            authorizationServerUrl,
            createdScopeIds
        );
    }

    /**
     * Removes what provision created, using the ids in the result. The domain comes from the
     * result and falls back to the organization's current default domain when it is blank.
     */
    @Override
    public void rollback(AmProvisionResult result, ExecutionContext ctx) {
        String domainId = result.domainId();
        if (domainId == null || domainId.isBlank()) {
            // No domain recorded in the result — fall back to a live AM config lookup.
            AmConnection conn = amConnectionRepository.findByOrg(ctx.getOrganizationId()).orElse(null);
            // Without a domain neither scopes nor the resource can be addressed, so nothing is
            // deleted and only a warning is logged.
            if (conn == null || conn.defaultDomainId() == null) {
                log.warn(
                    "[AIM] AM rollback skipped for resource '{}': no AM domain available",
                    result.resourceId()
                );
                return;
            }
            domainId = conn.defaultDomainId();
        }
        String orgId = ctx.getOrganizationId();
        String envId = ctx.getEnvironmentId();

        // Delete scopes first, then the resource; a failed resource deletion is only logged.
        for (String scopeId : result.createdScopeIds()) {
            // A failing deleteScope is not caught here, so it ends the rollback before the
            // resource deletion is attempted.
            amMcpScopePort.deleteScope(orgId, envId, domainId, scopeId);
        }

        // Delete the MCP server resource from AM.
        try {
            amMcpServerPort.deleteMcpServerResource(orgId, envId, domainId, result.resourceId());
        } catch (RuntimeException e) {
            log.warn(
                "[AIM] AM MCP server resource '{}' could not be deleted from domain '{}': {}",
                result.resourceId(),
                domainId,
                e.getMessage()
            );
        }
    }

    /**
     * Rebuilds the identifier the same way provision does, so a changed context path keeps the
     * same URL shape. The domain and resource id come from the caller and are not looked up from
     * the connection.
     */
    @Override
    public void updateResourceIdentifier(
        String domainId,
        String resourceId,
        String newContextPath,
        ExecutionContext ctx
    ) {
        String apimGatewayBaseUrl = apimGatewayUrlPort.resolveDefaultHttpGatewayUrl(ctx);
        String resourceIdentifier = normalizeAMProvisioningURL(apimGatewayBaseUrl, newContextPath);
        amMcpServerPort.updateResourceIdentifier(
            ctx.getOrganizationId(),
            ctx.getEnvironmentId(),
            domainId,
            resourceId,
            resourceIdentifier
        );
    }

    // ── Private helpers ────────────────────────────────────────────────────────────────────────

    @Nullable
    private String resolveHrid(AmConnection conn, String orgId, String envId) {
        // A stored HRID wins, and AM is only asked live when it is blank. Any exception from that
        // lookup, or a blank hrid in the answer, yields null, which provision turns into
        // AmNotConfiguredException.
        if (conn.defaultDomainHrid() != null && !conn.defaultDomainHrid().isBlank()) {
            return conn.defaultDomainHrid();
        }
        try {
            Domain domain = amDirectoryClient.getDomain(
                orgId,
                envId,
                conn.defaultDomainId()
            );
            if (domain.hrid() == null || domain.hrid().isBlank()) {
                return null;
            }
            return domain.hrid();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Normalises the gateway base URL (strips trailing slashes) and appends the API context path.
     * Result: {@code {scheme}://{host}{contextPath}} — no trailing slash.
     */
    private static String normalizeAMProvisioningURL(String baseURL, String contextPath) {
        // For a base ending in "/gw//" and context path "mcp/", the base becomes "…/gw", the path
        // "/mcp/" and the result "…/gw/mcp". A context path of "/" yields just the base.
        String base = baseURL.replaceAll("/+$", "");
        String path = contextPath.startsWith("/") ? contextPath : "/" + contextPath;
        return (base + path).replaceAll("/+$", "");
    }
}
