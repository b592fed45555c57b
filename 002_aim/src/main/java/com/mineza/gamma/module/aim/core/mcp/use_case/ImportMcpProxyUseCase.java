/*
 * Imports an MCP proxy from envelope JSON supplied directly by the caller. The JSON, the execution
 * context and the user id go to the import domain service, and the record it creates is returned
 * unchanged. The URL-based import reaches the same service after downloading its JSON.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyImportDomainService;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

/**
 * Imports an MCP proxy envelope.
 */
@UseCase
@RequiredArgsConstructor
public class ImportMcpProxyUseCase {

    private final McpProxyImportDomainService importDomainService;

    public Output execute(Input input) {
        McpProxyGammaRecord created = importDomainService.importProxy(
            input.envelopeJson(),
            input.executionContext(),
            input.userId()
        );
        return new Output(created);
    }

    public record Input(ExecutionContext executionContext, String userId, String envelopeJson) {}

    public record Output(McpProxyGammaRecord created) {}
}
