package com.mineza.gamma.authorization.infra.repository.policy;

import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyType;
import com.mineza.gamma.authorization.domain.AuthzPolicyEntityId;

import org.jspecify.annotations.Nullable;

/**
 * Applies defaults to the identity fields of policies read from persistence, deriving them
 * for rows whose stored entity id is not canonical.
 */
public final class PolicyIdentityDefaults {

    private PolicyIdentityDefaults() {}

    /**
     * A canonical stored id is kept. Otherwise, including null, the id is rebuilt from name and
     * id.
     */
    public static String entityId(@Nullable String storedEntityId, String name, String id) {
        if (AuthzPolicyEntityId.isCanonical(storedEntityId)) {
            return storedEntityId;
        }
        return AuthzPolicyEntityId.of(name, id);
    }

    /**
     * A stored type always wins. A canonical id without a type stays untyped, and only
     * non-canonical ids have their type inferred from the legacy binding.
     */
    public static @Nullable AuthzPolicyType policyType(@Nullable String storedEntityId, @Nullable AuthzPolicyType storedType) {
        if (storedType != null) {
            return storedType;
        }
        if (AuthzPolicyEntityId.isCanonical(storedEntityId)) {
            return null;
        }
        return LegacyPolicyBinding.typeOf(storedEntityId);
    }
}
