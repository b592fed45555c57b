/*
 * Duplicates an MCP proxy. It first checks that the source exists in the APIM repository under the
 * context's environment id, then delegates the copy to the duplicate domain service and wraps the
 * returned record in Output.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DuplicateDeployableCommand;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyDuplicateDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.port.repository.ApimMcpProxyRepository;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

/**
 * Duplicates an existing APIM MCP proxy through {@link McpProxyDuplicateDomainService}. An absent source is
 * refused with {@link McpProxyNotFoundException} before any write.
 */
@UseCase
@RequiredArgsConstructor
public class DuplicateMcpProxyUseCase {

    private final McpProxyDuplicateDomainService duplicateDomainService;
    /**
     * Used only for the existence check in execute.
     */
    private final ApimMcpProxyRepository apimSource;

    public record Input(
        ExecutionContext executionContext,
        String userId,
        String sourceApiId,
        DuplicateDeployableCommand command
    ) {}

    public record Output(McpProxyGammaRecord duplicated) {}

    public Output execute(Input input) {
        // A source not found under the context's environment id is refused with
        // McpProxyNotFoundException before the duplicate domain service is called.
        if (apimSource.findById(input.sourceApiId(), input.executionContext().getEnvironmentId()).isEmpty()) {
            throw new McpProxyNotFoundException(input.sourceApiId());
        }
        // The record returned by the domain service is passed back in Output without further
        // changes.
        return new Output(
            duplicateDomainService.duplicate(
                input.sourceApiId(),
                input.command(),
                input.executionContext(),
                input.userId()
            )
        );
    }
}
