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
    @NotBlank @Size(max = ScimConnection.MAX_NAME_LENGTH) String name,
    @NotBlank @Size(max = ScimConnection.MAX_BASE_URL_LENGTH) @Pattern(regexp = "^https?://[^?#]+$") String baseUrl,
    @Nullable String slug,
    @NotNull ScimAuthType authType,
    @Size(max = ScimConnection.MAX_AUTH_PRINCIPAL_LENGTH) @Nullable String authPrincipal,
    @Size(max = ScimConnection.MAX_AUTH_VALUE_PREFIX_LENGTH) @Nullable String authValuePrefix,
    @Size(max = ScimConnection.MAX_TOKEN_ENDPOINT_LENGTH) @Pattern(regexp = "^https?://[^/?#@]+([/?][^#]*)?$") @Nullable String tokenEndpoint,
    @Size(max = ScimConnection.MAX_TOKEN_SCOPE_LENGTH) @Nullable String tokenScope,
    Optional<String> token,
    @NotBlank @Size(max = ScimConnection.MAX_ATTRIBUTE_PATH_LENGTH) String identifierAttributePath,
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
