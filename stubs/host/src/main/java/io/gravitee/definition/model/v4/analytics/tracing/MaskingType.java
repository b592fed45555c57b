// Stand-in for the host's type: the kinds of masking of a trace value.
package io.gravitee.definition.model.v4.analytics.tracing;

public enum MaskingType {
    REPLACE,
    HASH,
    PARTIAL,
}
