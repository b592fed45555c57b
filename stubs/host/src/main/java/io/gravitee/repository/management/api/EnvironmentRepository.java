// Stand-in for the host's type: the environments store.
package io.gravitee.repository.management.api;

import io.gravitee.repository.exceptions.TechnicalException;
import io.gravitee.repository.management.model.Environment;
import java.util.Optional;
import java.util.Set;

public interface EnvironmentRepository {
    Set<Environment> findAll() throws TechnicalException;

    Optional<Environment> findById(String id) throws TechnicalException;
}
