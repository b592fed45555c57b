package com.mineza.gamma.module.aim.rest.resource.dto.identity;

import org.jspecify.annotations.Nullable;

/**
 * Name and description are both nullable, so either may be left out.
 */
public record UpdateAgentRequest(
        @Nullable String name,
        @Nullable String description
) {}
