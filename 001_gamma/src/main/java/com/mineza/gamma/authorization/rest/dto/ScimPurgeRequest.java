package com.mineza.gamma.authorization.rest.dto;

import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

/**
 * The scope of a purge: which principal kinds to delete.
 *
 * @param scope which principals to delete — {@code USERS}, {@code GROUPS}, or {@code BOTH}
 */
public record ScimPurgeRequest(
    @Schema(description = "Which principals to delete: USERS, GROUPS, or BOTH", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotNull
    ScimSyncScope scope
) {}
