// Stand-in for the host's type: an analytics filter operator.
package io.gravitee.apim.core.observability.model;

public enum FilterOperator {
    EQ,
    IN,
}
