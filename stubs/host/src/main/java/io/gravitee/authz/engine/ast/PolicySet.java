// Stand-in for the host's type: io.gravitee.authz.engine.ast.PolicySet.
package io.gravitee.authz.engine.ast;

import java.util.List;

public record PolicySet(List<Policy> policies) {
    public static PolicySet empty() {
        return new PolicySet(List.of());
    }

    public static PolicySet of(List<Policy> policies) {
        return new PolicySet(List.copyOf(policies));
    }
}
