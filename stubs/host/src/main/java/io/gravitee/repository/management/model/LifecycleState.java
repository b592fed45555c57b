// Stand-in for the host's type: the running state of a stored API.
package io.gravitee.repository.management.model;

public enum LifecycleState {
    STARTED,
    STOPPED,
}
