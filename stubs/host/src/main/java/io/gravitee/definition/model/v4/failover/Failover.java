// Stand-in for the host's type: the failover settings of a v4 API.
package io.gravitee.definition.model.v4.failover;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Failover {

    private boolean enabled;
    private int maxRetries;
    private long slowCallDuration;
    private long openStateDuration;
    private int maxFailures;
    private boolean perSubscription;
    private String failureCondition;
    private boolean forceNextEndpointOnFailure;
}
