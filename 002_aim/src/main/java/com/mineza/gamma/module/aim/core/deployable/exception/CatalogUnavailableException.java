package com.mineza.gamma.module.aim.core.deployable.exception;

/**
 * Thrown when the catalog data needed to resolve an LLM provider is not
 * available.
 */
public final class CatalogUnavailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Stable machine-readable code returned by code(), identical for every instance whatever the
     * message.
     */
    public static final String CODE = "catalog_unavailable";

    public CatalogUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public String code() {
        return CODE;
    }
}
