// Stand-in for the host's type: one filter of an analytics request.
package io.gravitee.apim.core.analytics_engine.model;

import io.gravitee.apim.core.observability.model.FilterOperator;
import java.util.List;

public record Filter(FilterSpec.Name name, FilterOperator operator, List<?> value) {}
