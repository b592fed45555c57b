package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableDefinitionUrlFetchDomainService;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateImportTarget;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyImportDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyImportUpdateDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyImportPreview;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Previews an import whose envelope is fetched from a URL via
 * {@link DeployableDefinitionUrlFetchDomainService}, either as a new MCP proxy or as an update of
 * an existing, visible one.
 */
@UseCase
@AllArgsConstructor
public class PreviewMcpProxyImportFromUrlUseCase {

    private final McpProxyImportDomainService importDomainService;
    private final McpProxyImportUpdateDomainService updateDomainService;
    private final McpProxyLookupDomainService lookupService;
    private final DeployableDefinitionUrlFetchDomainService urlFetcher;

    /**
     * Exactly one fetch happens per call, on either branch.
     */
    public Output execute(Input input) {
        UpdateImportTarget target = input.updateOf();
        if (target == null) {
            // A new import has no target proxy, so no visibility check runs; the fetch is scoped
            // by the caller's organization.
            String envelopeJson = urlFetcher.fetch(input.executionContext().getOrganizationId(), input.url());
            return new Output(importDomainService.preview(envelopeJson, input.executionContext()));
        }

        // The visibility check runs before anything is fetched; a non-visible proxy is reported as not found.
        if (!lookupService.isVisible(input.executionContext(), target.isAdmin(), target.userId(), target.apiId())) {
            // Thrown before the URL is requested, so no outbound request is made for a proxy the
            // caller cannot see. The caller cannot tell it apart from a missing one.
            throw new McpProxyNotFoundException(target.apiId());
        }
        String envelopeJson = urlFetcher.fetch(input.executionContext().getOrganizationId(), input.url());
        // The preview is computed against the target proxy id, not a new proxy.
        return new Output(updateDomainService.preview(target.apiId(), envelopeJson, input.executionContext()));
    }

    /**
     * @param updateOf {@code null} for a new import; otherwise the proxy to update and the caller's identity.
     */
    public record Input(ExecutionContext executionContext, String url, @Nullable UpdateImportTarget updateOf) {}

    public record Output(McpProxyImportPreview preview) {}
}
