package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyDeleteDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpStatus;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

/** Declared-model DELETE: deletes a declared proxy through {@link McpProxyDeleteDomainService}, the same
 * service the generic delete uses. {@code false} when no declared record exists. */
@UseCase
@RequiredArgsConstructor
public class DeleteDeclaredMcpProxyUseCase {

    private final GammaMcpProxyRepository gammaMcpProxyRepository;
    private final McpProxyLookupDomainService lookupService;
    private final McpProxyDeleteDomainService deleteDomainService;

    public record Input(ExecutionContext executionContext, String userId, String id) {}

    public boolean execute(Input input) {
        ExecutionContext ctx = input.executionContext();
        // Existence is decided by the stored record alone; without one the method returns false
        // and nothing is deleted.
        McpProxyGammaRecord record = gammaMcpProxyRepository
            .findById(input.id(), ctx.getEnvironmentId())
            .orElse(null);
        if (record == null) {
            return false;
        }
        // Live status from the lookup; null if the proxy is not found there.
        McpStatus liveStatus = lookupService
            .findById(ctx, true, input.userId(), record.id())
            .map(McpProxyDetail::status)
            .orElse(null);
        // The delete still runs when the lookup finds nothing, and the domain service then
        // receives a null status. The lookup runs with isAdmin true, so it is not narrowed to the
        // caller.
        deleteDomainService.delete(record.id(), liveStatus, ctx, input.userId());
        return true;
    }
}
