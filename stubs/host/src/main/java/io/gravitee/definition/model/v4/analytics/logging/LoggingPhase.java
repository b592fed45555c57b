// Stand-in for the host's type: which phases are logged (request and/or response).
package io.gravitee.definition.model.v4.analytics.logging;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoggingPhase {

    private boolean request;
    private boolean response;
}
