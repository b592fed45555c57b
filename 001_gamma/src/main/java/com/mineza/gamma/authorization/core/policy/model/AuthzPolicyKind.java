/*
 * Stored on each policy and queried through findByKind.
 */
package com.mineza.gamma.authorization.core.policy.model;

/** GLOBAL policies apply to every request; RESOURCE policies are bound to one resource entity. */
public enum AuthzPolicyKind {
    GLOBAL,
    RESOURCE,
}
