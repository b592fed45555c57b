// Stand-in for the host's type: the status of an application.
package io.gravitee.repository.management.model;

public enum ApplicationStatus {
    ACTIVE,
    ARCHIVED,
}
