/*
 * Stores PDPs, scoping every call by environment. DeleteAuthzPdpUseCase returns deleteById's
 * boolean as its deleted flag.
 */
package com.mineza.gamma.authorization.core.pdp.repository;

import com.mineza.gamma.authorization.core.pdp.model.AuthzPdp;

import java.util.List;
import java.util.Optional;

public interface AuthzPdpRepository {
    AuthzPdp save(AuthzPdp pdp);

    Optional<AuthzPdp> findById(String environmentId, String id);

    List<AuthzPdp> findAll(String environmentId);

    boolean deleteById(String environmentId, String id);
}
