package com.mineza.gamma.module.aim.core.deployable.model;

/** The API an import updates, and who asks. */
public record UpdateImportTarget(String apiId, String userId, boolean isAdmin) {}
