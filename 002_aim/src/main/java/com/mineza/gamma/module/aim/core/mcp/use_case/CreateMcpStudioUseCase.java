package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpPlanSecurityValidator;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioComposeDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioWriteDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Clock;

import lombok.RequiredArgsConstructor;

/**
 * Creates an MCP proxy in STUDIO mode: requires at least one plan, composes the command into an enriched
 * spec, writes it, then returns the detail view of the created proxy.
 */
@UseCase
@RequiredArgsConstructor
public class CreateMcpStudioUseCase {

    private final McpStudioWriteDomainService mcpStudioWriteDomainService;
    private final McpProxyLookupDomainService lookupService;
    private final McpStudioComposeDomainService composer;
    private final Clock clock;

    public record Input(ExecutionContext executionContext, String userId, CreateMcpStudioCommand command) {}

    public record Output(McpProxyDetail detail) {}

    public Output execute(Input input) {
        ExecutionContext ctx = input.executionContext();
        // Plan presence is checked before composition, so a command without plans is refused
        // before any compose work or write.
        McpPlanSecurityValidator.requireAtLeastOnePlan(input.command().plans());
        // Composition of the command into the enriched spec happens once, in the domain service.
        McpStudioComposeDomainService.Composed composed = composer.compose(input.command(), ctx.getOrganizationId(), ctx.getEnvironmentId());
        // The backends exist only once compose has derived them, so they are required of the
        // composed command rather than of the input one.
        if (composed.command().backends().isEmpty()) {
            throw new InvalidMcpProxyRequestException("At least one backend is required.");
        }
        // The composed command is written, not the input one, together with the enriched spec in
        // both object and JSON form.
        McpProxyGammaRecord gammaRecord = mcpStudioWriteDomainService.create(
            composed.command(),
            composed.enrichedSpec(),
            composed.enrichedSpecJson(),
            ctx,
            input.userId(),
            clock.instant()
        );

        // As in the plain create, the read-back uses isAdmin true, and a missing result throws
        // McpProxyNotFoundException.
        McpProxyDetail detail = lookupService
            .findById(ctx, true, input.userId(), gammaRecord.id())
            .orElseThrow(() -> new McpProxyNotFoundException(gammaRecord.id()));
        return new Output(detail);
    }
}
