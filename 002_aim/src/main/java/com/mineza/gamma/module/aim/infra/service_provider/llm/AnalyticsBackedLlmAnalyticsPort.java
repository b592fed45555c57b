/*
 * Turns per-API request, error, latency and cost figures from the analytics facet engine into one
 * LlmStats per API. statsByApi builds a single facets request over the given APIs and time range
 * and runs it under the caller's audit identity. foldByApi then gathers each metric's buckets into
 * its own map through collect and merges those maps by API id.
 */
package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.mineza.gamma.module.aim.core.llm.model.LlmStats;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmAnalyticsPort;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class AnalyticsBackedLlmAnalyticsPort implements LlmAnalyticsPort {

    private final ComputeFacetsUseCase computeFacetsUseCase;

    @Override
    public Map<String, LlmStats> statsByApi(
        ExecutionContext ctx,
        String userId,
        Collection<String> apiIds,
        Instant from,
        Instant to
    ) {
        // An empty id list returns an empty map without running any query.
        if (apiIds.isEmpty()) {
            return Map.of();
        }
        AuditInfo auditInfo = AuditInfoFactory.of(ctx, userId);
        // One request asks for four metrics faceted by API: request count, error count limited to
        // the 4XX and 5XX status groups, gateway response time at the 95th percentile, and prompt
        // token total cost read through its COUNT measure. The API IN filter limits all four to
        // the given ids, and the number passed after the facet list is the count of requested
        // APIs.
        FacetsRequest request = new FacetsRequest(
            new TimeRange(from, to),
            List.of(new Filter(FilterSpec.Name.API, FilterOperator.IN, List.copyOf(apiIds))),
            List.of(
                new FacetMetricMeasuresRequest(MetricSpec.Name.HTTP_REQUESTS, List.of(MetricSpec.Measure.COUNT), List.of()),
                new FacetMetricMeasuresRequest(
                    MetricSpec.Name.HTTP_ERRORS,
                    List.of(MetricSpec.Measure.COUNT),
                    List.of(new Filter(FilterSpec.Name.HTTP_STATUS_CODE_GROUP, FilterOperator.IN, List.of("4XX", "5XX"))),
                    List.of()
                ),
                new FacetMetricMeasuresRequest(MetricSpec.Name.HTTP_GATEWAY_RESPONSE_TIME, List.of(MetricSpec.Measure.P95), List.of()),
                new FacetMetricMeasuresRequest(MetricSpec.Name.LLM_PROMPT_TOKEN_TOTAL_COST, List.of(MetricSpec.Measure.COUNT), List.of())
            ),
            List.of(FacetSpec.Name.API),
            apiIds.size(),
            List.of()
        );
        ComputeFacetsUseCase.Output output = computeFacetsUseCase.execute(new ComputeFacetsUseCase.Input(auditInfo, request));
        return foldByApi(output.response());
    }

    /**
     * Each metric fills its own map keyed by bucket key, which is the API id, and a metric with no
     * case here is ignored.
     */
    private static Map<String, LlmStats> foldByApi(FacetsResponse response) {
        Map<String, Long> requests = new HashMap<>();
        Map<String, Long> errors = new HashMap<>();
        Map<String, Long> p95 = new HashMap<>();
        Map<String, Double> cost = new HashMap<>();
        response
            .metrics()
            .forEach(metric -> {
                switch (metric.metric()) {
                    case HTTP_REQUESTS -> collect(metric.buckets(), MetricSpec.Measure.COUNT, requests, Number::longValue);
                    case HTTP_ERRORS -> collect(metric.buckets(), MetricSpec.Measure.COUNT, errors, Number::longValue);
                    // The percentile arrives as a number and is rounded to a whole value, so 123.6
                    // becomes 124.
                    case HTTP_GATEWAY_RESPONSE_TIME -> collect(
                        metric.buckets(),
                        MetricSpec.Measure.P95,
                        p95,
                        n -> Math.round(n.doubleValue())
                    );
                    case LLM_PROMPT_TOKEN_TOTAL_COST -> collect(metric.buckets(), MetricSpec.Measure.COUNT, cost, Number::doubleValue);
                    default -> {
                    }
                }
            });
        // Taking the union of keys gives an entry to any API present in at least one metric, with
        // its missing figures set to zero. An API absent from all four metrics is left out of the
        // result.
        Set<String> keys = new HashSet<>();
        keys.addAll(requests.keySet());
        keys.addAll(errors.keySet());
        keys.addAll(p95.keySet());
        keys.addAll(cost.keySet());
        Map<String, LlmStats> stats = new HashMap<>();
        keys.forEach(apiId -> {
            long req = requests.getOrDefault(apiId, 0L);
            long err = errors.getOrDefault(apiId, 0L);
            long latency = p95.getOrDefault(apiId, 0L);
            double c = cost.getOrDefault(apiId, 0.0);
            // Error rate is errors divided by requests, or 0.0 when there were no requests, so 10
            // errors in 200 requests gives 0.05.
            double rate = req == 0L ? 0.0 : (double) err / req;
            stats.put(apiId, new LlmStats(req, c, rate, latency));
        });
        return stats;
    }

    /**
     * Copies the value of one measure from each bucket into out under the bucket key, converted by
     * mapper.
     */
    private static <T> void collect(
        List<FacetBucketResponse> buckets,
        MetricSpec.Measure measure,
        Map<String, T> out,
        Function<Number, T> mapper
    ) {
        // Null bucket lists, null measure lists, and measures with another name or a null value
        // are skipped, so they leave no entry and count as zero later.
        if (buckets == null) {
            return;
        }
        for (FacetBucketResponse bucket : buckets) {
            if (bucket.measures() == null) {
                continue;
            }
            for (Measure m : bucket.measures()) {
                if (m.name() == measure && m.value() != null) {
                    // If a bucket key repeats, the later bucket overwrites the earlier one.
                    out.put(bucket.key(), mapper.apply(m.value()));
                }
            }
        }
    }
}
