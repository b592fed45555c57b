// Stand-in for the host's type: a subscription request of an application to a plan.
package io.gravitee.rest.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NewSubscriptionEntity {

    private String plan;
    private String application;
}
