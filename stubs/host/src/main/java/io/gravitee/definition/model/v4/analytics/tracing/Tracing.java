// Stand-in for the host's type: the tracing settings of a v4 API's analytics.
package io.gravitee.definition.model.v4.analytics.tracing;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Tracing {

    private boolean enabled;
    private boolean verbose;
    private TracingRedactionConfig redaction;
}
