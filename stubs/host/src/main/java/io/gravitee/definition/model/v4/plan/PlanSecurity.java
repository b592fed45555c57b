// Stand-in for the host's type: the security of a plan (e.g. "key-less", "api-key", "jwt", "oauth2", "mtls").
package io.gravitee.definition.model.v4.plan;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PlanSecurity {

    private String type;
    /** The policy configuration, as JSON. */
    private String configuration;
}
