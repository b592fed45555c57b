/*
 * Not-found error for a promotion target the deployable cannot use. The target id is quoted in the
 * message and also passed on to the base not-found error.
 */
package com.mineza.gamma.module.aim.core.deployable.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

/** The environment named as a promotion target is not one the deployable can be promoted to. */
public class PromotionTargetNotAvailableException extends NotFoundDomainException {

    public PromotionTargetNotAvailableException(String targetCockpitId) {
        super("Promotion target [" + targetCockpitId + "] is not available.", targetCockpitId);
    }
}
