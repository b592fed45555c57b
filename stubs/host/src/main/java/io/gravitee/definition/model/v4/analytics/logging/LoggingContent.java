// Stand-in for the host's type: which parts of the exchanges are logged.
package io.gravitee.definition.model.v4.analytics.logging;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoggingContent {

    private boolean headers;
    private boolean messageHeaders;
    private boolean payload;
    private boolean messagePayload;
    private boolean messageMetadata;
}
