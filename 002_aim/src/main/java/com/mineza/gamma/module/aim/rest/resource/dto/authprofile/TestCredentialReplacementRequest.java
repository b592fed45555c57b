package com.mineza.gamma.module.aim.rest.resource.dto.authprofile;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.UUID;

/**
 * A proposed credential, to be tested against a provider.
 */
public record TestCredentialReplacementRequest(
        @NotNull UUID providerId, @NotNull @Valid AuthProfileCredentialsRequest credentials) {}
