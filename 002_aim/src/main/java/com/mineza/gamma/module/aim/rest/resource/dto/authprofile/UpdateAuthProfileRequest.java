package com.mineza.gamma.module.aim.rest.resource.dto.authprofile;

import com.mineza.gamma.module.aim.core.authprofile.domain_service.AuthProfileValidator;

import jakarta.validation.constraints.Size;

import java.time.Instant;

/**
 * Body for updating an auth profile.
 */
public record UpdateAuthProfileRequest(
        @Size(max = AuthProfileValidator.MAX_NAME_LENGTH) String name,
        AuthProfileCredentialsRequest credentials,
        Instant expiresAt,
        boolean clearExpiresAt,
        String serviceId,
        @Size(max = 256) String owner,
        @Size(max = 4096) String ownerReference,
        boolean clearOwner) {}
