// Stand-in for the host's type: who may see an API (stored form).
package io.gravitee.repository.management.model;

public enum Visibility {
    PUBLIC,
    PRIVATE,
}
