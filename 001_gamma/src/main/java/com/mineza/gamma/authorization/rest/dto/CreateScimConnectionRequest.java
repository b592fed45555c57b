/*
 * Carries what a client sends to create a SCIM connection, with Jakarta Bean Validation
 * annotations rejecting malformed text before any of it is used.
 */
package com.mineza.gamma.authorization.rest.dto;

import com.mineza.gamma.authorization.core.scim.model.ScimAuthType;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationMode;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

/**
 * The slug must be lowercase letters and digits in runs joined by single hyphens, so "hr-dir2"
 * passes while "-hr" or "hr--dir" fails. baseUrl needs http or https and no query or fragment. The
 * tokenEndpoint host part may not contain "@", "/", "?" or "#".
 */
public record CreateScimConnectionRequest(
    @NotBlank @Size(min = 1, max = 255) String name,
    @NotBlank @Size(min = 1, max = 59) @Pattern(regexp = "^[a-z0-9]+(-[a-z0-9]+)*$") String slug,
    @NotBlank @Size(min = 1, max = 2048) @Pattern(regexp = "^https?://[^?#]+$") String baseUrl,
    ScimAuthType authType,
    @Size(max = 255) String authPrincipal,
    @Size(max = 64) String authValuePrefix,
    @Size(max = 2048) @Pattern(regexp = "^https?://[^/?#@]+([/?][^#]*)?$") String tokenEndpoint,
    @Size(max = 255) String tokenScope,
    @NotBlank String token,
    @Size(max = 255) String identifierAttributePath,
    ScimSyncScope scope,
    String cron,
    Boolean enabled,
    Boolean deactivateAbsent,
    @Min(0) int syncLimit,
    ScimPaginationMode paginationMode,
    ScimAttributeMappingSettings attributeMapping
) {}
