// Stand-in for the host's type: the analytics settings of a v4 API.
package io.gravitee.definition.model.v4.analytics;

import io.gravitee.definition.model.v4.analytics.logging.Logging;
import io.gravitee.definition.model.v4.analytics.logging.OtelLogs;
import io.gravitee.definition.model.v4.analytics.sampling.Sampling;
import io.gravitee.definition.model.v4.analytics.tracing.Tracing;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Analytics {

    private boolean enabled = true;
    private Logging logging;
    private Tracing tracing;
    private OtelLogs otelLogs;
    private Sampling messageSampling;
}
