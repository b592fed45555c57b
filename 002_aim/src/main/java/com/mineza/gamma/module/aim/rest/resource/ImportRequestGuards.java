/*
 * Static guards that reject an import request whose envelope body or envelope URL is null or
 * blank. Both throw InvalidImportEnvelopeException with the NOT_AN_ENVELOPE code and use kindLabel
 * only to word the message.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException;

import org.jspecify.annotations.Nullable;

/**
 * Pre-checks that reject an import request whose envelope or envelope URL is missing or blank
 * with an {@link InvalidImportEnvelopeException}.
 */
final class ImportRequestGuards {

    /**
     * Holds only static methods, so it cannot be instantiated.
     */
    private ImportRequestGuards() {}

    static void requireEnvelope(@Nullable final String envelopeJson, final String kindLabel) {
        // isBlank makes whitespace-only input count as missing, e.g. "  " fails like null; the
        // JSON content itself is not checked here.
        if (envelopeJson == null || envelopeJson.isBlank()) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.NOT_AN_ENVELOPE,
                "The request body must contain the " + kindLabel + " export envelope."
            );
        }
    }

    static void requireUrl(@Nullable final String url, final String kindLabel) {
        // Only presence is checked; a non-blank string is accepted without URL syntax validation.
        if (url == null || url.isBlank()) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.NOT_AN_ENVELOPE,
                "The request body must contain the URL of the " + kindLabel + " export envelope."
            );
        }
    }
}
