package com.mineza.gamma.authorization.core.policy.model;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/** A null field keeps the stored value. */
public record UpdateAuthzPolicyCommand(@Nullable String name, @Nullable String policyText, @Nullable Set<String> targets) {}
