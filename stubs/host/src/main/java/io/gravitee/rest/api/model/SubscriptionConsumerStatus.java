// Stand-in for the host's type: whether the consumer of a subscription has started or stopped it.
package io.gravitee.rest.api.model;

public enum SubscriptionConsumerStatus {
    STARTED,
    STOPPED,
    FAILURE,
}
