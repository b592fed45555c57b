// Stand-in for the host's type: the security type of a plan, with the label stored on the plan (e.g. "api-key").
package io.gravitee.rest.api.model.v4.plan;

import java.util.Arrays;

public enum PlanSecurityType {
    KEY_LESS("key-less"),
    API_KEY("api-key"),
    JWT("jwt"),
    OAUTH2("oauth2"),
    MTLS("mtls");

    private final String label;

    PlanSecurityType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** The type of a label (case ignored); null when the label names none. */
    public static PlanSecurityType valueOfLabel(String label) {
        return Arrays.stream(values()).filter(type -> type.label.equalsIgnoreCase(label)).findFirst().orElse(null);
    }
}
