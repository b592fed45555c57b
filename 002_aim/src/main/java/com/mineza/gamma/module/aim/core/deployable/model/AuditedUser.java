package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

/** The user an audit record names, with where the account comes from. */
public record AuditedUser(String userId, @Nullable String source, @Nullable String sourceId) {}
