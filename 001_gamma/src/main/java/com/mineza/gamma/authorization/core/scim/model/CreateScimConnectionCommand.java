/*
 * Carries the input for creating a SCIM connection, with each field guarded by Jakarta Bean
 * Validation constraints whose length limits come from ScimConnection constants.
 */
package com.mineza.gamma.authorization.core.scim.model;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import org.jspecify.annotations.Nullable;

public record CreateScimConnectionCommand(
    @NotBlank @Size(max = ScimConnection.MAX_NAME_LENGTH) String name,
    @NotBlank @Size(max = ScimConnection.MAX_SLUG_LENGTH) @Pattern(regexp = "^[a-z0-9]+(-[a-z0-9]+)*$") String slug,
    @NotBlank @Size(max = ScimConnection.MAX_BASE_URL_LENGTH) @Pattern(regexp = "^https?://[^?#]+$") String baseUrl,
    @Nullable ScimAuthType authType,
    @Nullable @Size(max = ScimConnection.MAX_AUTH_PRINCIPAL_LENGTH) String authPrincipal,
    @Nullable @Size(max = ScimConnection.MAX_AUTH_VALUE_PREFIX_LENGTH) String authValuePrefix,
    @Nullable @Size(max = ScimConnection.MAX_TOKEN_ENDPOINT_LENGTH) @Pattern(regexp = "^https?://[^/?#@]+([/?][^#]*)?$") String tokenEndpoint,
    @Nullable @Size(max = ScimConnection.MAX_TOKEN_SCOPE_LENGTH) String tokenScope,
    @NotBlank String token,
    @Nullable @Size(max = ScimConnection.MAX_ATTRIBUTE_PATH_LENGTH) String identifierAttributePath,
    @Nullable ScimSyncScope scope,
    @Nullable String cron,
    @Nullable Boolean enabled,
    @Nullable Boolean deactivateAbsent,
    @Min(0) int syncLimit,
    @Nullable ScimPaginationMode paginationMode,
    @NotBlank String environmentId,
    @Nullable ScimAttributeMapping attributeMapping) {}
