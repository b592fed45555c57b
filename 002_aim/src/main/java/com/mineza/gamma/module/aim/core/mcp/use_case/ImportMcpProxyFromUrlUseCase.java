/*
 * Imports an MCP proxy from a remote envelope in two steps. The URL fetcher first downloads the
 * envelope JSON, scoped by the caller's organization. That JSON then goes to the same import
 * domain service used for inline envelopes, and the record it creates is returned.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableDefinitionUrlFetchDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyImportDomainService;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

/**
 * Imports an MCP proxy envelope fetched from a URL.
 */
@UseCase
@RequiredArgsConstructor
public class ImportMcpProxyFromUrlUseCase {

    private final DeployableDefinitionUrlFetchDomainService urlFetcher;
    private final McpProxyImportDomainService importDomainService;

    public Output execute(Input input) {
        // The fetch runs before the import, so whatever it throws propagates before importProxy is
        // called and nothing is imported for that request.
        String envelopeJson = urlFetcher.fetch(input.executionContext().getOrganizationId(), input.url());
        McpProxyGammaRecord created = importDomainService.importProxy(
            envelopeJson,
            input.executionContext(),
            input.userId()
        );
        return new Output(created);
    }

    public record Input(ExecutionContext executionContext, String userId, String url) {}

    public record Output(McpProxyGammaRecord created) {}
}
