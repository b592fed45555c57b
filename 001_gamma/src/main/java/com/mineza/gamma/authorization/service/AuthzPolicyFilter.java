/*
 * Filter for listing policies by kind and status.
 */
package com.mineza.gamma.authorization.service;

import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyKind;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyStatus;

/** Policy list filter; a null field does not filter. */
public record AuthzPolicyFilter(AuthzPolicyKind kind, AuthzPolicyStatus status) {
    /**
     * Both fields are null, so every policy matches.
     */
    public static AuthzPolicyFilter none() {
        return new AuthzPolicyFilter(null, null);
    }
}
