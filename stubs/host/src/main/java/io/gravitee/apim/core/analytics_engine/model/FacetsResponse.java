// Stand-in for the host's type: the answer to a faceted analytics request.
package io.gravitee.apim.core.analytics_engine.model;

import java.util.List;

public record FacetsResponse(List<MetricFacetsResponse> metrics) {
    public record MetricFacetsResponse(MetricSpec.Name metric, List<FacetBucketResponse> buckets) {}
}
