/*
 * Validates a create command, writes the new proxy through the write domain service with the
 * clock's current instant, then reads it back through the lookup service to return its detail
 * view. Validation runs completely before the clock is read or anything is written, so a rejected
 * command causes no write. The read-back passes true as the admin flag, since Input carries no
 * admin flag of its own.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpPlanSecurityValidator;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyWriteDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpProtocolVersionPolicy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Clock;
import java.time.Instant;

import lombok.RequiredArgsConstructor;

/** Creates a new MCP proxy and returns its detail view. */
@UseCase
@RequiredArgsConstructor
public class CreateMcpProxyUseCase {

    private final McpProxyWriteDomainService mcpProxyWriteDomainService;
    private final McpProxyLookupDomainService lookupService;
    /**
     * Source of the creation timestamp; it is read once per call and the same instant is handed to
     * the write.
     */
    private final Clock clock;

    /**
     * Input carries the caller context and the creation command.
     */
    public record Input(ExecutionContext executionContext, String userId, CreateMcpProxyCommand command) {}

    /**
     * Output wraps the detail view of the created proxy.
     */
    public record Output(McpProxyDetail detail) {}

    public Output execute(Input input) {
        CreateMcpProxyCommand command = input.command();
        // Any validation failure throws out of execute here, before the write domain service is
        // reached.
        validate(command);
        ExecutionContext ctx = input.executionContext();
        Instant now = clock.instant();

        McpProxyGammaRecord gammaRecord = mcpProxyWriteDomainService.create(command, ctx, input.userId(), now);

        // The read-back uses the id returned by the write; an empty result becomes
        // McpProxyNotFoundException even though the write has already happened.
        McpProxyDetail detail = lookupService
            .findById(ctx, true, input.userId(), gammaRecord.id())
            .orElseThrow(() -> new McpProxyNotFoundException(gammaRecord.id()));
        return new Output(detail);
    }

    /** Pre-checks on the command before any write: protocol servability, then at least one plan, then
     * per-plan security, then the upstream auth type when present. */
    private void validate(CreateMcpProxyCommand command) {
        // Entrypoint versions are checked first. The label passed is "supportedProtocolVersions",
        // not the accessor name entrypointProtocolVersions.
        McpProtocolVersionPolicy.requireServable("supportedProtocolVersions", command.entrypointProtocolVersions());
        McpProtocolVersionPolicy.requireServable("endpointProtocolVersions", command.endpointProtocolVersions());

        // An empty plan list is refused here, so the per-plan security check below always receives
        // at least one plan.
        if (command.plans().isEmpty()) {
            throw new InvalidMcpProxyRequestException("At least one plan is required.");
        }
        McpPlanSecurityValidator.validatePlans(command.plans());
        // Upstream auth is optional; its type is checked only when a value is present.
        if (command.upstreamAuth() != null) {
            McpUpstreamAuth.requireSupportedType(command.upstreamAuth());
        }
    }
}
