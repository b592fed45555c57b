/*
 * Plugs MCP proxies into the deployable lifecycle for the MCP kind. Before a rollback it refuses,
 * for a STUDIO record only, a target event that would restore other endpoint groups; before
 * general details are read it delegates the manage check to the lookup service. After a rollback
 * it reads the restored configuration from APIM and writes it into the Gamma record, so the record
 * follows what APIM now serves. Both rollback hooks skip the check or update when the API has no
 * Gamma record.
 */
package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableKindExtension;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProtocolVersionPolicy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyRestoredIntent;
import com.mineza.gamma.module.aim.core.mcp.port.repository.ApimMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@DomainService
@RequiredArgsConstructor
public class McpProxyDeployableExtension implements DeployableKindExtension {

    /**
     * After a rollback, supplies the configuration APIM now holds for the API.
     */
    private final ApimMcpProxyRepository apimSource;
    private final GammaMcpProxyRepository gammaRepository;
    /**
     * Answers whether rolling back to a given event would change the studio's endpoint groups.
     */
    private final ApimDeployablePort apimDeployablePort;
    private final McpProxyLookupDomainService lookupService;

    @Override
    public DeployableKind kind() {
        return DeployableKind.MCP;
    }

    /**
     * Refuses to roll back a studio to a version that would restore other endpoint groups than the current ones.
     */
    @Override
    public void beforeRollback(String apiId, String eventId, ExecutionContext executionContext) {
        var record = gammaRepository.findById(apiId, executionContext.getEnvironmentId());
        // A PROXY, or an API without a Gamma record, may be rolled back freely; only studios are
        // checked.
        if (record.isPresent() && record.get().mode() == McpProxyMode.STUDIO) {
            if (apimDeployablePort.rollbackRestoresOtherEndpointGroups(apiId, eventId, executionContext)) {
                throw new InvalidMcpProxyRequestException(
                    "This version of the MCP Studio serves other tools than the current one, which a rollback cannot restore. Edit the Studio's tools instead, or roll back to a version with the same tools."
                );
            }
        }
    }

    /**
     * Requires the user to be allowed to manage the MCP proxy (see
     * {@link McpProxyLookupDomainService#requireManageable}).
     */
    @Override
    public void beforeGetGeneral(String apiId, ExecutionContext executionContext, String userId, boolean isAdmin) {
        lookupService.requireManageable(executionContext, isAdmin, userId, apiId);
    }

    /**
     * Records the configuration restored by a rollback in the Gamma record, if there is one. The restored context
     * path is required; the server URL, upstream auth and endpoint versions are recorded for a PROXY only.
     */
    @Override
    public void afterRollback(String apiId, ExecutionContext executionContext) {
        var environmentId = executionContext.getEnvironmentId();
        var record = gammaRepository.findById(apiId, environmentId);
        // An API without a Gamma record has nothing to update, so the rollback stands unrecorded.
        if (record.isEmpty()) {
            return;
        }
        // Read after the rollback, so this is the restored configuration; a missing configuration
        // fails the hook with not found before anything is written.
        var restored = apimSource.findConfiguration(apiId, environmentId).orElseThrow(() -> new McpProxyNotFoundException(apiId));
        var contextPath = required(restored.contextPath(), apiId, "HTTP listener path");

        // Only a PROXY records its upstream connection.
        McpProxyRestoredIntent.Connection connection = null;
        // A STUDIO keeps the connection null, so updateFromRollback receives no server URL,
        // upstream auth or endpoint versions for it.
        if (record.get().mode() == McpProxyMode.PROXY) {
            connection = new McpProxyRestoredIntent.Connection(
                required(restored.serverUrl(), apiId, "endpoint target"),
                restored.upstreamAuth(),
                McpProtocolVersionPolicy.orDefault(restored.endpointVersions())
            );
        }
        gammaRepository.updateFromRollback(
            apiId,
            new McpProxyRestoredIntent(
                contextPath,
                McpProtocolVersionPolicy.orDefault(restored.entrypointVersions()),
                connection
            ),
            environmentId
        );
    }

    /**
     * Whitespace-only counts as missing and throws like null, so the record never receives an
     * empty path or URL.
     */
    private static String required(@Nullable String value, String apiId, String what) {
        if (value == null || value.isBlank()) {
            throw new TechnicalDomainException(
                "MCP proxy " + apiId + " was rolled back to a definition that declares no " + what + "."
            );
        }
        return value;
    }
}
