/*
 * Stored as policyType, which may be null on a policy.
 */
package com.mineza.gamma.authorization.core.policy.model;

/** The kind of resource a policy is written for. */
public enum AuthzPolicyType {
    API,
    MCP,
    MODEL,
    AGENT,
}
