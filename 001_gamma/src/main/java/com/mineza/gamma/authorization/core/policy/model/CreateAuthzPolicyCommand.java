/*
 * Input for CreateAuthzPolicyUseCase; null targets become an empty set on the stored policy.
 */
package com.mineza.gamma.authorization.core.policy.model;

import java.util.Set;

import org.jspecify.annotations.Nullable;

public record CreateAuthzPolicyCommand(
    String environmentId,
    String name,
    AuthzPolicyKind kind,
    @Nullable AuthzPolicyType policyType,
    String policyText,
    @Nullable Set<String> targets
) {}
