package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/** Raised when a ranking is asked for a page before the first or for no row on the page. */
public class SpendRankingPageInvalidException extends ValidationDomainException {

    /**
     * Both values must be at least 1, so page 0 or perPage 0 each lead here.
     */
    public SpendRankingPageInvalidException(final int page, final int perPage) {
        super(
            "A ranking starts at page 1 with a perPage of at least 1, but was page %d with perPage %d".formatted(page, perPage),
            "ai_workspace.spend.page_invalid"
        );
    }
}
