/*
 * Static mapper from the policy model to its REST response record.
 */
package com.mineza.gamma.authorization.rest.resource.mapper.policy;

import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.rest.dto.AuthzPolicyResponse;

public final class AuthzPolicyDtoMapper {

    private AuthzPolicyDtoMapper() {}

    /**
     * Copies the fields one to one in the response constructor's order; p must not be null.
     */
    public static AuthzPolicyResponse toDto(AuthzPolicy p) {
        return new AuthzPolicyResponse(p.id(), p.name(), p.kind(), p.policyType(), p.entityId(), p.policyText(), p.status(), p.targets(), p.createdAt(), p.updatedAt());
    }
}
