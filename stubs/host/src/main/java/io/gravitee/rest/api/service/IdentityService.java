// Stand-in for the host's type: looks users up in the identity providers.
package io.gravitee.rest.api.service;

import io.gravitee.rest.api.model.providers.User;
import java.util.Optional;

public interface IdentityService {
    /** The provider user a search result's reference points at. */
    Optional<User> findByReference(String reference);
}
