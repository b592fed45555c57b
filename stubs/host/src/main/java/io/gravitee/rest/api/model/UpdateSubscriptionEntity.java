// Stand-in for the host's type: the editable dates of a subscription.
package io.gravitee.rest.api.model;

import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UpdateSubscriptionEntity {

    private String id;
    private Date startingAt;
    private Date endingAt;
}
