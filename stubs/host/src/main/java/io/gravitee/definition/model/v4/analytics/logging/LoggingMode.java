// Stand-in for the host's type: where requests are logged (entrypoint and/or endpoint).
package io.gravitee.definition.model.v4.analytics.logging;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoggingMode {

    private boolean entrypoint;
    private boolean endpoint;
}
