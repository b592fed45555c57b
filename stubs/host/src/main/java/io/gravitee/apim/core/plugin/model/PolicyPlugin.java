// Stand-in for the host's type: an installed policy plugin.
package io.gravitee.apim.core.plugin.model;

import io.gravitee.rest.api.model.v4.policy.ApiProtocolType;
import io.gravitee.rest.api.model.v4.policy.FlowPhase;
import java.util.Map;
import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PolicyPlugin {

    private String id;
    private Map<ApiProtocolType, Set<FlowPhase>> flowPhaseCompatibility;
}
