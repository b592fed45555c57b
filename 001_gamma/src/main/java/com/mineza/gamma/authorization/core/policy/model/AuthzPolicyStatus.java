/*
 * Evaluation always uses DEPLOYED policies, and DRAFT ones only when drafts are requested.
 */
package com.mineza.gamma.authorization.core.policy.model;

/** A policy is written as a draft, deployed to its targets, and can be disabled (withdrawn) again. */
public enum AuthzPolicyStatus {
    DRAFT,
    DEPLOYED,
    DISABLED,
}
