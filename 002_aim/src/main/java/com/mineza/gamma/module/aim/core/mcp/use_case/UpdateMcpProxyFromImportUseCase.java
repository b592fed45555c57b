/*
 * Updates an existing MCP proxy from an import envelope given directly as JSON. It follows the
 * same flow as the URL-based use case, without the fetch step: a visibility check, then the import
 * update service, whose returned record is passed back as the output.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyImportUpdateDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class UpdateMcpProxyFromImportUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final McpProxyImportUpdateDomainService updateDomainService;

    public Output execute(Input input) {
        // A failed visibility check is reported as not found, and no update is attempted.
        if (!lookupService.isVisible(input.executionContext(), input.isAdmin(), input.userId(), input.apiId())) {
            throw new McpProxyNotFoundException(input.apiId());
        }
        var updated = updateDomainService.updateFromImport(
            input.apiId(),
            input.envelopeJson(),
            input.executionContext(),
            input.userId()
        );
        return new Output(updated);
    }

    /**
     * envelopeJson is passed on as is; userId and isAdmin feed the visibility check, and userId
     * also goes to the update.
     */
    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        String apiId,
        String envelopeJson
    ) {}

    public record Output(McpProxyGammaRecord updated) {}
}
