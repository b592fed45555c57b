/*
 * Result of a connection test: a nullable credential name, the elapsed milliseconds and a list of
 * models.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.provider;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record TestProviderConnectionResponse(
        @Nullable String credentialName,
        long elapsedMillis,
        List<ProviderModelDto> models) {
}
