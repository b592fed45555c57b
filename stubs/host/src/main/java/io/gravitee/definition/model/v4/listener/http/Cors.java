// Stand-in for the host's type: the CORS settings of an HTTP listener.
package io.gravitee.definition.model.v4.listener.http;

import java.util.Set;
import lombok.Data;

@Data
public class Cors {

    private boolean enabled;
    private Set<String> accessControlAllowOrigin;
    private Set<String> accessControlAllowMethods;
    private Set<String> accessControlAllowHeaders;
    private Set<String> accessControlExposeHeaders;
    private boolean accessControlAllowCredentials;
    private boolean runPolicies;
    private int accessControlMaxAge = -1;
    private boolean accessControlAllowPrivateNetwork;
}
