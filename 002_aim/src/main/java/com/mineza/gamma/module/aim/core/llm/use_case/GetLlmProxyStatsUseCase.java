/*
 * Reports usage statistics for one LLM proxy over the last 24 hours. The lookup service must first
 * find the proxy for the caller. The analytics port is then queried with a single-element id list,
 * and only the entry for that id is returned.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.LlmStats;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmAnalyticsPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetLlmProxyStatsUseCase {

    /**
     * The window length is fixed; no input chooses another range.
     */
    private static final Duration DEFAULT_WINDOW = Duration.ofHours(24);

    private final LlmProxyLookupDomainService lookupService;
    private final LlmAnalyticsPort llmAnalyticsPort;

    public Output execute(Input input) {
        // Verify the proxy exists and is visible to the caller.
        lookupService
            .findById(input.executionContext(), input.user(), input.llmProxyId())
            .orElseThrow(() -> new LlmProxyNotFoundException(input.llmProxyId()));

        var to = Instant.now();
        // Example: if to is 12:00, from is 12:00 the previous day.
        var from = to.minus(DEFAULT_WINDOW);
        Map<String, LlmStats> stats = llmAnalyticsPort.statsByApi(input.executionContext(), input.user().id(), List.of(input.llmProxyId()), from, to);

        // When the port's map has no entry for the id, LlmStats.EMPTY is returned instead of null.
        return new Output(stats.getOrDefault(input.llmProxyId(), LlmStats.EMPTY));
    }

    public record Input(ExecutionContext executionContext, User user, String llmProxyId) {}

    public record Output(LlmStats stats) {}
}
