package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.time.Instant;

/** Raised when a ranking is asked over a window that does not end after it starts. */
public class SpendWindowInvalidException extends ValidationDomainException {

    /**
     * A window whose end equals its start is refused too, because it must end after it starts.
     */
    public SpendWindowInvalidException(final Instant from, final Instant to) {
        super("The window to rank spend over must end after it starts, but was %s to %s".formatted(from, to), "ai_workspace.spend.window_invalid");
    }
}
