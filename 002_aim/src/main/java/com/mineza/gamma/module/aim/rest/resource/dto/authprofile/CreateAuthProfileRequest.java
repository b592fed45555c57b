package com.mineza.gamma.module.aim.rest.resource.dto.authprofile;

import com.mineza.gamma.module.aim.core.authprofile.domain_service.AuthProfileValidator;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileOrigin;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.Instant;

/**
 * Body for creating an auth profile: the profile identity plus the {@code strategy} and the
 * {@code credentials} carried alongside.
 */
public record CreateAuthProfileRequest(
        @NotBlank @Size(max = AuthProfileValidator.MAX_NAME_LENGTH) String name,
        @NotNull AuthProfileStrategy strategy,
        @Valid @NotNull AuthProfileCredentialsRequest credentials,
        Instant expiresAt,
        AuthProfileOrigin origin,
        String serviceId,
        @Size(max = 256) String owner,
        @Size(max = 4096) String ownerReference) {}
