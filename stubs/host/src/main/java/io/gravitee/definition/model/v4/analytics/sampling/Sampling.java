// Stand-in for the host's type: how messages are sampled for analytics.
package io.gravitee.definition.model.v4.analytics.sampling;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Sampling {

    private SamplingType type;
    private String value;
}
