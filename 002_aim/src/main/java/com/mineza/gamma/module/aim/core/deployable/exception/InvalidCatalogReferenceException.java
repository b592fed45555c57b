/*
 * Unchecked error for a catalog reference that cannot be used. Unlike the validation errors beside
 * it, it extends RuntimeException directly and exposes its code through code().
 */
package com.mineza.gamma.module.aim.core.deployable.exception;

import java.util.Locale;

/** A catalog reference that cannot be used: answered 422 with its code. */
public class InvalidCatalogReferenceException extends RuntimeException {

    public enum Code {
        CATALOG_REFERENCE_NOT_FOUND,
        CATALOG_REFERENCE_MISMATCH,
        CATALOG_REFERENCE_UNSUPPORTED,
        CATALOG_REFERENCE_AMBIGUOUS,
        CATALOG_SOURCE_INCOMPLETE;

        public String value() {
            // Wire form of a code, for example CATALOG_REFERENCE_NOT_FOUND becomes
            // catalog_reference_not_found. Locale.ROOT keeps the lowercasing the same under any
            // default locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Code code;

    public InvalidCatalogReferenceException(Code code, String message) {
        super(message);
        this.code = code;
    }

    public Code code() {
        return code;
    }
}
