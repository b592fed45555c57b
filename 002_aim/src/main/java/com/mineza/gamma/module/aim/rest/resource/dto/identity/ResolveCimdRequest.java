package com.mineza.gamma.module.aim.rest.resource.dto.identity;

import jakarta.validation.constraints.NotBlank;

/**
 * A single URL, which must be non-blank, to resolve CIMD metadata from.
 */
public record ResolveCimdRequest(@NotBlank String url) {}
