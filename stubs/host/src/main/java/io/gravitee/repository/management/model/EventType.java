// Stand-in for the host's type: the kinds of events the gateways read.
package io.gravitee.repository.management.model;

public enum EventType {
    PUBLISH_API,
    PUBLISH_CREDENTIAL,
    UNPUBLISH_CREDENTIAL,
    PUBLISH_AUTHZ,
    UNPUBLISH_AUTHZ,
}
