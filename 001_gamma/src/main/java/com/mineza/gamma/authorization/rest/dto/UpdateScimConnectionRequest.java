/*
 * Validated body for updating a SCIM connection. A blank name, base URL or identifier path, or a
 * null auth type, scope, flag, limit or pagination mode, fails validation, while slug, token and
 * cron carry no constraints. Size and Pattern accept null, so the optional fields may be omitted.
 */
package com.mineza.gamma.authorization.rest.dto;

import com.mineza.gamma.authorization.core.scim.model.ScimAuthType;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationMode;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

/**
 * baseUrl must start with http or https and contain no ? or #; tokenEndpoint forbids /, ?, # and @
 * in the host part, allows a path or query after it, but never a fragment; syncLimit must be at
 * least 1.
 */
public record UpdateScimConnectionRequest(
    @NotBlank
    @Size(min = 1, max = 255)
    String name,

    @NotBlank
    @Size(min = 1, max = 2048)
    @Pattern(regexp = "^https?://[^?#]+$")
    String baseUrl,

    String slug,

    @NotNull
    ScimAuthType authType,

    @Size(max = 255)
    String authPrincipal,

    @Size(max = 64)
    String authValuePrefix,

    @Size(max = 2048)
    @Pattern(regexp = "^https?://[^/?#@]+([/?][^#]*)?$")
    String tokenEndpoint,

    @Size(max = 255)
    String tokenScope,

    String token,

    @NotBlank
    @Size(min = 1, max = 255)
    String identifierAttributePath,

    @NotNull
    ScimSyncScope scope,

    String cron,

    @NotNull
    Boolean enabled,

    @NotNull
    Boolean deactivateAbsent,

    @NotNull
    @Min(1)
    Integer syncLimit,

    @NotNull
    ScimPaginationMode paginationMode,

    ScimAttributeMappingSettings attributeMapping
) {}
