// Stand-in for the host's type: one metric an analytics request asks for, with its measures and own filters.
package io.gravitee.apim.core.analytics_engine.model;

import java.util.List;

public record FacetMetricMeasuresRequest(MetricSpec.Name name, List<MetricSpec.Measure> measures, List<Filter> filters) {
    /** With the sort of the buckets, which the host server's analytics (no traffic) does not use. */
    public FacetMetricMeasuresRequest(MetricSpec.Name name, List<MetricSpec.Measure> measures, List<Filter> filters, List<?> sorts) {
        this(name, measures, filters);
    }
}
