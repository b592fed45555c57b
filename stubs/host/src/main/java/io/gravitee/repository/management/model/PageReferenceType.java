// Stand-in for the host's type: what a documentation page belongs to.
package io.gravitee.repository.management.model;

public enum PageReferenceType {
    ENVIRONMENT,
    API,
}
