/*
 * Storage port for schema documents, with every lookup scoped by environment; deleteById answers
 * whether a document was removed.
 */
package com.mineza.gamma.authorization.core.schema.repository;

import com.mineza.gamma.authorization.core.schema.model.AuthzSchema;

import java.util.List;
import java.util.Optional;

public interface AuthzSchemaRepository {
    AuthzSchema save(AuthzSchema schema);

    Optional<AuthzSchema> findById(String environmentId, String id);

    List<AuthzSchema> findAll(String environmentId);

    boolean deleteById(String environmentId, String id);
}
