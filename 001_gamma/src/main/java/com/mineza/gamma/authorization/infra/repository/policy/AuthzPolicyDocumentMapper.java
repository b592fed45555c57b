/*
 * Copies policy fields between the domain record and its Mongo document form in both directions,
 * holding no state of its own.
 */
package com.mineza.gamma.authorization.infra.repository.policy;

import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;

import java.util.Set;

public final class AuthzPolicyDocumentMapper {

    private AuthzPolicyDocumentMapper() {}

    public static AuthzPolicyMongo toDocument(AuthzPolicy policy) {
        return new AuthzPolicyMongo(
            policy.id(),
            policy.name(),
            policy.kind(),
            policy.policyType(),
            policy.entityId(),
            policy.policyText(),
            policy.status(),
            policy.environmentId(),
            policy.createdAt(),
            policy.updatedAt(),
            policy.targets()
        );
    }

    public static AuthzPolicy toDomain(AuthzPolicyMongo doc) {
        return new AuthzPolicy(
            doc.id(),
            doc.name(),
            doc.kind(),
            PolicyIdentityDefaults.policyType(doc.entityId(), doc.policyType()),
            PolicyIdentityDefaults.entityId(doc.entityId(), doc.name(), doc.id()),
            doc.policyText(),
            doc.status(),
            doc.environmentId(),
            doc.createdAt(),
            doc.updatedAt(),
            doc.targets() == null ? Set.of() : doc.targets()
        );
    }
}
