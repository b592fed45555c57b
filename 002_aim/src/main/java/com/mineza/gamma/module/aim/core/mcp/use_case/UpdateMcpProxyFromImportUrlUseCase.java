/*
 * Updates an existing MCP proxy from an import envelope fetched from a URL. The caller's
 * visibility of the proxy is checked first. The envelope JSON is then fetched for the caller's
 * organization and handed, with the proxy id and caller, to the import update service. That
 * service's returned record becomes the output.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableDefinitionUrlFetchDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyImportUpdateDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class UpdateMcpProxyFromImportUrlUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final DeployableDefinitionUrlFetchDomainService urlFetcher;
    private final McpProxyImportUpdateDomainService updateDomainService;

    public Output execute(Input input) {
        // A proxy the caller cannot see raises the same not-found exception as a missing one.
        if (!lookupService.isVisible(input.executionContext(), input.isAdmin(), input.userId(), input.apiId())) {
            throw new McpProxyNotFoundException(input.apiId());
        }
        // The fetch runs only after the visibility check passes, so no URL is requested for a
        // hidden proxy.
        var envelopeJson = urlFetcher.fetch(input.executionContext().getOrganizationId(), input.url());
        var updated = updateDomainService.updateFromImport(
            input.apiId(),
            envelopeJson,
            input.executionContext(),
            input.userId()
        );
        return new Output(updated);
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String apiId, String url) {}

    public record Output(McpProxyGammaRecord updated) {}
}
