// Stand-in for the host's type: io.gravitee.authz.engine.api.Diagnostics.
package io.gravitee.authz.engine.api;

import io.gravitee.authz.engine.errors.ErrorKind;

import java.util.Set;

/**
 * @param determiningPolicies the ids of the policies that decided
 * @param reasons             the same policies by their {@code @id} annotation when they have one
 */
public record Diagnostics(Set<String> determiningPolicies, Set<String> reasons) {

    public record PolicyError(ErrorKind kind, String message) {}
}
