/*
 * Lists one page of LLM proxies through the lookup service and sets on each proxy its cost over
 * the 24 hours ending at the call. The page is fetched first, and its proxy ids then form a single
 * stats request, so analytics is only queried for the proxies actually returned. If reading the
 * stats fails with a runtime exception that is not a domain exception, the failure is logged and
 * the page is still returned, with every proxy on the default cost.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxy;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyListCriteria;
import com.mineza.gamma.module.aim.core.llm.model.LlmStats;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmAnalyticsPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.core.exception.AbstractDomainException;
import io.gravitee.common.data.domain.Page;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;

/** Use case that lists LLM proxies with their cost over the last 24 hours. */
@UseCase
@AllArgsConstructor
public class ListLlmProxiesUseCase {

    private static final Logger log = NodeLoggerFactory.getLogger(ListLlmProxiesUseCase.class);

    /**
     * Width of the cost window: with to = now at 12:00, from is 12:00 on the previous day.
     */
    private static final Duration COST_WINDOW = Duration.ofHours(24);

    private final LlmProxyLookupDomainService lookupService;
    private final LlmAnalyticsPort llmAnalyticsPort;

    public Output execute(Input input) {
        Page<LlmProxy> page =
            lookupService.search(input.executionContext(), input.user(), input.page(), input.perPage(), input.criteria());

        List<String> pageIds = page.getContent().stream().map(LlmProxy::id).toList();
        // An empty page is returned as it is, without calling analytics with an empty id list.
        if (pageIds.isEmpty()) {
            return new Output(page);
        }

        // The clock is read once and from is derived from it, so the window is exactly COST_WINDOW
        // long.
        Instant to = Instant.now();
        Instant from = to.minus(COST_WINDOW);
        Map<String, LlmStats> stats = safeStats(input.executionContext(), input.user().id(), pageIds, from, to);
        // A proxy missing from the stats map, which is every proxy when safeStats fell back, gets
        // the cost of LlmStats.EMPTY.
        return new Output(page.map(proxy -> proxy.withCost(stats.getOrDefault(proxy.id(), LlmStats.EMPTY).cost())));
    }

    private Map<String, LlmStats> safeStats(
        ExecutionContext executionContext,
        String userId,
        Collection<String> apiIds,
        Instant from,
        Instant to
    ) {
        try {
            return llmAnalyticsPort.statsByApi(executionContext, userId, apiIds, from, to);
        } catch (AbstractDomainException e) {
            throw e;
        } catch (RuntimeException e) {
            log.warn(
                "Could not read the cost of {} LLM proxies in environment {}",
                apiIds.size(),
                executionContext.getEnvironmentId(),
                e
            );
            // The empty map makes execute fall back to LlmStats.EMPTY for each proxy instead of
            // failing the whole listing.
            return Map.of();
        }
    }

    public record Input(ExecutionContext executionContext, User user, int page, int perPage, LlmProxyListCriteria criteria) {}

    public record Output(Page<LlmProxy> proxies) {}
}
