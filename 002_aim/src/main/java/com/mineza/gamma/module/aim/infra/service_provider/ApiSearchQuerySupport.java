/*
 * Shared helpers for the API search providers. One tells whether a search failure came from an
 * invalid Lucene query by walking the exception's cause chain for a fixed message fragment. The
 * other builds an empty result page.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import io.gravitee.common.data.domain.Page;
import io.gravitee.repository.exceptions.TechnicalException;

import java.util.List;

final class ApiSearchQuerySupport {

    private static final String INVALID_API_DOCUMENT_QUERY = "Invalid query to search for API documents";

    private ApiSearchQuerySupport() {}

    static boolean isInvalidLuceneQuery(Throwable throwable) {
        // Each exception in the chain is checked, from the one thrown down to its root cause, so
        // the marker text is found even when the failure is wrapped several times.
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof TechnicalException technicalException && isInvalidLuceneMessage(technicalException.getMessage())) {
                return true;
            }
            if (isInvalidLuceneMessage(current.getMessage())) {
                return true;
            }
        }

        return false;
    }

    static <T> Page<T> emptyPage(int page) {
        // The page number is kept as passed in, with zero items on the page and zero in total.
        return new Page<>(List.of(), page, 0, 0L);
    }

    private static boolean isInvalidLuceneMessage(String message) {
        return message != null && message.contains(INVALID_API_DOCUMENT_QUERY);
    }
}
