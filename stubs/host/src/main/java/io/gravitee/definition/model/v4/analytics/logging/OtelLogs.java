// Stand-in for the host's type: whether logs are exported through OpenTelemetry.
package io.gravitee.definition.model.v4.analytics.logging;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class OtelLogs {

    private boolean enabled;
}
