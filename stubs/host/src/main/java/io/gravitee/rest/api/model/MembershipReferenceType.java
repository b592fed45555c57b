// Stand-in for the host's type: what a membership refers to.
package io.gravitee.rest.api.model;

public enum MembershipReferenceType {
    EXPLORER,
    API,
    API_PRODUCT,
}
