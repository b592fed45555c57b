// Stand-in for the host's type: what a subscription refers to.
package io.gravitee.apim.core.subscription.model;

public enum SubscriptionReferenceType {
    API,
    API_PRODUCT,
}
