/*
 * Mirrors a deployable's CORS configuration field for field so it can be returned as JSON.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.CorsConfiguration;

import java.util.List;

public record DeployableCorsResponse(
        boolean enabled,
        List<String> allowOrigin,
        List<String> allowMethods,
        List<String> allowHeaders,
        List<String> exposeHeaders,
        boolean allowCredentials,
        boolean runPolicies,
        int maxAge,
        boolean allowPrivateNetwork,
        boolean rejectNullByte) {

    /**
     * Copies the ten settings by position; many neighbouring arguments share a type (booleans,
     * string lists), so a swap in order would still compile but would return the wrong values.
     */
    public static DeployableCorsResponse from(CorsConfiguration cors) {
        return new DeployableCorsResponse(cors.enabled(), cors.allowOrigin(), cors.allowMethods(),
                cors.allowHeaders(), cors.exposeHeaders(), cors.allowCredentials(),
                cors.runPolicies(), cors.maxAge(), cors.allowPrivateNetwork(),
                cors.rejectNullByte());
    }
}
