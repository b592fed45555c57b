// Stand-in for the host's type: a policy step of a flow.
package io.gravitee.definition.model.v4.flow.step;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Step {

    private String name;
    private String description;

    @Builder.Default
    private boolean enabled = true;

    private String policy;
    private String configuration;
    private String condition;
    private String messageCondition;
}
