// Stand-in for the host's type: io.gravitee.authz.engine.api.Authorizer (decides one request).
package io.gravitee.authz.engine.api;

import io.gravitee.authz.engine.ast.Policy;
import io.gravitee.authz.engine.ast.PolicySet;
import io.gravitee.authz.engine.entity.Entities;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Default deny; a satisfied forbid wins over any permit; a policy whose condition errs is skipped and reported. */
public class Authorizer {

    public Response isAuthorized(Request request, PolicySet policies, Entities entities) {
        Policy.Env env = new Policy.Env(request.principal(), request.action(), request.resource(), request.context(), entities);
        List<Policy> permits = new ArrayList<>();
        List<Policy> forbids = new ArrayList<>();
        List<Diagnostics.PolicyError> errors = new ArrayList<>();
        for (Policy policy : policies.policies()) {
            try {
                if (Boolean.TRUE.equals(policy.condition().eval(env).raw())) {
                    ("forbid".equals(policy.effect()) ? forbids : permits).add(policy);
                }
            } catch (Policy.EvalError e) {
                errors.add(new Diagnostics.PolicyError(e.kind(), "policy " + policy.id().value() + ": " + e.getMessage()));
            }
        }
        boolean allowed = forbids.isEmpty() && !permits.isEmpty();
        List<Policy> determining = !forbids.isEmpty() ? forbids : permits;
        Set<String> ids = new LinkedHashSet<>();
        Set<String> reasons = new LinkedHashSet<>();
        for (Policy p : determining) {
            ids.add(p.id().value());
            reasons.add(p.annotations().getOrDefault("id", p.id().value()));
        }
        return new Response(allowed, new Diagnostics(ids, reasons), errors);
    }
}
