// Stand-in for the host's type: a faceted analytics request.
package io.gravitee.apim.core.analytics_engine.model;

import java.util.List;

public record FacetsRequest(
    TimeRange timeRange,
    List<Filter> filters,
    List<FacetMetricMeasuresRequest> metrics,
    List<FacetSpec.Name> by,
    int limit,
    List<?> ranges
) {}
