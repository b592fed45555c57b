/*
 * Reads one workspace's LLM usage from the analytics engine with a single facet query and turns it
 * into one usage record per application. usageByApplication builds the request, filtered to the
 * workspace's product, the given applications and LLM traffic, and runs it through
 * ComputeFacetsUseCase. foldByApplication then has collect pull the COUNT value out of each bucket
 * of the three metrics and joins the results by application id. Domain refusals propagate, while
 * any other runtime failure yields an empty Optional rather than an empty map.
 */
package com.mineza.gamma.module.aim.infra.service_provider.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUserUsage;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.WorkspaceUsageAnalyticsPort;
import com.mineza.gamma.module.aim.infra.service_provider.apim.AuditInfoFactory;

import io.gravitee.apim.core.analytics_engine.model.FacetBucketResponse;
import io.gravitee.apim.core.analytics_engine.model.FacetMetricMeasuresRequest;
import io.gravitee.apim.core.analytics_engine.model.FacetSpec;
import io.gravitee.apim.core.analytics_engine.model.FacetsRequest;
import io.gravitee.apim.core.analytics_engine.model.FacetsResponse;
import io.gravitee.apim.core.analytics_engine.model.Filter;
import io.gravitee.apim.core.analytics_engine.model.FilterSpec;
import io.gravitee.apim.core.analytics_engine.model.Measure;
import io.gravitee.apim.core.analytics_engine.model.MetricSpec;
import io.gravitee.apim.core.analytics_engine.model.TimeRange;
import io.gravitee.apim.core.analytics_engine.use_case.ComputeFacetsUseCase;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.exception.AbstractDomainException;
import io.gravitee.apim.core.observability.model.FilterOperator;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * The APIM analytics read behind {@link WorkspaceUsageAnalyticsPort}. It reads per-application LLM activity — requests, tokens and
 * cost grouped by {@link FacetSpec.Name#APPLICATION}.
 *
 * <p>It scopes by {@link FilterSpec.Name#API_PRODUCT} — the workspace's product — and narrows to LLM traffic via
 * {@link FilterSpec.Name#API_TYPE}. The time range is supplied by the caller.
 */
@Component
@RequiredArgsConstructor
public class AnalyticsBackedWorkspaceUsagePort implements WorkspaceUsageAnalyticsPort {

    private static final Logger log = NodeLoggerFactory.getLogger(AnalyticsBackedWorkspaceUsagePort.class);

    /** The {@code apiType} value of LLM traffic. */
    private static final String LLM_API_TYPE = "LLM";

    /**
     * Runs the facet query; the only collaborator, so every read goes through it.
     */
    private final ComputeFacetsUseCase computeFacetsUseCase;

    @Override
    public Optional<Map<String, WorkspaceUserUsage>> usageByApplication(
        ExecutionContext ctx,
        String userId,
        String aiWorkspaceId,
        Set<String> applicationIds,
        Instant from,
        Instant to
    ) {
        // With no applications there is nothing to ask for, so a present empty map is returned and
        // no query is built, which would otherwise carry a page size of 0.
        if (applicationIds.isEmpty()) {
            return Optional.of(Map.of());
        }
        // The audit info, built from the context and user, travels with the request into the use
        // case.
        AuditInfo auditInfo = AuditInfoFactory.of(ctx, userId);
        // One query for all applications: the facet's page size is set so it reports every application it is handed.
        FacetsRequest request = new FacetsRequest(
            new TimeRange(from, to),
            List.of(
                new Filter(FilterSpec.Name.API_PRODUCT, FilterOperator.IN, List.of(aiWorkspaceId)),
                new Filter(FilterSpec.Name.APPLICATION, FilterOperator.IN, List.copyOf(applicationIds)),
                new Filter(FilterSpec.Name.API_TYPE, FilterOperator.IN, List.of(LLM_API_TYPE))
            ),
            List.of(
                new FacetMetricMeasuresRequest(MetricSpec.Name.HTTP_REQUESTS, List.of(MetricSpec.Measure.COUNT), List.of()),
                new FacetMetricMeasuresRequest(MetricSpec.Name.LLM_PROMPT_TOTAL_TOKEN, List.of(MetricSpec.Measure.COUNT), List.of()),
                new FacetMetricMeasuresRequest(MetricSpec.Name.LLM_PROMPT_TOKEN_TOTAL_COST, List.of(MetricSpec.Measure.COUNT), List.of())
            ),
            List.of(FacetSpec.Name.APPLICATION),
            applicationIds.size(),
            List.of()
        );
        try {
            ComputeFacetsUseCase.Output output = computeFacetsUseCase.execute(new ComputeFacetsUseCase.Input(auditInfo, request));
            return Optional.of(foldByApplication(output.response()));
        } catch (AbstractDomainException rejected) {
            // Domain refusals reach the caller unchanged.
            throw rejected;
        } catch (RuntimeException readFailed) {
            // Any other failure of the read is logged and reported as usage that could not be read.
            log.warn("Could not read AI Workspace {} usage from analytics", aiWorkspaceId, readFailed);
            // Empty here means "could not read", which callers can tell apart from the empty map
            // that means "nothing to report".
            return Optional.empty();
        }
    }

    /**
     * Each metric fills its own map keyed by bucket key (the application id), and the maps are
     * then merged. A metric missing for an application counts as zero, so requests 5 with no token
     * or cost bucket gives (5, 0, 0.0). An application with no bucket in any metric gets no entry
     * at all.
     */
    private static Map<String, WorkspaceUserUsage> foldByApplication(FacetsResponse response) {
        Map<String, Long> requests = new HashMap<>();
        Map<String, Long> tokens = new HashMap<>();
        Map<String, Double> cost = new HashMap<>();

        response
            .metrics()
            .forEach(metric -> {
                // Counts are converted with longValue, which drops any fraction, while cost keeps
                // its fraction as a double.
                switch (metric.metric()) {
                    case HTTP_REQUESTS -> collect(metric.buckets(), MetricSpec.Measure.COUNT, requests, Number::longValue);
                    case LLM_PROMPT_TOTAL_TOKEN -> collect(metric.buckets(), MetricSpec.Measure.COUNT, tokens, Number::longValue);
                    case LLM_PROMPT_TOKEN_TOTAL_COST -> collect(metric.buckets(), MetricSpec.Measure.COUNT, cost, Number::doubleValue);
                    default -> {
                        // Only the three metrics requested above are read back.
                    }
                }
            });

        // The union of keys gives a row to an application that shows up in only one of the three
        // metrics.
        Set<String> applicationIds = new HashSet<>();
        applicationIds.addAll(requests.keySet());
        applicationIds.addAll(tokens.keySet());
        applicationIds.addAll(cost.keySet());

        Map<String, WorkspaceUserUsage> usage = new HashMap<>();
        applicationIds.forEach(applicationId ->
            usage.put(
                applicationId,
                new WorkspaceUserUsage(
                    requests.getOrDefault(applicationId, 0L),
                    tokens.getOrDefault(applicationId, 0L),
                    cost.getOrDefault(applicationId, 0.0)
                )
            )
        );
        return usage;
    }

    /**
     * Writes the value of the named measure of each bucket into out, keyed by bucket key. If a
     * bucket holds several matching measures, or two buckets share a key, the later put overwrites
     * the earlier one.
     */
    private static <T> void collect(
        List<FacetBucketResponse> buckets,
        MetricSpec.Measure measure,
        Map<String, T> out,
        Function<Number, T> mapper
    ) {
        // A metric with no bucket list adds nothing, so its applications fall back to zero in
        // foldByApplication.
        if (buckets == null) {
            return;
        }
        for (FacetBucketResponse bucket : buckets) {
            if (bucket.measures() == null) {
                continue;
            }
            for (Measure measureValue : bucket.measures()) {
                // Measures of another name, or with a null value, are skipped, so no zero is
                // stored for them.
                if (measureValue.name() == measure && measureValue.value() != null) {
                    out.put(bucket.key(), mapper.apply(measureValue.value()));
                }
            }
        }
    }
}
