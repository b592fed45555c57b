// Stand-in for the host's type: moves a subscription to another plan of the same API.
package io.gravitee.rest.api.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TransferSubscriptionEntity {

    private String id;
    private String plan;
}
