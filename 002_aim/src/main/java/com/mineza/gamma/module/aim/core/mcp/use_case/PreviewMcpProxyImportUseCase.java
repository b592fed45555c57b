package com.mineza.gamma.module.aim.core.mcp.use_case;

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
 * Previews an import of an MCP proxy definition envelope (JSON), either as a new MCP proxy or as
 * an update of an existing, visible one.
 */
@UseCase
@AllArgsConstructor
public class PreviewMcpProxyImportUseCase {

    private final McpProxyImportDomainService importDomainService;
    private final McpProxyImportUpdateDomainService updateDomainService;
    private final McpProxyLookupDomainService lookupService;

    /**
     * A null updateOf selects the new-import preview; no lookup runs on that branch.
     */
    public Output execute(Input input) {
        UpdateImportTarget target = input.updateOf();
        if (target == null) {
            return new Output(importDomainService.preview(input.envelopeJson(), input.executionContext()));
        }

        // The visibility check runs before the envelope is previewed; a non-visible proxy is reported as not found.
        if (!lookupService.isVisible(input.executionContext(), target.isAdmin(), target.userId(), target.apiId())) {
            // Same exception as a missing proxy, so a caller cannot learn that a hidden proxy
            // exists.
            throw new McpProxyNotFoundException(target.apiId());
        }
        // The envelope is only parsed once the target is known to be visible.
        return new Output(updateDomainService.preview(target.apiId(), input.envelopeJson(), input.executionContext()));
    }

    /**
     * @param updateOf {@code null} for a new import; otherwise the proxy to update and the caller's identity.
     */
    public record Input(ExecutionContext executionContext, String envelopeJson, @Nullable UpdateImportTarget updateOf) {}

    public record Output(McpProxyImportPreview preview) {}
}
