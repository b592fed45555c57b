package com.mineza.gamma.module.aim.rest.resource.dto.identity;

import jakarta.validation.constraints.NotBlank;

/**
 * Both the name and the JWKS URL must be non-blank.
 */
public record CreateTrustDomainRequest(@NotBlank String name, @NotBlank String jwksUrl) {}
