// Stand-in for the host's type: a subscription of an application to a plan of an API, as the management services give it.
package io.gravitee.rest.api.model;

import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SubscriptionEntity {

    private String id;
    private String environmentId;
    private String api;
    /** What the plan belongs to: API or API_PRODUCT, and its id. */
    private String referenceType;
    private String referenceId;
    private String plan;
    private String application;
    private SubscriptionStatus status;
    private SubscriptionConsumerStatus consumerStatus;
    private String subscribedBy;
    private String processedBy;
    private String reason;
    private String clientId;
    private String clientCertificate;
    private Date createdAt;
    private Date updatedAt;
    private Date processedAt;
    private Date startingAt;
    private Date endingAt;
    private Date closedAt;
    private Date pausedAt;
}
