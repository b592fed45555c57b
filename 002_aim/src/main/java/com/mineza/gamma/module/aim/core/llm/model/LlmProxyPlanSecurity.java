/*
 * Models an LLM proxy plan's security scheme as a closed set of records. Each record reports its
 * PlanSecurityType tag through type(). ApiKey, Jwt and OAuth2 carry a configuration that is
 * validated; KeyLess and Mtls carry none.
 */
package com.mineza.gamma.module.aim.core.llm.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * Sealed hierarchy for LLM proxy plan security.
 */
public sealed interface LlmProxyPlanSecurity
    permits LlmProxyPlanSecurity.KeyLess, LlmProxyPlanSecurity.Mtls, LlmProxyPlanSecurity.ApiKey, LlmProxyPlanSecurity.Jwt, LlmProxyPlanSecurity.OAuth2 {

    /**
     * Gives callers a plain enum tag to branch on instead of pattern matching on the record class.
     */
    PlanSecurityType type();

    record KeyLess() implements LlmProxyPlanSecurity {
        @Override public PlanSecurityType type() { return PlanSecurityType.KEY_LESS; }
    }

    record Mtls() implements LlmProxyPlanSecurity {
        @Override public PlanSecurityType type() { return PlanSecurityType.MTLS; }
    }

    record ApiKey(@NotNull @Valid ApiKeyConfiguration configuration) implements LlmProxyPlanSecurity {
        @Override public PlanSecurityType type() { return PlanSecurityType.API_KEY; }
    }

    record Jwt(@NotNull @Valid JwtConfiguration configuration) implements LlmProxyPlanSecurity {
        @Override public PlanSecurityType type() { return PlanSecurityType.JWT; }
    }

    record OAuth2(@NotNull @Valid OAuthConfiguration configuration) implements LlmProxyPlanSecurity {
        @Override public PlanSecurityType type() { return PlanSecurityType.OAUTH2; }
    }
}
