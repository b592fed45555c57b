// Stand-in for the host's type: no plan with this id.
package io.gravitee.apim.core.plan.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class PlanNotFoundException extends NotFoundDomainException {

    public PlanNotFoundException(String planId) {
        super("Plan not found.", planId);
    }
}
