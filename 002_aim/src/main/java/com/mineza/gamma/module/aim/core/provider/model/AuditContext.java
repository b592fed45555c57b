package com.mineza.gamma.module.aim.core.provider.model;

/** Who performed a provider admin action. */
public record AuditContext(String organizationId, String environmentId, String userId) {}
