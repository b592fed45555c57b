// Stand-in for the host's type: who may see an API.
package io.gravitee.rest.api.model;

public enum Visibility {
    PUBLIC,
    PRIVATE,
}
