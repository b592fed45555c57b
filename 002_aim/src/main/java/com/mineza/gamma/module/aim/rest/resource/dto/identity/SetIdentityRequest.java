package com.mineza.gamma.module.aim.rest.resource.dto.identity;

import org.jspecify.annotations.Nullable;

/**
 * Sets the identity provider for an agent; idpId may be null.
 */
public record SetIdentityRequest(
        @Nullable String idpId
) {}
