// Stand-in for the host's type: the answer (accept or reject) to a pending subscription.
package io.gravitee.rest.api.model;

import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ProcessSubscriptionEntity {

    private String id;
    private boolean accepted;
    private String reason;
    private String customApiKey;
    private Date startingAt;
    private Date endingAt;
}
