/*
 * Policy update body; when targets is present, each entry may hold at most 320 characters.
 */
package com.mineza.gamma.authorization.rest.dto;

import jakarta.validation.constraints.Size;

import java.util.Set;

public record UpdateAuthzPolicyRequest(
    String name,
    String policyText,
    // nullable
    Set<@Size(max = 320) String> targets
) {}
