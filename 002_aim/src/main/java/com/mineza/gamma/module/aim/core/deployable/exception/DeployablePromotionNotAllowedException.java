/*
 * Validation error raised when a deployable may not be promoted. It carries the block reason, and
 * the message embeds the enum name, for example "The deployable cannot be promoted: ARCHIVED".
 */
package com.mineza.gamma.module.aim.core.deployable.exception;

import com.mineza.gamma.module.aim.core.deployable.model.DeployablePromotionBlockReason;
import io.gravitee.apim.core.exception.ValidationDomainException;

public class DeployablePromotionNotAllowedException extends ValidationDomainException {

    private final DeployablePromotionBlockReason reason;

    public DeployablePromotionNotAllowedException(DeployablePromotionBlockReason reason) {
        super("The deployable cannot be promoted: " + reason);
        this.reason = reason;
    }

    /**
     * Lets callers act on the reason without parsing the message.
     */
    public DeployablePromotionBlockReason reason() {
        return reason;
    }
}
