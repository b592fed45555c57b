// Stand-in for the host's type: how an API's flows are run.
package io.gravitee.definition.model.v4.flow.execution;

import lombok.Data;

@Data
public class FlowExecution {

    private FlowMode mode = FlowMode.DEFAULT;
    private boolean matchRequired;
}
