/*
 * Declares storage for auth profiles, where each lookup and delete is keyed by environment id plus
 * profile UUID, and listing returns one page with a total count.
 */
package com.mineza.gamma.module.aim.core.authprofile.port.repository;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Persistence of auth profiles (secrets stay encrypted), scoped by environment. */
public interface AuthProfileRepository {
    AuthProfile save(AuthProfile authProfile);

    Optional<AuthProfile> findById(String environmentId, UUID id);

    /**
     * query may be null, and the paging callers shown number pages from 1.
     */
    Page findByEnvironment(String environmentId, @Nullable String query, int page, int perPage);

    void deleteById(String environmentId, UUID id);

    record Page(List<AuthProfile> content, long totalElements) {}
}
