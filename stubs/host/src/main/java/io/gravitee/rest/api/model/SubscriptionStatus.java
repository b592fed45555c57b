// Stand-in for the host's type: the status of a subscription.
package io.gravitee.rest.api.model;

public enum SubscriptionStatus {
    PENDING,
    ACCEPTED,
    PAUSED,
    RESUMED,
    REJECTED,
    CLOSED,
}
