/*
 * Sets the FGA flag of an MCP studio. It looks the proxy up, requires it to be in STUDIO mode,
 * writes the flag through the APIM writer port, and returns the looked-up detail with the new flag
 * applied in memory.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpStudioWriterPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class UpdateMcpStudioFgaUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final ApimMcpStudioWriterPort apimWriter;

    public Output execute(Input input) {
        var ctx = input.executionContext();

        // No admin flag comes from the input; the lookup gets a literal true. A proxy that exists
        // but is not in STUDIO mode is treated exactly like a missing one.
        McpProxyDetail detail = lookupService
            .findById(ctx, true, input.userId(), input.studioId())
            .filter(d -> d.mode() == McpProxyMode.STUDIO)
            .orElseThrow(() -> new McpProxyNotFoundException(input.studioId()));

        // The write happens only after the lookup and mode check have succeeded.
        apimWriter.setFgaEnabled(input.studioId(), input.fgaEnabled(), ctx, input.userId());

        // The output is the pre-write detail with only fgaEnabled replaced; no second lookup is
        // made.
        McpProxyDetail updated = detail.withFgaEnabled(input.fgaEnabled());
        return new Output(updated);
    }

    public record Input(ExecutionContext executionContext, String userId, String studioId, boolean fgaEnabled) {}

    public record Output(McpProxyDetail detail) {}
}
