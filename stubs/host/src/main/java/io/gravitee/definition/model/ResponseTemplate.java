// Stand-in for the host's type: the response sent for one error key and media type.
package io.gravitee.definition.model;

import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResponseTemplate {

    private int status;
    private Map<String, String> headers;
    private String body;
    private boolean propagateErrorKeyToLogs;
}
