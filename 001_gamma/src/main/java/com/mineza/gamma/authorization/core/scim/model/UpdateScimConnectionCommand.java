package com.mineza.gamma.authorization.core.scim.model;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Update of a connection's config.
 */
public record UpdateScimConnectionCommand(
    @NotBlank String id,
    @NotBlank @Size(max = 255) String name,
    @NotBlank @Size(max = 2048) @Pattern(regexp = "^https?://[^?#]+$") String baseUrl,
    @Nullable String slug,
    @NotNull ScimAuthType authType,
    @Size(max = 255) @Nullable String authPrincipal,
    @Size(max = 64) @Nullable String authValuePrefix,
    @Size(max = 2048) @Pattern(regexp = "^https?://[^/?#@]+([/?][^#]*)?$") @Nullable String tokenEndpoint,
    @Size(max = 255) @Nullable String tokenScope,
    Optional<String> token,
    @NotBlank @Size(max = 255) String identifierAttributePath,
    ScimSyncScope scope,
    @Nullable String cron,
    boolean enabled,
    boolean deactivateAbsent,
    @Min(1) int syncLimit,
    @NotNull ScimPaginationMode paginationMode,
    @NotBlank String environmentId,
    @Nullable ScimAttributeMapping attributeMapping
) {
}
