// Stand-in for the host's type: the portal lifecycle of an API.
package io.gravitee.rest.api.model.api;

public enum ApiLifecycleState {
    CREATED,
    PUBLISHED,
    UNPUBLISHED,
    DEPRECATED,
    ARCHIVED,
}
