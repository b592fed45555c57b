// Stand-in for the host's type: the security type of a plan.
package io.gravitee.rest.api.model.v4.plan;

public enum PlanSecurityType {
    KEY_LESS,
    API_KEY,
    JWT,
    OAUTH2,
    MTLS,
}
