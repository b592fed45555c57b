/*
 * Computes per-API request count, error rate and p95 gateway latency for a time window from APIM
 * analytics. statsByApi builds one facets request filtered to the given API ids, runs it through
 * the compute-facets use case under audit info built from the context and user, and hands the
 * response to foldByApi. foldByApi uses collect to pull each metric's bucket values into a map
 * keyed by bucket key, then merges the three maps into one McpStats per key, deriving the error
 * rate from errors over requests.
 */
package com.mineza.gamma.module.aim.infra.service_provider.mcp;

import com.mineza.gamma.module.aim.core.mcp.model.McpStats;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpAnalyticsPort;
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
import io.gravitee.apim.core.observability.model.FilterOperator;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Gateway-analytics backed per-API stats via the APIM analytics-engine facets use case: one
 * request faceted by API, carrying the request count, the 4XX/5XX error count and the p95 gateway
 * response time, folded by API id into the requested APIs' stats.
 */
@Component
@AllArgsConstructor
public class AnalyticsBackedMcpAnalyticsPort implements McpAnalyticsPort {

    private final ComputeFacetsUseCase computeFacetsUseCase;

    @Override
    public Map<String, McpStats> statsByApi(
        ExecutionContext ctx,
        String userId,
        Collection<String> apiIds,
        Instant from,
        Instant to
    ) {
        // No query is sent for an empty id list; the result is an empty immutable map.
        if (apiIds.isEmpty()) {
            return Map.of();
        }
        AuditInfo auditInfo = AuditInfoFactory.of(ctx, userId);
        // The error metric carries its own status-group filter, so only 4XX and 5XX responses
        // count as errors, while the request count covers every response for the filtered APIs.
        FacetsRequest request = new FacetsRequest(
            new TimeRange(from, to),
            List.of(new Filter(FilterSpec.Name.API, FilterOperator.IN, List.copyOf(apiIds))),
            List.of(
                new FacetMetricMeasuresRequest(MetricSpec.Name.HTTP_REQUESTS, List.of(MetricSpec.Measure.COUNT), List.of()),
                new FacetMetricMeasuresRequest(
                    MetricSpec.Name.HTTP_ERRORS,
                    List.of(MetricSpec.Measure.COUNT),
                    List.of(new Filter(FilterSpec.Name.HTTP_STATUS_CODE_GROUP, FilterOperator.IN, List.of("4XX", "5XX")))
                ),
                new FacetMetricMeasuresRequest(MetricSpec.Name.HTTP_GATEWAY_RESPONSE_TIME, List.of(MetricSpec.Measure.P95), List.of())
            ),
            List.of(FacetSpec.Name.API),
            apiIds.size(),
            List.of()
        );
        ComputeFacetsUseCase.Output output = computeFacetsUseCase.execute(new ComputeFacetsUseCase.Input(auditInfo, request));
        return foldByApi(output.response());
    }

    /** Folds the metric buckets into per-API stats. */
    private static Map<String, McpStats> foldByApi(FacetsResponse response) {
        Map<String, Long> requests = new HashMap<>();
        Map<String, Long> errors = new HashMap<>();
        Map<String, Long> p95 = new HashMap<>();
        response
            .metrics()
            .forEach(metric -> {
                // Any metric other than the three requested is ignored.
                switch (metric.metric()) {
                    case HTTP_REQUESTS -> collect(metric.buckets(), MetricSpec.Measure.COUNT, requests, Number::longValue);
                    case HTTP_ERRORS -> collect(metric.buckets(), MetricSpec.Measure.COUNT, errors, Number::longValue);
                    case HTTP_GATEWAY_RESPONSE_TIME ->
                        collect(metric.buckets(), MetricSpec.Measure.P95, p95, n -> Math.round(n.doubleValue()));
                    default -> {}
                }
            });
        Map<String, McpStats> stats = new HashMap<>();
        // Every API id seen in any metric gets stats; a metric missing for it counts as zero.
        Map<String, Void> keys = new HashMap<>();
        // A map with null values serves as the union of the keys from the three metric maps.
        requests.keySet().forEach(k -> keys.put(k, null));
        errors.keySet().forEach(k -> keys.put(k, null));
        p95.keySet().forEach(k -> keys.put(k, null));
        // A requested API that appears in no bucket of any metric gets no entry in the result at
        // all.
        keys
            .keySet()
            .forEach(apiId -> {
                long req = requests.getOrDefault(apiId, 0L);
                long err = errors.getOrDefault(apiId, 0L);
                long latency = p95.getOrDefault(apiId, 0L);
                // The rate is a fraction, not a percentage: 3 errors out of 40 requests gives
                // 0.075; with zero requests it is 0 even if errors were counted, which avoids
                // dividing by zero.
                double rate = req == 0L ? 0d : (double) err / req;
                stats.put(apiId, new McpStats(req, rate, latency));
            });
        return stats;
    }

    /** Maps one metric's {@code measure} per bucket key into {@code out} (later buckets overwrite the same key). */
    private static <T> void collect(
        List<FacetBucketResponse> buckets,
        MetricSpec.Measure measure,
        Map<String, T> out,
        Function<Number, T> mapper
    ) {
        // Null bucket lists, null measure lists and null values are skipped, leaving the key
        // absent from out so the fold treats it as 0.
        if (buckets == null) return;
        for (FacetBucketResponse bucket : buckets) {
            if (bucket.measures() == null) continue;
            for (Measure m : bucket.measures()) {
                if (m.name() == measure && m.value() != null) {
                    out.put(bucket.key(), mapper.apply(m.value()));
                }
            }
        }
    }
}
