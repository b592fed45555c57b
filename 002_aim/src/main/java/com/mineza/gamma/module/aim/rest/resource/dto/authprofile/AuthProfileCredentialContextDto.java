package com.mineza.gamma.module.aim.rest.resource.dto.authprofile;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The non-secret credential shape callers need to consume a profile (header name, token endpoint,
 * client id, scopes, audience); absent fields are omitted.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AuthProfileCredentialContextDto(
        @Nullable String headerName,
        @Nullable String tokenUrl,
        @Nullable String clientId,
        @Nullable List<String> scopes,
        @Nullable String audience) {}
