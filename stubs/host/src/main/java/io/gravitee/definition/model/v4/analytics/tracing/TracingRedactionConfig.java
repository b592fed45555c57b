// Stand-in for the host's type: how trace attributes are redacted.
package io.gravitee.definition.model.v4.analytics.tracing;

import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TracingRedactionConfig {

    private String defaultReplacement;
    private List<TracingRedactionRule> rules;
}
