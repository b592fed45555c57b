/*
 * Validation error for an import file that is not a usable export envelope. It is tagged with a
 * Code, and the lowercase name of that Code becomes the technical code. The optional cause keeps
 * the underlying parse or mapping failure.
 */
package com.mineza.gamma.module.aim.core.deployable.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;
import java.util.Locale;

/** An import file that is not a usable export envelope: a validation error carrying its code. */
public class InvalidImportEnvelopeException extends ValidationDomainException {

    public enum Code {
        NOT_AN_ENVELOPE,
        INVALID_ENVELOPE_VALUE,
        INVALID_PROXY_DEFINITION,
        TYPE_CHANGE_NOT_ALLOWED;

        public String value() {
            // Locale.ROOT keeps the result stable under any default locale, for example
            // TYPE_CHANGE_NOT_ALLOWED gives type_change_not_allowed.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Code code;

    public InvalidImportEnvelopeException(Code code, String message) {
        super(message);
        this.code = code;
    }

    public InvalidImportEnvelopeException(Code code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public Code code() {
        return code;
    }

    @Override
    public String getTechnicalCode() {
        // Replaces the base technical code, so callers see which envelope check failed.
        return code.value();
    }
}
