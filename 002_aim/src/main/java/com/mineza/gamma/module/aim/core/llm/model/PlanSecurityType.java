/*
 * Tags for plan security schemes; each LlmProxyPlanSecurity variant returns one from type().
 */
package com.mineza.gamma.module.aim.core.llm.model;

public enum PlanSecurityType {
    KEY_LESS,
    API_KEY,
    OAUTH2,
    JWT,
    MTLS,
}
