// Stand-in for the host's type: io.gravitee.authz.engine.api.Response.
package io.gravitee.authz.engine.api;

import java.util.List;

public record Response(boolean isAllowed, Diagnostics diagnostics, List<Diagnostics.PolicyError> errors) {}
