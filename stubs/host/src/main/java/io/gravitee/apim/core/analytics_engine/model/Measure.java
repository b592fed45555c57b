// Stand-in for the host's type: one measured value.
package io.gravitee.apim.core.analytics_engine.model;

public record Measure(MetricSpec.Measure name, Number value) {}
