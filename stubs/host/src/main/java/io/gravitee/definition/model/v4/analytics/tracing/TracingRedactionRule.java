// Stand-in for the host's type: one redaction rule on trace attributes.
package io.gravitee.definition.model.v4.analytics.tracing;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TracingRedactionRule {

    private String attributeNamePattern;
    private String valuePattern;
    private TracingMaskingStrategy maskingStrategy;
}
