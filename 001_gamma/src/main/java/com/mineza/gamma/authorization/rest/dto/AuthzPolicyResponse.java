/*
 * REST view of a policy. It adds id, entityId, status and both timestamps to the fields a request
 * carries.
 */
package com.mineza.gamma.authorization.rest.dto;

import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyKind;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyStatus;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyType;

import java.time.Instant;
import java.util.Set;

public record AuthzPolicyResponse(
    String id,
    String name,
    AuthzPolicyKind kind,
    AuthzPolicyType policyType,
    String entityId,
    String policyText,
    AuthzPolicyStatus status,
    Set<String> targets,
    Instant createdAt,
    Instant updatedAt
) {}
