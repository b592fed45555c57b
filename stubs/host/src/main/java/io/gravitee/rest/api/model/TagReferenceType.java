// Stand-in for the host's type: what a sharding tag belongs to.
package io.gravitee.rest.api.model;

public enum TagReferenceType {
    ORGANIZATION,
}
