// Stand-in for the host's type: the measures of one facet value.
package io.gravitee.apim.core.analytics_engine.model;

import java.util.List;

public record FacetBucketResponse(String key, List<Measure> measures) {}
