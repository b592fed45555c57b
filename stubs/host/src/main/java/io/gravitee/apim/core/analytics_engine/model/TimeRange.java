// Stand-in for the host's type: the time window of an analytics request.
package io.gravitee.apim.core.analytics_engine.model;

import java.time.Instant;

public record TimeRange(Instant from, Instant to) {}
