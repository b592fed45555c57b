// Stand-in for the host's type: an application's subscription to a plan of an API.
package io.gravitee.apim.core.subscription.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SubscriptionEntity {

    private String id;
    private String apiId;
    private String applicationId;
    private String planId;
    private String environmentId;
    private Status status;

    public boolean isAccepted() {
        return status == Status.ACCEPTED;
    }

    public enum Status {
        PENDING,
        ACCEPTED,
        PAUSED,
        REJECTED,
        CLOSED,
    }
}
