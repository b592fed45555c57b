/*
 * Reports connection details and shows only whether an access token exists, never the token
 * itself.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.identity;

import org.jspecify.annotations.Nullable;

public record AmConnectionResponse(
        String baseUrl,
        boolean hasAccessToken,
        @Nullable String environmentId,
        @Nullable String defaultDomainId,
        @Nullable String defaultDomainHrid,
        @Nullable String gatewayUrl
) {}
