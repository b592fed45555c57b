/*
 * Returns analytics for one MCP proxy over a 24-hour window ending at the current time. The lookup
 * serves only as a visibility gate: its detail is discarded, and an absent proxy throws before
 * analytics are queried.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpStats;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpAnalyticsPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

/** Stats of one MCP proxy over the last 24 hours: not found if the proxy is absent for the caller, else the
 * proxy's entry from {@link McpAnalyticsPort#statsByApi} ({@link McpStats#EMPTY} when absent). */
@UseCase
@RequiredArgsConstructor
public class GetMcpProxyStatsUseCase {

    /**
     * Window length. For example, if now is 12:00, from is 12:00 on the previous day.
     */
    private static final Duration DEFAULT_WINDOW = Duration.ofHours(24);

    private final McpProxyLookupDomainService lookupService;
    private final McpAnalyticsPort mcpAnalyticsPort;

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String mcpProxyId) {}

    public record Output(McpStats stats) {}

    public Output execute(Input input) {
        lookupService
            .findById(input.executionContext(), input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));
        // Uses Instant.now(), so the window ends at the system clock's current time.
        Instant to = Instant.now();
        Instant from = to.minus(DEFAULT_WINDOW);
        // Queried with a single-id list; the returned map is keyed by proxy id.
        Map<String, McpStats> stats = mcpAnalyticsPort.statsByApi(input.executionContext(), input.userId(),
            List.of(input.mcpProxyId()), from, to);
        // A missing key yields McpStats.EMPTY rather than null.
        return new Output(stats.getOrDefault(input.mcpProxyId(), McpStats.EMPTY));
    }
}
