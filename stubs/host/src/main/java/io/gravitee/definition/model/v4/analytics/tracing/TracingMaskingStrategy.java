// Stand-in for the host's type: how a matched trace value is masked.
package io.gravitee.definition.model.v4.analytics.tracing;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TracingMaskingStrategy {

    private MaskingType type;
    private String replacement;
    private Integer prefixLength;
    private Integer suffixLength;
}
