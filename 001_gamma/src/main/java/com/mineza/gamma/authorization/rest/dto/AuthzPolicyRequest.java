/*
 * Policy request body. The name is required and at most 255 characters, policyText must not be
 * blank, and each target is capped at 320 characters, while kind and policyType may be null.
 */
package com.mineza.gamma.authorization.rest.dto;

import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyKind;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.Set;

public record AuthzPolicyRequest(
    @NotBlank @Size(max = 255) String name,
    AuthzPolicyKind kind,
    AuthzPolicyType policyType,
    @NotBlank String policyText,
    Set<@Size(max = 320) String> targets
) {}
