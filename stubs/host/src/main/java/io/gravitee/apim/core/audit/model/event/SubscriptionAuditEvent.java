// Stand-in for the host's type: an audit event of a subscription.
package io.gravitee.apim.core.audit.model.event;

public enum SubscriptionAuditEvent implements AuditEvent {
    SUBSCRIPTION_CREATED,
    SUBSCRIPTION_UPDATED,
    SUBSCRIPTION_CLOSED,
}
