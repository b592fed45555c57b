/*
 * Closed set of security settings an A2A proxy plan can carry, each reporting its
 * A2aPlanSecurityType through type(). The key-less and mTLS variants hold no data. The API key,
 * JWT and OAuth2 variants each wrap one configuration that must be present and is itself validated
 * through @Valid.
 */
package com.mineza.gamma.module.aim.core.a2a.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * Because the interface is sealed, a switch over the permitted records can be exhaustive. A new
 * variant must be listed in permits and give its own type() result.
 */
public sealed interface A2aProxyPlanSecurity
        permits A2aProxyPlanSecurity.KeyLess, A2aProxyPlanSecurity.ApiKey, A2aProxyPlanSecurity.Jwt,
                A2aProxyPlanSecurity.OAuth2, A2aProxyPlanSecurity.Mtls {

    A2aPlanSecurityType type();

    record KeyLess() implements A2aProxyPlanSecurity {
        @Override
        public A2aPlanSecurityType type() {
            return A2aPlanSecurityType.KEY_LESS;
        }
    }

    record ApiKey(
            @NotNull(message = "API_KEY plan configuration is required.") @Valid A2aApiKeyConfiguration configuration)
            implements A2aProxyPlanSecurity {
        @Override
        public A2aPlanSecurityType type() {
            return A2aPlanSecurityType.API_KEY;
        }
    }

    record Jwt(
            @NotNull(message = "JWT plan configuration is required.") @Valid A2aJwtConfiguration configuration)
            implements A2aProxyPlanSecurity {
        @Override
        public A2aPlanSecurityType type() {
            return A2aPlanSecurityType.JWT;
        }
    }

    record OAuth2(
            @NotNull(message = "OAUTH2 plan configuration is required.") @Valid A2aOAuthConfiguration configuration)
            implements A2aProxyPlanSecurity {
        @Override
        public A2aPlanSecurityType type() {
            return A2aPlanSecurityType.OAUTH2;
        }
    }

    record Mtls() implements A2aProxyPlanSecurity {
        @Override
        public A2aPlanSecurityType type() {
            return A2aPlanSecurityType.MTLS;
        }
    }
}
