/*
 * Stores policies, scoping every query by environment. findByEntityId tests whether an entity id
 * is taken, findByTarget finds the policies that hold a scope, and findAll feeds the filtering in
 * evaluation.
 */
package com.mineza.gamma.authorization.core.policy.repository;

import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyKind;
import com.mineza.gamma.authorization.paging.Pageable;
import com.mineza.gamma.authorization.paging.PagedResult;
import com.mineza.gamma.authorization.service.AuthzPolicyFilter;

import java.util.List;
import java.util.Optional;

public interface AuthzPolicyRepository {
    AuthzPolicy save(AuthzPolicy policy);

    Optional<AuthzPolicy> findById(String environmentId, String id);

    List<AuthzPolicy> findAll(String environmentId);

    List<AuthzPolicy> findByKind(String environmentId, AuthzPolicyKind kind);

    List<AuthzPolicy> findByEntityId(String environmentId, String entityId);

    List<AuthzPolicy> findByTarget(String environmentId, String target);

    boolean deleteById(String environmentId, String id);

    /**
     * Returns one page of the environment's policies that pass the filter.
     */
    PagedResult<AuthzPolicy> findPage(String environmentId, AuthzPolicyFilter filter, Pageable pageable);
}
