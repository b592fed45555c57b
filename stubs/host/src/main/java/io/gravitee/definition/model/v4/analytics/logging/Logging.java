// Stand-in for the host's type: the logging settings of a v4 API's analytics.
package io.gravitee.definition.model.v4.analytics.logging;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Logging {

    private LoggingMode mode;
    private LoggingPhase phase;
    private LoggingContent content;
    private String condition;
    private String messageCondition;
}
